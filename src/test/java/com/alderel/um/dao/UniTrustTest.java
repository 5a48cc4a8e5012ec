/*
 * Each test goes through call, which runs UniTrust.request on a worker thread and waits for the
 * MainActivity intent it starts. call then builds that activity and keeps the intent it sends to
 * the client app in sentToClient. The reply or a Back press decides the text the blocking call
 * returns, and every call checks that the activity is finishing. The tests cover login, sign and
 * scan, cancellation, reply codes 2 and 3, the choice of signature algorithm and the optional
 * account fields.
 */
package com.alderel.um.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** The embedding app calls UniTrust; the test answers as the certificate client app would. */
@RunWith(RobolectricTestRunner.class)
public class UniTrustTest {
    /**
     * Not a real result code: a marker that makes call press Back instead of delivering a result.
     */
    private static final int BACK_HERE = 99;
    /**
     * Overwritten by every call, so assertions on it refer to the most recent call.
     */
    private Intent sentToClient;

    /**
     * OperateState picks the operation; the tests pair 1 with login, 2 with sign and 3 with scan.
     */
    private static Bundle request(String operateState) {
        Bundle b = new Bundle();
        b.putString("OperateState", operateState);
        b.putString("OriginInfo", "r4nd0m");
        b.putString("ServiecNo", "SN42");
        b.putString("AppName", "bank");
        return b;
    }

    /**
     * Code 0 succeeds, while 2 and 3 give the review and no-certificate texts. SaveType is left
     * out when null so the default algorithm can be reached.
     */
    private static Bundle reply(int code, String certType, String saveType) {
        Bundle b = new Bundle();
        b.putInt("Code", code);
        b.putString("Sign", "SIG");
        b.putString("Cert", "CERT");
        b.putString("UniqueID", "ID1");
        b.putString("CertType", certType);
        if (saveType != null) {
            b.putString("SaveType", saveType);
        }
        return b;
    }

    /** Runs UniTrust's blocking call on its own thread; the client app answers with resultCode and reply (null: no data), or BACK_HERE presses Back here first. */
    private String call(Bundle extras, int resultCode, Bundle reply) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Clears earlier started activities so the poll below cannot pick up an intent left over
        // from a previous call in the same test.
        shadowOf(app).clearNextStartedActivities();
        FutureTask<String> caller = new FutureTask<>(() -> UniTrust.request(app, extras));
        new Thread(caller).start();
        Intent started;
        while ((started = shadowOf(app).getNextStartedActivity()) == null) {
            Thread.sleep(5);
        }
        Activity activity = Robolectric.buildActivity(MainActivity.class, started).setup().get();
        ShadowActivity shadow = shadowOf(activity);
        sentToClient = shadow.getNextStartedActivityForResult().intent;
        if (resultCode == BACK_HERE) {
            activity.onBackPressed();
        } else {
            // A null reply delivers the result with no data Intent, as when the client app returns
            // nothing.
            shadow.receiveResult(sentToClient, resultCode, reply == null ? null : new Intent().putExtras(reply));
        }
        // Waits at most 5 seconds for the worker; a TimeoutException fails the test if the
        // activity never releases the caller.
        String result = caller.get(5, TimeUnit.SECONDS);
        assertTrue(activity.isFinishing());
        return result;
    }

    @Test
    public void loginReturnsSignatureAndRequestText() throws Exception {
        String r = call(request("1"), Activity.RESULT_OK, reply(0, "个人移动证书_ALDEREL_SM2", null));
        assertEquals("com.alderel.umandroid.DaoActivity", sentToClient.getComponent().getClassName());
        assertEquals("1", sentToClient.getStringExtra("OperateState"));
        // Login text carries randomNumber from OriginInfo and idNumber from the reply's UniqueID.
        // Only the start and end of the string are checked, not the middle.
        assertTrue(r, r.startsWith("resultStatus=0&result=数字证书登录成功&bizSN=SN42&randomNumber=r4nd0m&idNumber=ID1&Cert=CERT"));
        // With SaveType absent, this CertType gives SM3withSM2, whereas the plain CertType in
        // defaultAlgorithmIsSha256 gives SHA256withRSA.
        assertTrue(r, r.endsWith("signatureAlgorithm=SM3withSM2&signatureValue=SIG"));
    }

    @Test
    public void signReturnsSignatureWithSaveTypeAlgorithm() throws Exception {
        Bundle extras = request("2");
        extras.putString("CertSN", "C1");
        // SaveType 2 gives SHA1withRSA. The sign text has cert in lower case and no randomNumber,
        // unlike the login text.
        String r = call(extras, Activity.RESULT_OK, reply(0, "个人证书", "2"));
        assertEquals("2", sentToClient.getStringExtra("OperateState"));
        assertEquals("C1", sentToClient.getStringExtra("CertSN"));
        assertEquals("resultStatus=0&result=数字证书签名成功&bizSN=SN42&idNumber=ID1&cert=CERT"
                + "&signatureAlgorithm=SHA1withRSA&signatureValue=SIG", r);
    }

    @Test
    public void scanLoginAndScanSign() throws Exception {
        Bundle extras = request("3");
        extras.putString("ScanType", "login");
        assertEquals("resultStatus=0&result=扫码登录成功&bizSN=SN42", call(extras, Activity.RESULT_OK, reply(0, "", null)));
        // Scan requests go to a different client activity than login, and their result holds only
        // status, text and bizSN.
        assertEquals("com.alderel.umandroid.DaoScanActivity", sentToClient.getComponent().getClassName());
        // The same extras are reused, with only ScanType changed to sign.
        extras.putString("ScanType", "sign");
        assertEquals("resultStatus=0&result=扫码签名成功&bizSN=SN42", call(extras, Activity.RESULT_OK, reply(0, "", null)));
    }

    @Test
    public void backBeforeReplyAndClientCancelReportCancel() throws Exception {
        // Back before any reply, a cancelled result with a Code, and a cancelled result with no
        // data all give status 1 with the cancel text.
        assertEquals("resultStatus=1&result=操作取消", call(request("1"), BACK_HERE, null));
        assertEquals("resultStatus=1&result=操作取消", call(request("2"), Activity.RESULT_CANCELED, reply(1, "", null)));
        for (String operateState : new String[] {"1", "2", "3"}) {
            assertEquals("resultStatus=1&result=操作取消", call(request(operateState), Activity.RESULT_CANCELED, null));
        }
    }

    @Test
    public void defaultAlgorithmIsSha256() throws Exception {
        String r = call(request("1"), Activity.RESULT_OK, reply(0, "个人证书", null));
        assertTrue(r, r.endsWith("signatureAlgorithm=SHA256withRSA&signatureValue=SIG"));
    }

    @Test
    public void noCertificateAndManualReview() throws Exception {
        // Code 3 gives status 1 with the no-certificate text; Code 2 gives status 2 with the
        // manual-review text.
        assertEquals("resultStatus=1&result=数字证书登录失败,无证书,请先下载证书",
                call(request("1"), Activity.RESULT_OK, reply(3, "", null)));
        assertEquals("resultStatus=2&result=该证书申请已提交人工审核，请打开移证通查询审核状态",
                call(request("2"), Activity.RESULT_OK, reply(2, "", null)));
    }

    @Test
    public void accountFieldsSentOnlyWhenGiven() throws Exception {
        call(request("1"), Activity.RESULT_OK, reply(0, "", null));
        // Account fields that were not given must be absent from the extras altogether, not sent
        // as empty or null values.
        assertFalse(sentToClient.hasExtra("AccountName"));
        assertFalse(sentToClient.hasExtra("AccountPwd"));
        Bundle extras = request("1");
        extras.putString("AccountName", "alice");
        extras.putString("AccountPwd", "pw");
        call(extras, Activity.RESULT_OK, reply(0, "", null));
        assertEquals("alice", sentToClient.getStringExtra("AccountName"));
        assertEquals("pw", sentToClient.getStringExtra("AccountPwd"));
    }
}
