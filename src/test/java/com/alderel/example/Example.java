package com.alderel.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;

import com.alderel.um.dao.MainActivity;
import com.alderel.um.dao.UniTrust;
import com.alderel.umplus.activity.SetCertPwdActivity;
import com.alderel.umplus.dao.MResource;

import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The README's example: what an embedding app does, run under Robolectric (mvn test -Dtest=Example). */
@RunWith(RobolectricTestRunner.class)
public class Example {
    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Bundle login = new Bundle();
        login.putString("OperateState", "1");
        login.putString("OriginInfo", "challenge-123");
        login.putString("ServiecNo", "SN-1");
        login.putString("AppName", "example");
        // The embedding app blocks on its own thread until the request ends.
        FutureTask<String> caller = new FutureTask<>(() -> UniTrust.request(app, login));
        new Thread(caller).start();
        Intent started;
        while ((started = shadowOf(app).getNextStartedActivity()) == null) {
            Thread.sleep(5);
        }
        Activity bridge = Robolectric.buildActivity(MainActivity.class, started).setup().get();
        // The certificate client app answers the request it was sent.
        Intent sent = shadowOf(bridge).getNextStartedActivityForResult().intent;
        Intent reply = new Intent().putExtra("Code", 0).putExtra("Sign", "c2lnbg==").putExtra("Cert", "Y2VydA==")
                .putExtra("UniqueID", "ID-1").putExtra("CertType", "个人移动证书_ALDEREL_SM2");
        shadowOf(bridge).receiveResult(sent, Activity.RESULT_OK, reply);
        System.out.println("login result: " + caller.get(5, TimeUnit.SECONDS));

        Activity pwd = Robolectric.buildActivity(SetCertPwdActivity.class, new Intent().putExtra("type", "4")).setup().get();
        ((EditText) pwd.findViewById(MResource.getIdByName(pwd, "id", "et_prikey_password"))).setText("abc123");
        ((EditText) pwd.findViewById(MResource.getIdByName(pwd, "id", "et_prikey_password2"))).setText("abc123");
        pwd.findViewById(MResource.getIdByName(pwd, "id", "btn_set_password")).performClick();
        Intent result = shadowOf(pwd).getResultIntent();
        System.out.println("password result: code=" + shadowOf(pwd).getResultCode()
                + " type=" + result.getStringExtra("type") + " pwd=" + result.getStringExtra("pwd"));
    }
}
