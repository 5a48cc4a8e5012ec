/*
 * Form checks are driven by building the activity, filling its fields and pressing submit. Dialog
 * checks are driven by calling the entry point on a bare host activity and filling the dialog it
 * opens. Each test then waits for a listener result and compares its code and auth type: 8 for the
 * face form, 3 for authFace called directly, 1 carrier, 2 bank card, 4 for authAlipay, 5 for
 * authEShiMin.
 */
package com.garlator.dyrz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import com.garlator.dyrz.api.AuthAlipay;
import com.garlator.dyrz.api.AuthEShiMin;
import com.garlator.dyrz.api.AuthTencent;
import com.garlator.dyrz.model.DYRZManager;
import com.garlator.dyrz.ui.AuthBankActivity;
import com.garlator.dyrz.ui.AuthFaceIdActivity;
import com.garlator.dyrz.ui.AuthMobileActivity;
import com.garlator.dyrz.ui.AuthorityActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Face, carrier, bank card, Alipay and e-citizen checks. */
public class ChecksTest extends SdkTestBase {

    /**
     * Values map by position to name, ID, bank card and mobile. A null skips that field, which is
     * how the carrier form passes no card.
     */
    private <T extends Activity> T form(Class<T> type, String... values) {
        T a = Robolectric.buildActivity(type).setup().get();
        String[] fields = {"et_name", "et_id_no", "et_bank_card", "et_mobile"};
        for (int i = 0; i < values.length; i++) {
            if (values[i] != null) fill(a, a.getWindow().getDecorView(), fields[i], values[i]);
        }
        view(a, "btn_submit").performClick();
        return a;
    }

    private Activity host() {
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Idling the main looper runs the work the button click posted before the test goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Fills the name and ID dialog that the Alipay and e-citizen entries open, and confirms it. */
    private void answerDialog(Activity host, String name, String id) {
        // Idling first lets a dialog posted to the main looper appear before it is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        fill(host, dialog.getWindow().getDecorView(), "et_name", name);
        fill(host, dialog.getWindow().getDecorView(), "et_id_no", id);
        click(dialog, DialogInterface.BUTTON_POSITIVE);
    }

    private static AlertDialog awaitDialog() throws InterruptedException {
        // Polls up to 500 times, 20 ms apart, for a dialog that appears only after the check's
        // answer; returns null if none came.
        for (int i = 0; i < 500 && ShadowAlertDialog.getLatestDialog() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    private void assertResult(String code, int authType) throws Exception {
        Object[] r = awaitResult();
        assertEquals(code, r[0]);
        // r[0] holds the code and r[3] the auth type.
        assertEquals(authType, r[3]);
    }

    @Test
    public void faceCheckEndsWithTokenForUntrustedAndTrustedApp() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        form(AuthFaceIdActivity.class, NAME, ID);
        assertResult("0", 8);

        results.clear();
        // Marking the app as trusted puts a consent screen before the result, so this run has to
        // press agree.
        DYRZManager.getInstance().set("tx-1", DYRZSDK.BUILD_DEBUG, true);
        form(AuthFaceIdActivity.class, NAME, ID);
        view(awaitStarted(AuthorityActivity.class), "authority_agree").performClick();
        assertResult("0", 8);
    }

    @Test
    public void failingFaceCheckOffersAlipay() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        form(AuthFaceIdActivity.class, NAME, BAD_ID);
        // BAD_ID fails the check and a dialog offers the authAlipay route. The negative button
        // reports 2005 under type 8; the positive one reports 2005 under type 4.
        click(awaitDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertResult("2005", 8);

        results.clear();
        // Resetting drops the earlier dialog so awaitDialog waits for the new one instead of
        // returning the old one.
        ShadowAlertDialog.reset();
        form(AuthFaceIdActivity.class, NAME, BAD_ID);
        click(awaitDialog(), DialogInterface.BUTTON_POSITIVE);
        assertResult("2005", 4);
    }

    @Test
    public void faceCheckNeedsCameraBizTokenAndSignedAnswer() throws Exception {
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        form(AuthFaceIdActivity.class, NAME, ID);
        // Without camera permission the face form reports 4000.
        assertResult("4000", 8);

        results.clear();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // An empty name passed straight to authFace gives 2004 with type 3.
        AuthTencent.getInstance().authFace(host(), "", ID);
        assertResult("2004", 3);

        // From here the server signs its answers with keys().getPrivate(), and the SDK rejects
        // them as a bad signature: 2002 on both face paths.
        server.signAnswersWith(keys().getPrivate());
        results.clear();
        form(AuthFaceIdActivity.class, NAME, ID);
        assertResult("2002", 8);
        results.clear();
        AuthTencent.getInstance().authFace(host(), NAME, ID);
        assertResult("2002", 3);
    }

    @Test
    public void authFaceWithoutDialogEndsWithToken() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        AuthTencent.getInstance().authFace(host(), NAME, ID);
        assertResult("0", 3);
    }

    @Test
    public void carrierCheck() throws Exception {
        form(AuthMobileActivity.class, NAME, ID, null, "13800138000");
        assertResult("0", 1);
    }

    @Test
    public void bankCardCheckAndItsFailure() throws Exception {
        form(AuthBankActivity.class, NAME, ID, "6222020200112233445", "13800138000");
        assertResult("0", 2);
        results.clear();
        form(AuthBankActivity.class, NAME, ID, "1234", "13800138000");
        assertResult("2005", 2);
    }

    @Test
    public void alipayCheckFromTheGridAsksNameAndId() throws Exception {
        Activity host = host();
        new AuthAlipay().authAlipay(host);
        answerDialog(host, NAME, ID);
        assertResult("0", 4);
    }

    @Test
    public void eCitizenCheck() throws Exception {
        Activity host = host();
        new AuthEShiMin().authEShiMin(host);
        answerDialog(host, NAME, ID);
        assertResult("0", 5);
    }

    @Test
    public void emptyFieldGoesNoFurther() throws Exception {
        // An empty mobile field stops at a toast, and so does an empty name in the dialog.
        AuthMobileActivity a = form(AuthMobileActivity.class, NAME, ID, null, "");
        assertEquals("手机号不能为空", ShadowToast.getTextOfLatestToast());
        Activity host = host();
        new AuthEShiMin().authEShiMin(host);
        answerDialog(host, "", ID);
        assertEquals("姓名不能为空", ShadowToast.getTextOfLatestToast());
        // The 200 ms sleep and idle give any late asynchronous result time to arrive before
        // asserting that none did.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(results.isEmpty());
        assertTrue(!a.isFinishing());
    }
}
