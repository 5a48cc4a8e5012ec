/*
 * Three overloads fill in a null token or face photo and hand over to the five-argument form. That
 * form asks ActivityManager to close all activities, then passes the result to the listener
 * registered with DYRZSDK.
 */
package com.garlator.dyrz.utils;

import com.garlator.dyrz.DYRZSDK;

/** Hands a check's result to the embedding app's receiver and closes the SDK's screens. */
public class ResultCallBack {

    public static void resultCallBack(String code, String msg, Integer authType) {
        resultCallBack(code, msg, null, authType, null);
    }

    public static void resultCallBack(String code, String msg, String token, Integer authType) {
        resultCallBack(code, msg, token, authType, null);
    }

    public static void resultCallBack(String code, String msg, Integer authType, String facePhoto) {
        resultCallBack(code, msg, null, authType, facePhoto);
    }

    public static void resultCallBack(String code, String msg, String token, Integer authType, String facePhoto) {
        ActivityManager.getInstance().closeAllActivity();
        DYRZSDK.ResultListener listener = DYRZSDK.getInstance().getResultListener();
        // With no listener registered the result is dropped, but the screens have already been
        // closed.
        if (listener != null) {
            listener.onResult(code, msg, token, authType, facePhoto);
        }
    }
}
