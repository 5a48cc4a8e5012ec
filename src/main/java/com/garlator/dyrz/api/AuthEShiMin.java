package com.garlator.dyrz.api;

import android.app.Activity;

import com.garlator.dyrz.config.Config;
import com.garlator.dyrz.model.DYRZManager;

import org.json.JSONObject;

/** E-citizen check (grid id 15): name and ID number in a dialog, then the check. */
public class AuthEShiMin {
    private static final int AUTH_TYPE = 5;

    public void authEShiMin(final Activity activity) {
        AuthAlipay.askNameAndId(activity, new AuthAlipay.NameIdListener() {
            @Override
            public void onNameId(String name, String idNo) {
                String param = "name=" + name + "&id_card=" + idNo
                        + "&transaction_id=" + DYRZManager.getInstance().getTransactionId() + "&client_type=android";
                AuthRequest.post(Config.auth_eshimin, param, AUTH_TYPE, new AuthRequest.Listener() {
                    @Override
                    public void onAnswer(JSONObject answer) throws Exception {
                        AuthRequest.endCheck(activity, answer, AUTH_TYPE);
                    }
                });
            }
        });
    }
}
