/*
 * Robolectric tests that drive the SDK's photo check (DYTakePhotoActivity) and its eID card check
 * over NFC (NFCActivity) until the single result reaches the callback that SdkTestBase registers.
 * Two shadows are in force for every test here: PhotoCamera gives takePicture a decodable JPEG,
 * and Card answers the IsoDep commands that the EidCard stub sends, keyed on the instruction byte.
 * The photo tests start the flow with AuthUserInfo.authUserInfo. The NFC tests build the screen,
 * hand it a mock ISO-DEP tag through onNewIntent and type the PIN into the latest dialog. Both
 * kinds then read codes and auth types from awaitResult.
 */
package com.garlator.dyrz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;

import com.garlator.dyrz.api.AuthUserInfo;
import com.garlator.dyrz.ui.DYTakePhotoActivity;
import com.garlator.dyrz.ui.IDCardActivity;
import com.garlator.dyrz.ui.NFCActivity;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** Photo check and eID card over NFC. */
@Config(shadows = {PhotoAndEidTest.PhotoCamera.class, PhotoAndEidTest.Card.class})
public class PhotoAndEidTest extends SdkTestBase {

    /**
     * Robolectric's camera hands back an empty picture, which nothing decodes; this one hands back
     * a real JPEG in the JPEG picture format, as a device's camera would.
     */
    @Implements(Camera.class)
    public static class PhotoCamera extends ShadowCamera {
        /**
         * Robolectric injects the Camera this shadow stands behind, so the callback gets the same
         * camera object the SDK called.
         */
        @RealObject
        private Camera camera;

        @Implementation
        @Override
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
            // The picture's content does not matter, only that the bytes decode as a JPEG; a blank
            // bitmap compressed at quality 90 is enough.
            Bitmap bmp = Bitmap.createBitmap(1280, 960, Bitmap.Config.ARGB_8888);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
            camera.getParameters().setPictureFormat(android.graphics.ImageFormat.JPEG);
            // Only the JPEG callback is called, never shutter or raw, so a caller must pass a
            // non-null jpeg callback.
            jpeg.onPictureTaken(out.toByteArray(), camera);
        }
    }

    /** The eID card on the tag: answers the stand-in SDK's commands (activation, certificate id, signature after PIN 123456). */
    @Implements(IsoDep.class)
    public static class Card {
        /**
         * This flag is static, so it outlives a test and is shared by every IsoDep; each NFC test
         * sets it before it builds a screen.
         */
        static boolean activated = true;

        @Implementation
        protected byte[] transceive(byte[] apdu) {
            byte[] body;
            // apdu[1] is the instruction byte as EidCard.send lays it out (instruction at 1, body
            // length at 4, body from 5): 1 asks for the activation state, 2 asks for the
            // certificate id as JSON, and anything else is a sign request.
            switch (apdu[1]) {
                case 1:
                    body = new byte[] {(byte) (activated ? 1 : 0)};
                    break;
                case 2:
                    body = "{\"eid_issuer\":\"CA\",\"eid_sn\":\"0001\",\"eid_issuer_sn\":\"CA-0001\"}".getBytes(StandardCharsets.UTF_8);
                    break;
                default:
                    // In a sign body, byte 5 holds the PIN length and the PIN follows from byte 6.
                    // An empty PIN gives "" and "654321" differs, so both get status 63 C2, which
                    // EidCard.send turns into an EidCardException because the trailer is not 90
                    // 00.
                    if (!"123456".equals(new String(apdu, 6, apdu[5], StandardCharsets.UTF_8))) {
                        return new byte[] {0x63, (byte) 0xC2};
                    }
                    // The "signature" is the request body echoed back (PIN length, PIN, algorithm,
                    // data), which is never empty.
                    body = Arrays.copyOfRange(apdu, 5, apdu.length);
            }
            // copyOf pads with two zero bytes and the next line sets the first one, so the trailer
            // is 90 00. For example, body {1} becomes {1, 0x90, 0x00}.
            byte[] answer = Arrays.copyOf(body, body.length + 2);
            answer[body.length] = (byte) 0x90;
            return answer;
        }
    }

    // Grants both permissions the flow checks and registers one front-facing camera in
    // ShadowCamera, which reports no cameras until info is added. It then starts the check from a
    // throwaway started activity and builds DYTakePhotoActivity from the intent the SDK fires.
    private DYTakePhotoActivity photoScreen() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE);
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        info.orientation = 270;
        ShadowCamera.addCameraInfo(Camera.CameraInfo.CAMERA_FACING_FRONT, info);
        AuthUserInfo.getInstance().authUserInfo(Robolectric.buildActivity(Activity.class).setup().get(), NAME, ID);
        return awaitStarted(DYTakePhotoActivity.class);
    }

    // The shutter button leads to PhotoCamera's JPEG. Success is code "0" with auth type 10, and
    // the photo (r[4]) comes back as a string longer than 100 characters.
    @Test
    public void photoCheckEndsWithTokenAndPhoto() throws Exception {
        DYTakePhotoActivity screen = photoScreen();
        view(screen, "take_photo_btn").performClick();
        Object[] r = awaitResult();
        assertEquals("0", r[0]);
        assertEquals(10, r[3]);
        assertTrue(((String) r[4]).length() > 100);
        assertTrue(screen.isFinishing());
    }

    // A denied camera permission ends the check at once with "4000", before any screen starts.
    // With the camera granted but storage denied, it ends with "4001". results must be cleared in
    // between because awaitResult insists on exactly one entry.
    @Test
    public void photoCheckNeedsPermissions() throws Exception {
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        AuthUserInfo.getInstance().authUserInfo(Robolectric.buildActivity(Activity.class).setup().get(), NAME, ID);
        assertEquals("4000", awaitResult()[0]);
        results.clear();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        shadowOf(app).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        AuthUserInfo.getInstance().authUserInfo(Robolectric.buildActivity(Activity.class).setup().get(), NAME, ID);
        assertEquals("4001", awaitResult()[0]);
    }

    // The back key on the photo screen reports "1". Calling authUser afterwards, with no photo
    // taken, reports "1012".
    @Test
    public void backOnPhotoScreenAndMissingPhoto() throws Exception {
        DYTakePhotoActivity screen = photoScreen();
        screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("1", awaitResult()[0]);
        results.clear();
        AuthUserInfo.getInstance().authUser();
        assertEquals("1012", awaitResult()[0]);
    }

    // The NFC feature is declared before the default adapter is fetched, and the adapter's enabled
    // state is set before setup() runs the screen's start-up. A disabled adapter makes the screen
    // finish at once, as nfcOffInactiveCardEmptyAndWrongPin checks.
    private NFCActivity nfcScreen(boolean enabled) {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(enabled);
        return Robolectric.buildActivity(NFCActivity.class).setup().get();
    }

    private static Intent tagIntent() {
        // Tag.createMockTag is a hidden static method, reached by reflection. The tag has id
        // {1,2,3,4}, one ISO-DEP technology with empty extras, and service handle 0, so an IsoDep
        // taken from it talks to the Card shadow.
        Tag tag = ReflectionHelpers.callStaticMethod(Tag.class, "createMockTag",
                ClassParameter.from(byte[].class, new byte[] {1, 2, 3, 4}),
                ClassParameter.from(int[].class, new int[] {TagTechnology.ISO_DEP}),
                ClassParameter.from(Bundle[].class, new Bundle[] {new Bundle()}),
                ClassParameter.from(long.class, 0L));
        // A TECH_DISCOVERED intent carrying the tag in EXTRA_TAG, which the tests pass to the
        // protected onNewIntent by reflection.
        return new Intent(NfcAdapter.ACTION_TECH_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag);
    }

    // Types the PIN into id_et_pin of the most recent AlertDialog, presses the positive button and
    // idles the main looper so work posted by the click runs before the test asserts.
    private static void pin(Activity screen, String pin) {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        fill(screen, dialog.getWindow().getDecorView(), "id_et_pin", pin);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Tag, then PIN 123456, then the SDK asks IDCardActivity for a result. The test answers
    // RESULT_OK with name and ID number itself, and the check ends with "0" and auth type 6.
    @Test
    public void eidCardCheckEndsWithToken() throws Exception {
        Card.activated = true;
        NFCActivity screen = nfcScreen(true);
        ReflectionHelpers.callInstanceMethod(screen, "onNewIntent", ClassParameter.from(Intent.class, tagIntent()));
        pin(screen, "123456");
        Intent asked = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(IDCardActivity.class.getName(), asked.getComponent().getClassName());
        shadowOf(screen).receiveResult(asked, Activity.RESULT_OK, new Intent().putExtra("name", NAME).putExtra("idcard", ID));
        Object[] r = awaitResult();
        assertEquals("0", r[0]);
        assertEquals(6, r[3]);
    }

    // Four cases in turn. First, NFC off finishes the screen with a toast. Second, an inactive
    // card gives a toast and finishes. Third, an empty PIN gives an error toast and starts
    // nothing. Fourth, on the same screen a second tag with the wrong PIN 654321 gets 63 C2 from
    // Card, and the check ends with "3002".
    @Test
    public void nfcOffInactiveCardEmptyAndWrongPin() throws Exception {
        NFCActivity off = nfcScreen(false);
        assertTrue(off.isFinishing());
        assertEquals("手机有NFC模块，但是NFC功能没有启用", ShadowToast.getTextOfLatestToast());

        Card.activated = false;
        NFCActivity inactive = nfcScreen(true);
        ReflectionHelpers.callInstanceMethod(inactive, "onNewIntent", ClassParameter.from(Intent.class, tagIntent()));
        assertEquals("您的EID还没有激活，请到营业厅进行激活操作!", ShadowToast.getTextOfLatestToast());
        assertTrue(inactive.isFinishing());

        Card.activated = true;
        NFCActivity screen = nfcScreen(true);
        ReflectionHelpers.callInstanceMethod(screen, "onNewIntent", ClassParameter.from(Intent.class, tagIntent()));
        pin(screen, "");
        assertEquals("密码输入错误!", ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(screen).getNextStartedActivityForResult());

        ReflectionHelpers.callInstanceMethod(screen, "onNewIntent", ClassParameter.from(Intent.class, tagIntent()));
        pin(screen, "654321");
        assertEquals("3002", awaitResult()[0]);
        assertEquals(null, shadowOf(screen).getNextStartedActivityForResult());
    }
}
