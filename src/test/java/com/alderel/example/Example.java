/*
 * Two scenarios drive the SDKs end to end under Robolectric and print their results instead of
 * asserting them. run performs a certificate login through UniTrust on a background thread,
 * answers the bridge activity's request as the client app would, then sets a certificate password.
 * identityCheck starts a local CheckServer with a fresh RSA key pair, initialises DYRZSDK with the
 * private key and walks from the home grid to the carrier form.
 */
package com.alderel.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.widget.EditText;

import com.alderel.um.dao.MainActivity;
import com.alderel.um.dao.UniTrust;
import com.alderel.umplus.activity.SetCertPwdActivity;
import com.alderel.umplus.dao.MResource;
import com.garlator.dyrz.DYRZSDK;
import com.garlator.dyrz.ui.AuthMobileActivity;
import com.garlator.dyrz.ui.DyrzHomeActivity;
import com.garlator.server.CheckServer;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;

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
        // Polls every 5 ms because the request runs on the other thread, so the Intent it starts
        // appears only after some delay.
        while ((started = shadowOf(app).getNextStartedActivity()) == null) {
            Thread.sleep(5);
        }
        // By the time setup() returns, the bridge has asked the client app for a result, and the
        // next line reads that request.
        Activity bridge = Robolectric.buildActivity(MainActivity.class, started).setup().get();
        // The certificate client app answers the request it was sent.
        Intent sent = shadowOf(bridge).getNextStartedActivityForResult().intent;
        Intent reply = new Intent().putExtra("Code", 0).putExtra("Sign", "c2lnbg==").putExtra("Cert", "Y2VydA==")
                .putExtra("UniqueID", "ID-1").putExtra("CertType", "个人移动证书_ALDEREL_SM2");
        // Delivering RESULT_OK with Code 0 lets the bridge release the blocked caller. caller.get
        // then returns within 5 seconds or throws TimeoutException.
        shadowOf(bridge).receiveResult(sent, Activity.RESULT_OK, reply);
        System.out.println("login result: " + caller.get(5, TimeUnit.SECONDS));

        // Type 4 shows a second password field, and both entries must match before the activity
        // returns them.
        Activity pwd = Robolectric.buildActivity(SetCertPwdActivity.class, new Intent().putExtra("type", "4")).setup().get();
        ((EditText) pwd.findViewById(MResource.getIdByName(pwd, "id", "et_prikey_password"))).setText("abc123");
        ((EditText) pwd.findViewById(MResource.getIdByName(pwd, "id", "et_prikey_password2"))).setText("abc123");
        pwd.findViewById(MResource.getIdByName(pwd, "id", "btn_set_password")).performClick();
        // Reading the result straight after performClick works because the click handler finishes
        // the activity without waiting on the looper.
        Intent result = shadowOf(pwd).getResultIntent();
        System.out.println("password result: code=" + shadowOf(pwd).getResultCode()
                + " type=" + result.getStringExtra("type") + " pwd=" + result.getStringExtra("pwd"));
    }

    @Test
    public void identityCheck() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // A new 2048-bit key pair per run: the server gets the public half, and the SDK gets the
        // private half as Base64 PKCS#8, the format SSLUtils parses.
        KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
        gen.initialize(2048);
        KeyPair appKeys = gen.generateKeyPair();
        // The check server stand-in on 127.0.0.1 knows the app's public key.
        CheckServer server = new CheckServer(Base64.getEncoder().encodeToString(appKeys.getPublic().getEncoded()));
        // The value start() returns is passed to setDebugUrl, so the BUILD_DEBUG start below sends
        // its requests to this server.
        DYRZSDK.getInstance().setDebugUrl(server.start());
        final String[] received = new String[1];
        // The listener stores only a summary string; it writes into a one-element array because a
        // lambda cannot assign a local variable.
        DYRZSDK.getInstance().init("example-app", Base64.getEncoder().encodeToString(appKeys.getPrivate().getEncoded()),
                (code, msg, token, authType, photo) -> received[0] = "code=" + code + " msg=" + msg + " token=" + token + " authType=" + authType);
        // The items JSON lists the checks the home grid shows; position 0 is the entry with id 6,
        // the carrier check.
        DYRZSDK.getInstance().start(app, DYRZSDK.BUILD_DEBUG, "tx-example", false,
                "[{\"id\":6,\"name\":\"运营商认证\"},{\"id\":8,\"name\":\"支付宝认证\"}]");
        DyrzHomeActivity home = Robolectric.buildActivity(DyrzHomeActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        // onItemClick is called directly with a null view and position 0, which starts
        // AuthMobileActivity.
        home.onItemClick(null, 0);
        Activity carrier = Robolectric.buildActivity(AuthMobileActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        String[][] entries = {{"et_name", "张三"}, {"et_id_no", "11010519491231002X"}, {"et_mobile", "13800138000"}};
        for (String[] e : entries) {
            ((EditText) carrier.findViewById(MResource.getIdByName(carrier, "id", e[0]))).setText(e[1]);
        }
        carrier.findViewById(MResource.getIdByName(carrier, "id", "btn_submit")).performClick();
        // The result arrives asynchronously and is delivered through the main looper. The loop
        // idles the looper and sleeps 20 ms, up to 500 times (about 10 s), until the listener has
        // fired.
        for (int i = 0; i < 500 && received[0] == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // Prints null if no result arrived within the wait.
        System.out.println("identity check result: " + received[0]);
        server.stop();
    }
}
