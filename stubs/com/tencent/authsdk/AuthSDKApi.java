/*
 * Stand-in for Tencent's face SDK (a device and a vendor's face screen): there is no face screen
 * here, so the capture ends at once and the callback gets what that screen would hand back, the
 * biz token; the check server decides the result.
 */
package com.tencent.authsdk;

import android.app.Activity;
import android.content.Intent;

import com.tencent.authsdk.callback.IdentityCallback;

public class AuthSDKApi {
    public static void startMainPage(Activity activity, AuthConfig config, IdentityCallback callback) {
        callback.onIdentityResult(new Intent().putExtra("biz_token", config.getBizToken()));
    }
}
