/*
 * Sends one check request and reads its answer. post URL-encodes the form string, encrypts it with
 * the server's public key and signs it with the app key, then posts it to the debug or release
 * base URL. The answer is decrypted when marked encrypted, checked against the server's signature
 * and handed to the Listener; errors end in ResultCallBack. postCheck adds the running
 * transaction, and endCheck either opens AuthorityActivity or calls requestToken, which reports
 * the access token.
 */
package com.garlator.dyrz.api;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import com.garlator.dyrz.DYRZSDK;
import com.garlator.dyrz.config.Config;
import com.garlator.dyrz.config.Constants;
import com.garlator.dyrz.model.DYRZManager;
import com.garlator.dyrz.ui.AuthorityActivity;
import com.garlator.dyrz.utils.ResultCallBack;
import com.garlator.dyrz.utils.SSLUtils;
import com.garlator.dyrz.utils.Utils;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import java.net.URLDecoder;
import java.net.URLEncoder;

import okhttp3.Call;

import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * The signed, encrypted request to the check server and the reading of its answer, as the checks
 * beside it do, for the authorisation page and the checks that share it. Every failure ends in one
 * ResultCallBack call with the check's auth type.
 */
public class AuthRequest {

    /**
     * Gets the decrypted, verified answer; anything it throws is reported as "3002".
     */
    public interface Listener {
        void onAnswer(JSONObject answer) throws Exception;
    }

    public static void post(String path, String param, final Integer authType, final Listener listener) {
        try {
            // The whole form string is encoded as one value, so in "name=A&id_card=B" the '=' and
            // '&' are escaped before encryption and signing.
            param = URLEncoder.encode(param, "UTF-8");
            // The build comes from DYRZSDK.start; any value but BUILD_DEBUG uses the release key
            // and URL.
            boolean debug = DYRZManager.getInstance().getBuild() == DYRZSDK.BUILD_DEBUG;
            final String serverCert = debug ? Constants.server_cert_t : Constants.server_cert;
            // The same encoded bytes are encrypted and signed, so the server can check the
            // signature after decrypting.
            byte[] pubEncData = SSLUtils.publicKeyEnc(serverCert, param.getBytes());
            String signData = Base64.encodeToString(SSLUtils.sign(param.getBytes(), DYRZSDK.getInstance().getAppKey()), Base64.DEFAULT);
            String encData = Base64.encodeToString(pubEncData, Base64.DEFAULT);
            String urlStr = debug ? DYRZSDK.getInstance().getDebugUrl() : "http://api.example";
            // Base64.DEFAULT output can hold '+', '/', '=' and line breaks, hence the extra URL
            // encoding of sign and params.
            OkHttpUtils.post().url(urlStr + "/v1" + path)
                    .addParams("app_id", DYRZSDK.getInstance().getAppID())
                    .addParams("charset", "UTF-8")
                    .addParams("channel", "app")
                    .addParams("sign", URLEncoder.encode(signData, "UTF-8"))
                    .addParams("sign_alg", "SHA256withRSA")
                    .addParams("params", URLEncoder.encode(encData, "UTF-8"))
                    .addParams("enc_alg", "RSA")
                    .build()
                    .execute(new StringCallback() {
                        @Override
                        public void onError(Call call, Exception e, int id) {
                            // Any transport failure becomes "3001".
                            ResultCallBack.resultCallBack("3001", "网络异常", authType);
                        }

                        @Override
                        public void onResponse(String response, int id) {
                            try {
                                // The body is URL-encoded JSON with an "encrypted" flag.
                                JSONObject jsonObject = (JSONObject) new JSONTokener(URLDecoder.decode(response, "UTF-8")).nextValue();
                                if (jsonObject.getBoolean("encrypted")) {
                                    byte[] byteResponse = SSLUtils.privateKeyDec(Base64.decode(jsonObject.getString("biz_response"), Base64.DEFAULT),
                                            DYRZSDK.getInstance().getAppKey());
                                    // The signature is checked on the decrypted bytes with the
                                    // same server key chosen for the request.
                                    if (!SSLUtils.verifySign(serverCert, Base64.decode(jsonObject.getString("biz_response_sign"), Base64.DEFAULT), byteResponse)) {
                                        ResultCallBack.resultCallBack("2002", "验签错误", authType);
                                        return;
                                    }
                                    // The decrypted text is itself URL-encoded JSON, so it is
                                    // decoded before parsing.
                                    String responseStr = URLDecoder.decode(new String(byteResponse, "UTF-8"), "UTF-8");
                                    listener.onAnswer((JSONObject) new JSONTokener(responseStr).nextValue());
                                } else {
                                    // An unencrypted biz_response is an error object; its
                                    // error_code is mapped by Utils.getServerErrCode.
                                    JSONObject err = (JSONObject) new JSONTokener(jsonObject.getString("biz_response")).nextValue();
                                    ResultCallBack.resultCallBack(Utils.getServerErrCode(err.getString("error_code")),
                                            err.getString("error_message"), authType);
                                }
                            } catch (Exception e) {
                                // Covers bad JSON, a missing key, a failed decryption and anything
                                // the listener throws.
                                ResultCallBack.resultCallBack("3002", "系统异常", authType);
                            }
                        }
                    });
        } catch (Exception e) {
            // Failures while building the request, such as encryption or signing, end here before
            // anything is sent.
            ResultCallBack.resultCallBack("3002", "系统异常", authType);
        }
    }

    /** Posts a check's entries and ends the check from the answer (endCheck). */
    public static void postCheck(final Context context, String path, String param, final int authType) {
        // transaction_id is the one from the last DYRZSDK.start.
        post(path, param + "&transaction_id=" + DYRZManager.getInstance().getTransactionId() + "&client_type=android",
                authType, new Listener() {
                    @Override
                    public void onAnswer(JSONObject answer) throws Exception {
                        endCheck(context, answer, authType);
                    }
                });
    }

    /**
     * Ends a check from its answer: a verify other than 1 reports its mapped code, a failure
     * "2003"; otherwise a trusted app's code goes to the authorisation page and another app's
     * to the token request.
     */
    public static void endCheck(Context context, JSONObject answer, int authType) throws Exception {
        // Checked in order: verify, then success, then the trust flag.
        int verify = answer.getInt("verify");
        if (verify != 1) {
            ResultCallBack.resultCallBack(Utils.getVerifyErrCode(verify), Utils.getVerifyErrInfo(verify), authType);
        } else if (!answer.getBoolean("success")) {
            ResultCallBack.resultCallBack("2003", "实名认证处理失败", authType);
        } else if (DYRZManager.getInstance().getAppTrust()) {
            // A trusted app needs the user's consent first; AuthorityActivity then calls
            // requestToken with this code and auth type.
            Bundle bundle = new Bundle();
            bundle.putString("code", answer.getString("code"));
            bundle.putInt("auth_type", authType);
            bundle.putBoolean("api_auth", false);
            context.startActivity(new Intent(context, AuthorityActivity.class).putExtras(bundle));
        } else {
            // Any other app gets the token without a consent screen.
            requestToken(answer.getString("code"), authType);
        }
    }

    /** Exchanges a check's code for the access token, which ends the check with "0". */
    public static void requestToken(String code, final Integer authType) {
        // The code is the only entry; no transaction id is added here.
        post(Config.auth_token, "code=" + code, authType, new Listener() {
            @Override
            public void onAnswer(JSONObject answer) throws Exception {
                if (answer.getBoolean("success")) {
                    // This is the only success result, and the only one carrying the access token.
                    ResultCallBack.resultCallBack("0", "认证成功", answer.getString("access_token"), authType);
                } else {
                    ResultCallBack.resultCallBack("2003", "实名认证处理失败", authType);
                }
            }
        });
    }
}
