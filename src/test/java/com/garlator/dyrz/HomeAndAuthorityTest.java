/*
 * Covers the SDK's home grid, the consent screen for trusted apps and the signed, encrypted
 * request path. home starts the SDK with an items JSON and returns the home activity it opens. The
 * other tests call authAlipay on a bare activity and check the code, token and auth type the
 * listener received.
 */
package com.garlator.dyrz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import com.garlator.dyrz.api.AuthAlipay;
import com.garlator.dyrz.model.DYRZManager;
import com.garlator.dyrz.ui.AuthMobileActivity;
import com.garlator.dyrz.ui.AuthorityActivity;
import com.garlator.dyrz.ui.DyrzHomeActivity;
import com.garlator.server.CheckServer;

import java.util.Base64;

import org.junit.Test;
import org.robolectric.Robolectric;

public class HomeAndAuthorityTest extends SdkTestBase {

    private DyrzHomeActivity home(String items) throws Exception {
        DYRZSDK.getInstance().start(app, DYRZSDK.BUILD_DEBUG, "tx-1", false, items);
        return awaitStarted(DyrzHomeActivity.class);
    }

    @Test
    public void gridKeepsKnownIdsAndDispatchesClick() throws Exception {
        // Of the five items only ids 1, 6 and 15 are kept, so the adapter holds 3, and position 1
        // is the carrier entry with id 6.
        DyrzHomeActivity home = home("[{\"id\":10,\"name\":\"soon\"},{\"id\":1,\"name\":\"face\"},"
                + "{\"id\":99,\"name\":\"unknown\"},{\"id\":6,\"name\":\"carrier\"},{\"id\":15,\"name\":\"citizen\"}]");
        RecyclerView grid = (RecyclerView) view(home, "dyrz_recycle_view");
        assertEquals(3, grid.getAdapter().getItemCount());
        // Measuring and laying out the grid creates its item views; without this step
        // findViewHolderForAdapterPosition has nothing to return.
        grid.measure(0, 0);
        grid.layout(0, 0, 600, 600);
        grid.findViewHolderForAdapterPosition(1).itemView.performClick();
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(AuthMobileActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void backButtonReportsCancelAndClosesHome() throws Exception {
        DyrzHomeActivity home = home("[{\"id\":1,\"name\":\"face\"}]");
        view(home, "left_back_btn").performClick();
        // Code 1 is the cancel code, the same one refusedConsentReportsCancel expects.
        assertEquals("1", awaitResult()[0]);
        assertTrue(home.isFinishing());
    }

    @Test
    public void malformedItemsReport3003() throws Exception {
        // A non-numeric id makes parsing of the items fail, and that is reported as 3003.
        home("[{\"id\":\"x\"}]");
        assertEquals("3003", awaitResult()[0]);
    }

    @Test
    public void trustedCheckAsksConsentThenGetsToken() throws Exception {
        DYRZManager.getInstance().set("tx-1", DYRZSDK.BUILD_DEBUG, true);
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        new AuthAlipay().authAlipay(host, NAME, ID);
        AuthorityActivity consent = awaitStarted(AuthorityActivity.class);
        // No result yet: nothing reaches the listener until agree is pressed.
        assertTrue(results.isEmpty());
        view(consent, "authority_agree").performClick();
        Object[] r = awaitResult();
        assertEquals("0", r[0]);
        // The token the server issues begins with token-, and auth type 4 belongs to authAlipay.
        assertTrue(((String) r[2]).startsWith("token-"));
        assertEquals(4, r[3]);
        assertTrue(consent.isFinishing());
    }

    @Test
    public void refusedConsentReportsCancel() throws Exception {
        DYRZManager.getInstance().set("tx-1", DYRZSDK.BUILD_DEBUG, true);
        new AuthAlipay().authAlipay(Robolectric.buildActivity(Activity.class).setup().get(), NAME, ID);
        view(awaitStarted(AuthorityActivity.class), "authority_refuse").performClick();
        assertEquals("1", awaitResult()[0]);
    }

    @Test
    public void requestLongerThanOneRsaBlockGoesThrough() throws Exception {
        // NAME repeated 200 times makes a request longer than one RSA block, so the chunked
        // encryption in SSLUtils is exercised.
        String longName = NAME.repeat(200);
        new AuthAlipay().authAlipay(Robolectric.buildActivity(Activity.class).setup().get(), longName, ID);
        Object[] r = awaitResult();
        assertEquals("0", r[0]);
        assertNotNull(r[2]);
    }

    @Test
    public void badAnswerSignatureReports2002() throws Exception {
        // The server signs its answers with keys().getPrivate(), which the SDK's verification
        // rejects, reported as 2002.
        server.signAnswersWith(keys().getPrivate());
        new AuthAlipay().authAlipay(Robolectric.buildActivity(Activity.class).setup().get(), NAME, ID);
        assertEquals("2002", awaitResult()[0]);
    }

    @Test
    public void serverErrorShapeGivesMappedCode() throws Exception {
        // Re-initialising with another app id and keys().getPrivate() as the app key makes the
        // server answer with an error. 1002 is the code Utils.getServerErrCode gives for
        // invalid_sign.
        DYRZSDK.getInstance().init("app-1", Base64.getEncoder().encodeToString(keys().getPrivate().getEncoded()),
                (code, msg, token, authType, photo) -> results.add(new Object[] {code, msg}));
        new AuthAlipay().authAlipay(Robolectric.buildActivity(Activity.class).setup().get(), NAME, ID);
        assertEquals("1002", awaitResult()[0]);
    }
}
