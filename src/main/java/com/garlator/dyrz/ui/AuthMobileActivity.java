/*
 * Carrier check: the form shows name, ID and mobile fields, and submit posts them to auth_mobile
 * with auth type 1.
 */
package com.garlator.dyrz.ui;

import com.garlator.dyrz.api.AuthRequest;
import com.garlator.dyrz.config.Config;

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
        // v holds the entries in fields() order: name, ID number, mobile.
        AuthRequest.postCheck(this, Config.auth_mobile, "name=" + v[0] + "&id_card=" + v[1] + "&mobile=" + v[2], AUTH_TYPE);
    }
}
