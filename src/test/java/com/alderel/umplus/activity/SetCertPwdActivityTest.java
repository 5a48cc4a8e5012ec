/*
 * Robolectric tests for the password screen, opened with a type extra that picks its mode and
 * header. Type 1 needs one entry, 4 and 46 need two equal entries, and 35 needs one entry plus a
 * dialog choice. A successful entry finishes with RESULT_OK and returns type and pwd. The title
 * back button and the Back key cancel instead.
 */
package com.alderel.umplus.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.alderel.umplus.dao.MResource;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SetCertPwdActivityTest {

    private static SetCertPwdActivity open(String type) {
        Intent intent = new Intent().putExtra("type", type);
        return Robolectric.buildActivity(SetCertPwdActivity.class, intent).setup().get();
    }

    /**
     * Looks views up by resource name through MResource rather than by R field.
     */
    private static <T extends View> T view(Activity a, String id) {
        return a.findViewById(MResource.getIdByName(a, "id", id));
    }

    /**
     * Always fills both fields, even when the second one is hidden, then clicks the set button.
     */
    private static void enter(Activity a, String pwd, String pwd2) {
        ((EditText) view(a, "et_prikey_password")).setText(pwd);
        ((EditText) view(a, "et_prikey_password2")).setText(pwd2);
        view(a, "btn_set_password").performClick();
    }

    private static void assertReturned(Activity a, String type, String pwd) {
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals(type, shadowOf(a).getResultIntent().getStringExtra("type"));
        assertEquals(pwd, shadowOf(a).getResultIntent().getStringExtra("pwd"));
    }

    @Test
    public void plainEntryReturnsTrimmedPassword() {
        SetCertPwdActivity a = open("1");
        assertEquals(View.GONE, view(a, "et_prikey_password2").getVisibility());
        assertEquals("输入证书密码", ((TextView) view(a, "header_text")).getText().toString());
        // Surrounding spaces are trimmed before the password is returned, and the hidden second
        // field is ignored.
        enter(a, "  abc123  ", "");
        assertReturned(a, "1", "abc123");
    }

    @Test
    public void setAndResetNeedEqualEntries() {
        SetCertPwdActivity a = open("4");
        assertEquals(View.VISIBLE, view(a, "et_prikey_password2").getVisibility());
        assertEquals("设置证书密码", ((TextView) view(a, "header_text")).getText().toString());
        // Unequal entries show the mismatch toast and keep the activity open, so a second attempt
        // on the same instance can still succeed.
        enter(a, "abc123", "abc124");
        assertEquals("2次输入的证书密码不一致", ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());
        enter(a, "abc123", "abc123");
        assertReturned(a, "4", "abc123");

        a = open("46");
        assertEquals("重置证书密码", ((TextView) view(a, "header_text")).getText().toString());
        enter(a, "secret99", "secret99");
        assertReturned(a, "46", "secret99");
    }

    @Test
    public void revokeAsksBeforeReturning() {
        SetCertPwdActivity a = open("35");
        enter(a, "abc123", "");
        assertFalse(a.isFinishing());
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("是否确定撤销证书？", shadowOf(dialog).getMessage().toString());
        // Pressing the positive button leaves the activity open; only the negative button makes it
        // return the password. Each click is followed by idle so the message the dialog posts is
        // handled before the check.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(a.isFinishing());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertReturned(a, "35", "abc123");
    }

    @Test
    public void titleBackAndBackKeyCancel() {
        SetCertPwdActivity a = open("4");
        view(a, "btn_goback").performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
        assertEquals("4", shadowOf(a).getResultIntent().getStringExtra("type"));
        // A cancel still returns the type but carries no pwd extra.
        assertNull(shadowOf(a).getResultIntent().getStringExtra("pwd"));
        assertTrue(a.isFinishing());

        a = open("1");
        // onKeyDown is called directly with a Back key-down event to reach the activity's own key
        // handling.
        a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
        assertTrue(a.isFinishing());
    }

    @Test
    public void passwordLengthChecks() {
        SetCertPwdActivity a = open("1");
        // Checks run on the trimmed text: spaces alone count as empty, 5 characters is too short,
        // 17 too long, and exactly 16 passes.
        enter(a, "   ", "");
        assertEquals("证书密码不能为空", ShadowToast.getTextOfLatestToast());
        enter(a, "abc12", "");
        assertEquals("证书密码不能小于6位", ShadowToast.getTextOfLatestToast());
        enter(a, "abcdefghij1234567", "");
        assertEquals("证书密码不能大于16位", ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());
        enter(a, "abcdefghij123456", "");
        assertReturned(a, "1", "abcdefghij123456");
    }
}
