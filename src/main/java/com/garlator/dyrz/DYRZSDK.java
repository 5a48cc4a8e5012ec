package com.garlator.dyrz;

import android.content.Context;
import android.content.Intent;

import com.garlator.dyrz.model.DYRZManager;
import com.garlator.dyrz.ui.DyrzHomeActivity;

/** The SDK's entry for the embedding app: its settings, and the start of the home grid. */
public class DYRZSDK {
    public static final int BUILD_DEBUG = 1;
    public static final int BUILD_RELEASE = 2;

    private static final DYRZSDK INSTANCE = new DYRZSDK();
    private String appID;
    private String appKey;
    private String debugUrl = "http://203.0.113.10/sp";
    private ResultListener resultListener;

    /** Receives each check's result once. token and facePhoto are null where the check has none. */
    public interface ResultListener {
        void onResult(String code, String msg, String token, Integer authType, String facePhoto);
    }

    public static DYRZSDK getInstance() {
        return INSTANCE;
    }

    /**
     * Takes the app's id and key (its RSA private key, base64 PKCS#8) and the receiver of results.
     */
    public void init(String appID, String appKey, ResultListener listener) {
        this.appID = appID;
        this.appKey = appKey;
        this.resultListener = listener;
    }

    /** Opens the home grid with the "items" JSON (an array of {"id", "name"}). */
    public void start(Context context, int build, String transactionId, boolean appTrust, String items) {
        DYRZManager.getInstance().set(transactionId, build, appTrust);
        Intent intent = new Intent(context, DyrzHomeActivity.class);
        intent.putExtra("items", items);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /** The base URL of the debug check server. */
    public void setDebugUrl(String debugUrl) {
        this.debugUrl = debugUrl;
    }

    public String getDebugUrl() {
        return debugUrl;
    }

    public String getAppID() {
        return appID;
    }

    public String getAppKey() {
        return appKey;
    }

    public ResultListener getResultListener() {
        return resultListener;
    }
}
