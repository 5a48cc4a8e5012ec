/*
 * Consent screen opened by AuthRequest.endCheck for trusted apps. It reads the code and auth type
 * from its extras; agree runs requestToken, refuse reports "1" with the same auth type.
 */
package com.garlator.dyrz.ui;

import android.view.View;
import android.widget.TextView;

import com.garlator.dyrz.api.AuthRequest;
import com.garlator.dyrz.utils.ActivityManager;
import com.garlator.dyrz.utils.MResource;
import com.garlator.dyrz.utils.ResultCallBack;

/**
 * Tells the user that the app asks for the check's result (extras code, auth_type, api_auth); on
 * consent it runs the token request, on refusal it reports a cancel.
 */
public class AuthorityActivity extends BaseActivity {
    /**
     * Set in initializeData, which BaseActivity runs after initializeViews, so the click handlers
     * must read code and authType when clicked, not when created.
     */
    private String code;
    private int authType;

    @Override
    protected void setContentView() {
        setContentView(MResource.getIdByName(this, "layout", "activity_authority"));
    }

    @Override
    protected void initializeViews() {
        showTitle("授权");
        findViewById(MResource.getIdByName(this, "id", "authority_agree")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Neither handler finishes this screen; it is registered with ActivityManager in
                // initializeData.
                AuthRequest.requestToken(code, authType);
            }
        });
        findViewById(MResource.getIdByName(this, "id", "authority_refuse")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ResultCallBack.resultCallBack("1", "认证取消", authType);
            }
        });
    }

    @Override
    protected void initializeData() {
        ActivityManager.getInstance().putActivity(getLocalClassName(), this);
        code = getIntent().getStringExtra("code");
        // Defaults to 0 when the extra is missing; api_auth is never read here.
        authType = getIntent().getIntExtra("auth_type", 0);
        ((TextView) findViewById(MResource.getIdByName(this, "id", "authority_text")))
                .setText("应用请求获取您的认证结果，是否同意授权？");
    }
}
