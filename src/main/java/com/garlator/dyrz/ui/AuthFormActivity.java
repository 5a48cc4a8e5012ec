package com.garlator.dyrz.ui;

import android.view.View;
import android.widget.EditText;

import com.garlator.dyrz.utils.ActivityManager;
import com.garlator.dyrz.utils.MResource;
import com.garlator.dyrz.utils.T;

/**
 * A screen that asks for some of name, ID number, bank card number and mobile number (layout
 * dyrz_auth_form), then hands them on; an empty field gets a toast and goes no further.
 */
public abstract class AuthFormActivity extends BaseActivity {
    public static final String[] FIELDS = {"et_name", "et_id_no", "et_bank_card", "et_mobile"};

    /** The shown fields, from FIELDS. */
    protected abstract String[] fields();

    protected abstract String title();

    /** The entries, in the order of fields(). */
    protected abstract void submit(String[] values);

    @Override
    protected void setContentView() {
        setContentView(MResource.getIdByName(this, "layout", "dyrz_auth_form"));
    }

    @Override
    protected void initializeViews() {
        showTitle(title());
        for (String field : FIELDS) {
            findViewById(MResource.getIdByName(this, "id", field)).setVisibility(View.GONE);
        }
        for (String field : fields()) {
            findViewById(MResource.getIdByName(this, "id", field)).setVisibility(View.VISIBLE);
        }
        findViewById(MResource.getIdByName(this, "id", "btn_submit")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String[] values = read(AuthFormActivity.this, v.getRootView(), fields());
                if (values != null) {
                    submit(values);
                }
            }
        });
    }

    @Override
    protected void initializeData() {
        ActivityManager.getInstance().putActivity(getLocalClassName(), this);
    }

    /** The trimmed entries of these fields under root, or null after a toast when one is empty. */
    public static String[] read(android.content.Context context, View root, String[] fields) {
        String[] values = new String[fields.length];
        for (int i = 0; i < fields.length; i++) {
            EditText et = root.findViewById(MResource.getIdByName(context, "id", fields[i]));
            values[i] = et.getText().toString().trim();
            if (values[i].isEmpty()) {
                T.showShort(context, et.getHint() + "不能为空");
                return null;
            }
        }
        return values;
    }
}
