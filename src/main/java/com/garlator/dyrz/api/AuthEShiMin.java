package com.garlator.dyrz.api;

import android.app.Activity;

import com.garlator.dyrz.config.Config;

/** E-citizen check (grid id 15): name and ID number in a dialog, then the check. */
public class AuthEShiMin {
    private static final int AUTH_TYPE = 5;

    public void authEShiMin(final Activity activity) {
        AuthAlipay.askNameAndId(activity, new AuthAlipay.NameIdListener() {
            @Override
            public void onNameId(String name, String idNo) {
                AuthRequest.postCheck(activity, Config.auth_eshimin, "name=" + name + "&id_card=" + idNo, AUTH_TYPE);
            }
        });
    }
}
