package com.garlator.dyrz;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.garlator.dyrz.model.DYRZManager;
import com.garlator.dyrz.utils.MResource;
import com.garlator.server.CheckServer;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The embedding app's side: its key, the check server stand-in on 127.0.0.1, and the results it receives. */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase {
    protected static final String NAME = "张三";
    protected static final String ID = "11010519491231002X";
    /**
     * BAD_ID differs from ID only in its last character, the check digit, so CheckServer.validId
     * cannot accept both.
     */
    protected static final String BAD_ID = "110105194912310021";
    /**
     * One 2048-bit RSA pair is generated when the class loads and shared by every test: the server
     * gets the public half and the SDK gets the private half.
     */
    protected static final KeyPair APP_KEYS = keys();

    protected CheckServer server;
    protected Application app;
    /**
     * Each callback appends {code, msg, token, authType, photo} in that order. Tests that run a
     * second flow clear the list first.
     */
    protected final List<Object[]> results = new ArrayList<>();

    static KeyPair keys() {
        try {
            KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
            gen.initialize(2048);
            return gen.generateKeyPair();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Before
    public void startServer() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = new CheckServer(Base64.getEncoder().encodeToString(APP_KEYS.getPublic().getEncoded()));
        // start() binds a free port, so each test gets its own base URL.
        DYRZSDK.getInstance().setDebugUrl(server.start());
        DYRZSDK.getInstance().init("app-1", Base64.getEncoder().encodeToString(APP_KEYS.getPrivate().getEncoded()),
                (code, msg, token, authType, photo) -> results.add(new Object[] {code, msg, token, authType, photo}));
        DYRZManager.getInstance().set("tx-1", DYRZSDK.BUILD_DEBUG, false);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** The one result that reaches the app: code, message, token, auth type, photo. */
    protected Object[] awaitResult() throws InterruptedException {
        // Polls for up to 500 rounds of 20 ms (about 10 s), idling the main looper each time,
        // because results arrive via work posted back to the main thread.
        for (int i = 0; i < 500 && results.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // One more idle runs anything posted late, so a second result would be caught by the size
        // check below.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("one result", results.size() == 1);
        return results.get(0);
    }

    /** Waits for the SDK to start an activity of this class, and builds it. */
    protected <T extends Activity> T awaitStarted(Class<T> type) throws InterruptedException {
        // Each round pops the next started activity. Starts of other classes are consumed and
        // dropped, and the match is built from the very intent the SDK sent, so its extras reach
        // the activity.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null && type.getName().equals(next.getComponent().getClassName())) {
                return Robolectric.buildActivity(type, next).setup().get();
            }
            Thread.sleep(20);
        }
        throw new AssertionError("not started: " + type);
    }

    /**
     * The id is resolved by name against the activity's resources but searched under root, so
     * fields inside a dialog's decor view can be filled.
     */
    protected static void fill(Activity a, View root, String field, String text) {
        ((EditText) root.findViewById(MResource.getIdByName(a, "id", field))).setText(text);
    }

    protected static View view(Activity a, String id) {
        return a.findViewById(MResource.getIdByName(a, "id", id));
    }
}
