package com.garlator.dyrz.ui;

import com.garlator.dyrz.api.AuthRequest;
import com.garlator.dyrz.config.Config;

/** Bank card check (grid id 7): name, ID number, bank card number and mobile number. */
public class AuthBankActivity extends AuthFormActivity {
    private static final int AUTH_TYPE = 2;

    @Override
    protected String[] fields() {
        return FIELDS;
    }

    @Override
    protected String title() {
        return "银行卡认证";
    }

    @Override
    protected void submit(String[] v) {
        AuthRequest.postCheck(this, Config.auth_bank,
                "name=" + v[0] + "&id_card=" + v[1] + "&bank_card=" + v[2] + "&mobile=" + v[3], AUTH_TYPE);
    }
}
