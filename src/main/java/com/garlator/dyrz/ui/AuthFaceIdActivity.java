package com.garlator.dyrz.ui;

import com.garlator.dyrz.api.AuthTencentWithAlipay;

/** Face check (grid id 1): name and ID number, then the face flow with its Alipay fallback. */
public class AuthFaceIdActivity extends AuthFormActivity {
    @Override
    protected String[] fields() {
        return new String[] {"et_name", "et_id_no"};
    }

    @Override
    protected String title() {
        return "人脸识别";
    }

    @Override
    protected void submit(String[] values) {
        AuthTencentWithAlipay.getInstance().faceWithAlipayAuth(this, values[0], values[1]);
    }
}
