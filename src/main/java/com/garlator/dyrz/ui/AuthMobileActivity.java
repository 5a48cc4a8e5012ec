package com.garlator.dyrz.ui;

import com.garlator.dyrz.api.AuthRequest;
import com.garlator.dyrz.config.Config;
import com.garlator.dyrz.model.DYRZManager;

import org.json.JSONObject;

/** Carrier check (grid id 6): name, ID number and mobile number. */
public class AuthMobileActivity extends AuthFormActivity {
    private static final int AUTH_TYPE = 1;

    @Override
    protected String[] fields() {
        return new String[] {"et_name", "et_id_no", "et_mobile"};
    }

    @Override
    protected String title() {
        return "运营商认证";
    }

    @Override
    protected void submit(String[] v) {
        String param = "name=" + v[0] + "&id_card=" + v[1] + "&mobile=" + v[2]
                + "&transaction_id=" + DYRZManager.getInstance().getTransactionId() + "&client_type=android";
        AuthRequest.post(Config.auth_mobile, param, AUTH_TYPE, new AuthRequest.Listener() {
            @Override
            public void onAnswer(JSONObject answer) throws Exception {
                AuthRequest.endCheck(AuthMobileActivity.this, answer, AUTH_TYPE);
            }
        });
    }
}
