package com.garlator.dyrz.ui;

import android.content.Intent;

/** Asks for name and ID number and returns them as "name" and "idcard". */
public class IDCardActivity extends AuthFormActivity {
    @Override
    protected String[] fields() {
        return new String[] {"et_name", "et_id_no"};
    }

    @Override
    protected String title() {
        return "身份信息";
    }

    @Override
    protected void submit(String[] values) {
        setResult(RESULT_OK, new Intent().putExtra("name", values[0]).putExtra("idcard", values[1]));
        finish();
    }
}
