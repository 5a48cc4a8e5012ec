package com.garlator.dyrz.ui;

import com.garlator.dyrz.api.AuthRequest;
import com.garlator.dyrz.config.Config;
import com.garlator.dyrz.model.DYRZManager;

import org.json.JSONObject;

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
        String param = "name=" + v[0] + "&id_card=" + v[1] + "&bank_card=" + v[2] + "&mobile=" + v[3]
                + "&transaction_id=" + DYRZManager.getInstance().getTransactionId() + "&client_type=android";
        AuthRequest.post(Config.auth_bank, param, AUTH_TYPE, new AuthRequest.Listener() {
            @Override
            public void onAnswer(JSONObject answer) throws Exception {
                AuthRequest.endCheck(AuthBankActivity.this, answer, AUTH_TYPE);
            }
        });
    }
}
