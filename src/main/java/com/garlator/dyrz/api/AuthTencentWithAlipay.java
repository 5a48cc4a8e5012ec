/*
 * Runs a face-based identity check and turns a passed check into an access token.
 * faceWithAlipayAuth stores the caller's activity, name and ID number, then getBizToken asks the
 * server for a biz_token, and startAuthFace hands that token to AuthSDKApi. When the SDK reports
 * back through mListener, getDetectInfo asks the server for the check result. A passed check
 * either opens AuthorityActivity or goes on to authToken, and a failed check lets the user fall
 * back to AuthAlipay. Every request and response uses the same encrypted, signed envelope, and
 * every outcome is reported through ResultCallBack with auth_type.
 */
package com.garlator.dyrz.api;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.Base64;
import android.view.View;

import com.garlator.dyrz.DYRZSDK;
import com.garlator.dyrz.config.Config;
import com.garlator.dyrz.config.Constants;
import com.garlator.dyrz.model.DYRZManager;
import com.garlator.dyrz.ui.AuthorityActivity;
import com.garlator.dyrz.ui.widget.DYAlertDialog;
import com.garlator.dyrz.utils.ResultCallBack;
import com.garlator.dyrz.utils.SSLUtils;
import com.garlator.dyrz.utils.Utils;
import com.tencent.authsdk.AuthConfig;
import com.tencent.authsdk.AuthSDKApi;
import com.tencent.authsdk.callback.IdentityCallback;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import java.net.URLDecoder;
import java.net.URLEncoder;

import okhttp3.Call;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Process-wide singleton whose fields carry state between the asynchronous steps, so later steps
 * read whatever the most recent faceWithAlipayAuth call stored.
 */
public class AuthTencentWithAlipay {
    /**
     * Volatile so the double-checked locking in getInstance never hands another thread a reference
     * to a partly built object.
     */
    private volatile static AuthTencentWithAlipay mAuthFA = null;
    /**
     * Kept for starting the SDK page, AuthorityActivity and the fallback dialog after the network
     * replies arrive.
     */
    private Activity mActivity;
    /**
     * Name and ID number are kept only so the fallback in getDetectInfo can pass them to
     * AuthAlipay without asking again.
     */
    private String mName;
    private String mIdNo;
    /**
     * Written in getBizToken's response handler before startAuthFace runs, and read again by
     * mListener when the SDK returns.
     */
    private String bizToken;
    /**
     * Passed unchanged with every ResultCallBack report and in the AuthorityActivity bundle.
     */
    private Integer auth_type = 8;

    /**
     * Private so instances come only from getInstance.
     */
    private AuthTencentWithAlipay() {

    }

    /**
     * The first null test skips locking once the instance exists, and the second, under the class
     * lock, stops two threads that both saw null from each creating one.
     */
    public static AuthTencentWithAlipay getInstance() {
        if (mAuthFA == null) {
            synchronized (AuthTencentWithAlipay.class) {
                if (mAuthFA == null) {
                    mAuthFA = new AuthTencentWithAlipay();
                }
            }
        }
        return mAuthFA;
    }

    /**
     * Entry point, and it must run before any other step because it fills the fields those steps
     * read.
     */
    public void faceWithAlipayAuth(Activity activity, String name, String idNo) {
        // Runtime permissions exist only above API 22, so on older devices the camera check is
        // skipped and the flow always proceeds.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1 &&
                ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            // Reports code 4000 and stops without requesting the permission; no field is changed
            // in this case.
            ResultCallBack.resultCallBack("4000", "摄像头权限未开启", auth_type);
        } else {
            mActivity = activity;
            mName = name;
            mIdNo = idNo;
            // Returns at once, because the result comes later through ResultCallBack or the SDK
            // page.
            getBizToken(name, idNo);
        }
    }

    /**
     * Requests a biz_token for the given name and ID number and, on a verified success, starts the
     * face check; every other outcome ends in a ResultCallBack report.
     */
    private void getBizToken(String name, String idNo) {
        try {
            // Name and ID number are joined unescaped, so an '&' or '=' inside them would become
            // part of the query text.
            String param = "name=" + name +
                    "&id_card=" + idNo +
                    "&transaction_id=" + DYRZManager.getInstance().getTransactionId() +
                    "&client_type=android";
            // Encodes the whole query rather than each value, so "name=A&id_card=1" becomes
            // "name%3DA%26id_card%3D1". The result is pure ASCII, so the getBytes calls below give
            // the same bytes under any default charset.
            param = URLEncoder.encode(param, "UTF-8");
            // The debug build uses the test certificate. The same certificate encrypts the request
            // here and checks the response signature in onResponse, so both must come from one
            // environment.
            String serverCertStr;
            if (DYRZManager.getInstance().getBuild() == DYRZSDK.BUILD_DEBUG) {
                serverCertStr = Constants.server_cert_t;
            } else {
                serverCertStr = Constants.server_cert;
            }
            // The server certificate's public key encrypts the query, and the app key signs the
            // same bytes, so the server can both read and authenticate it.
            byte[] pubEncData = SSLUtils.publicKeyEnc(serverCertStr, param.getBytes());
            // Base64.DEFAULT inserts line breaks, which is one reason both Base64 values are
            // URL-encoded again before going into the form.
            final String signData = Base64.encodeToString(SSLUtils.sign(param.getBytes(), DYRZSDK.getInstance().getAppKey()), Base64.DEFAULT);
            String encData = Base64.encodeToString(pubEncData, Base64.DEFAULT);

            // Debug builds post to the URL configured in DYRZSDK, and all other builds post to the
            // fixed host.
            String urlStr;
            if (DYRZManager.getInstance().getBuild() == DYRZSDK.BUILD_DEBUG) {
                urlStr = DYRZSDK.getInstance().getDebugUrl();
            } else {
                urlStr = "http://api.example";
            }
            // The sign_alg and enc_alg fields only name the algorithms; the real work is done by
            // SSLUtils. Connect and read timeouts are 180000 ms (180 s), and the write timeout is
            // 18000 ms (18 s).
            OkHttpUtils.post().url(urlStr + "/v1" + Config.auth_tencent)
                    .addParams("app_id", DYRZSDK.getInstance().getAppID())
                    .addParams("charset", "UTF-8")
                    .addParams("channel", "app")
                    .addParams("sign", URLEncoder.encode(signData, "UTF-8"))
                    .addParams("sign_alg", "SHA256withRSA")
                    .addParams("params", URLEncoder.encode(encData, "UTF-8"))
                    .addParams("enc_alg", "RSA")
                    .build()
                    .connTimeOut(180000L)
                    .writeTimeOut(18000L)
                    .readTimeOut(180000L)
                    .execute(new StringCallback() {
                        // Transport failures, reported as 3001; no field is changed.
                        @Override
                        public void onError(Call call, Exception e, int id) {
                            ResultCallBack.resultCallBack("3001", "网络异常", auth_type);
                        }

                        // Unwraps the reply in the same order getDetectInfo and authToken use:
                        // URL-decode the body, parse it, decrypt biz_response with the app key,
                        // verify biz_response_sign over the decrypted bytes, then URL-decode and
                        // parse the plaintext.
                        @Override
                        public void onResponse(String response, int id) {
                            try {
                                // The body itself is URL-encoded, so it must be decoded before
                                // JSON parsing, or the tokenizer would not see an object.
                                response = URLDecoder.decode(response, "UTF-8");
                                JSONTokener jsonTokener = new JSONTokener(response);
                                JSONObject jsonObject = (JSONObject) jsonTokener.nextValue();
                                // A missing "encrypted" key throws and falls to the catch below as
                                // 3002. A false value means the server sent a plain error object
                                // instead.
                                boolean bIsEncrypted = jsonObject.getBoolean("encrypted");
                                if (bIsEncrypted) {
                                    String successResponse = jsonObject.getString("biz_response");
                                    String signResponse = jsonObject.getString("biz_response_sign");
                                    // Decrypts first and verifies second, because the signature
                                    // covers the plaintext bytes, not the Base64 text.
                                    byte[] byteResponse = SSLUtils.privateKeyDec(Base64.decode(successResponse, Base64.DEFAULT), DYRZSDK.getInstance().getAppKey());
                                    // A signature that does not verify ends the flow with 2002,
                                    // and the decrypted data is then discarded unread.
                                    boolean bVerify = SSLUtils.verifySign(serverCertStr, Base64.decode(signResponse, Base64.DEFAULT), byteResponse);
                                    if (bVerify) {
                                        String responseStr = new String(byteResponse, "UTF-8");
                                        // The decrypted plaintext carries its own URL encoding,
                                        // separate from the one on the outer body.
                                        responseStr = URLDecoder.decode(responseStr, "UTF-8");
                                        JSONTokener responseJsonTokener = new JSONTokener(responseStr);
                                        JSONObject responseJsonObject = (JSONObject) responseJsonTokener.nextValue();
                                        // Only verify == 1 goes on to check "success"; any other
                                        // value is turned into a message by Utils.getVerifyErrInfo
                                        // and reported as 2004.
                                        int iVerify = responseJsonObject.getInt("verify");
                                        if (iVerify == 1) {
                                            boolean bSuccess = responseJsonObject.getBoolean("success");
                                            if (bSuccess) {
                                                // Stored in the field, not just passed on, because
                                                // mListener later needs it to query the result.
                                                bizToken = responseJsonObject.getString("biz_token");
                                                startAuthFace(bizToken);
                                            } else {
                                                ResultCallBack.resultCallBack("2003", "实名认证处理失败", auth_type);
                                            }
                                        } else {
                                            // This step reports code 2004 for every failed verify
                                            // value and varies only the message, unlike
                                            // getDetectInfo, which maps the value to a code.
                                            String msgStr = Utils.getVerifyErrInfo(iVerify);
                                            ResultCallBack.resultCallBack("2004", msgStr, auth_type);
                                        }
                                    } else {
                                        ResultCallBack.resultCallBack("2002", "验签错误", auth_type);
                                    }
                                } else {
                                    // In the unencrypted branch biz_response is itself a JSON
                                    // string, so it is parsed a second time to reach error_code
                                    // and error_message.
                                    String errResponse = jsonObject.getString("biz_response");
                                    JSONTokener errJsonTokener = new JSONTokener(errResponse);
                                    JSONObject errJsonObject = (JSONObject) errJsonTokener.nextValue();
                                    String errCode = errJsonObject.getString("error_code");
                                    // The server's error code is translated through Utils before
                                    // it is reported, while the message is passed through
                                    // unchanged.
                                    errCode = Utils.getServerErrCode(errCode);
                                    String errMsg = errJsonObject.getString("error_message");
                                    ResultCallBack.resultCallBack(errCode, errMsg, auth_type);
                                }
                            } catch (Exception e) {
                                // Any failure while reading the reply lands here as 3002,
                                // including missing keys, Base64 or crypto errors, and a body that
                                // is not a JSON object (a ClassCastException).
                                ResultCallBack.resultCallBack("3002", "系统异常", auth_type);
                                e.printStackTrace();
                            }
                        }

                    });
        } catch (JSONException je) {
            // Failures while building or sending the request are reported at once: JSONException
            // as 3003, and anything else, such as encoding or key errors, as 3002.
            ResultCallBack.resultCallBack("3003", "数据异常", auth_type);
        } catch (Exception e) {
            ResultCallBack.resultCallBack("3002", "系统异常", auth_type);
        }
    }

    /**
     * Opens the SDK's main page on the stored activity. The result returns only through mListener,
     * and the parameter shadows the field holding the same token.
     */
    private void startAuthFace(String bizToken) {
        AuthConfig.Builder configBuilder = new AuthConfig.Builder(bizToken, "com.tencent.authsdk");
        //开始实名认证
        AuthSDKApi.startMainPage(mActivity, configBuilder.build(), mListener);
    }

    //人脸识别结束后查询认证结果
    private IdentityCallback mListener = new IdentityCallback() {
        // Ignores the returned Intent and always queries the server with the stored bizToken, so
        // the server's answer, not the SDK's data, decides the outcome.
        @Override
        public void onIdentityResult(Intent data) {
            getDetectInfo(bizToken);
        }
    };

    /**
     * Asks the server for the result of the face check tied to bizToken. A pass leads to
     * AuthorityActivity or authToken, and a fail offers the fallback dialog.
     */
    private void getDetectInfo(String bizToken) {
        try {
            // Uses the same single URL-encode, encrypt and sign envelope and the same timeouts as
            // getBizToken, carrying biz_token instead of the name and ID number.
            String param = "biz_token=" + bizToken +
                    "&transaction_id=" + DYRZManager.getInstance().getTransactionId() +
                    "&client_type=android";
            param = URLEncoder.encode(param, "UTF-8");
            String serverCertStr;
            if (DYRZManager.getInstance().getBuild() == DYRZSDK.BUILD_DEBUG) {
                serverCertStr = Constants.server_cert_t;
            } else {
                serverCertStr = Constants.server_cert;
            }
            byte[] pubEncData = SSLUtils.publicKeyEnc(serverCertStr, param.getBytes());
            final String signData = Base64.encodeToString(SSLUtils.sign(param.getBytes(), DYRZSDK.getInstance().getAppKey()), Base64.DEFAULT);
            String encData = Base64.encodeToString(pubEncData, Base64.DEFAULT);

            String urlStr;
            if (DYRZManager.getInstance().getBuild() == DYRZSDK.BUILD_DEBUG) {
                urlStr = DYRZSDK.getInstance().getDebugUrl();
            } else {
                urlStr = "http://api.example";
            }
            // Same form fields as getBizToken; only the endpoint differs.
            OkHttpUtils.post().url(urlStr + "/v1" + Config.auth_detect_info)
                    .addParams("app_id", DYRZSDK.getInstance().getAppID())
                    .addParams("charset", "UTF-8")
                    .addParams("channel", "app")
                    .addParams("sign", URLEncoder.encode(signData, "UTF-8"))
                    .addParams("sign_alg", "SHA256withRSA")
                    .addParams("params", URLEncoder.encode(encData, "UTF-8"))
                    .addParams("enc_alg", "RSA")
                    .build()
                    .connTimeOut(180000L)
                    .writeTimeOut(18000L)
                    .readTimeOut(180000L)
                    .execute(new StringCallback() {
                        @Override
                        public void onError(Call call, Exception e, int id) {
                            ResultCallBack.resultCallBack("3001", "网络异常", auth_type);
                        }

                        @Override
                        public void onResponse(String response, int id) {
                            try {
                                response = URLDecoder.decode(response, "UTF-8");
                                JSONTokener jsonTokener = new JSONTokener(response);
                                JSONObject jsonObject = (JSONObject) jsonTokener.nextValue();
                                boolean bIsEncrypted = jsonObject.getBoolean("encrypted");
                                if (bIsEncrypted) {
                                    String successResponse = jsonObject.getString("biz_response");
                                    String signResponse = jsonObject.getString("biz_response_sign");
                                    byte[] byteResponse = SSLUtils.privateKeyDec(Base64.decode(successResponse, Base64.DEFAULT), DYRZSDK.getInstance().getAppKey());
                                    boolean bVerify = SSLUtils.verifySign(serverCertStr, Base64.decode(signResponse, Base64.DEFAULT), byteResponse);
                                    if (bVerify) {
                                        String responseStr = new String(byteResponse, "UTF-8");
                                        responseStr = URLDecoder.decode(responseStr, "UTF-8");
                                        JSONTokener responseJsonTokener = new JSONTokener(responseStr);
                                        JSONObject responseJsonObject = (JSONObject) responseJsonTokener.nextValue();
                                        // Final because the dialog's button listeners read it
                                        // after this method has returned.
                                        final int iVerify = responseJsonObject.getInt("verify");
                                        if (iVerify == 1) {
                                            boolean bSuccess = responseJsonObject.getBoolean("success");
                                            if (bSuccess) {
                                                // The server's "code" is what the next step
                                                // exchanges for a token; a missing key is reported
                                                // as 3002 by the outer catch.
                                                String code = responseJsonObject.getString("code");
                                                // With app trust enabled, the code goes to
                                                // AuthorityActivity in a bundle with auth_type and
                                                // api_auth set to false, and this class reports
                                                // nothing more. Without it, authToken exchanges the
                                                // code directly.
                                                if (DYRZManager.getInstance().getAppTrust()) {
                                                    Intent intent = new Intent(mActivity, AuthorityActivity.class);
                                                    Bundle bundle = new Bundle();
                                                    bundle.putString("code", code);
                                                    bundle.putInt("auth_type", auth_type);
                                                    bundle.putBoolean("api_auth", false);
                                                    intent.putExtras(bundle);
                                                    mActivity.startActivity(intent);
                                                } else {
                                                    // The code leaves this class only here or through
                                                    // the AuthorityActivity bundle.
                                                    authToken(code);
                                                }
                                            } else {
                                                ResultCallBack.resultCallBack("2003", "实名认证处理失败", auth_type);
                                            }
                                        } else {
                                            try {
                                                // Here a missing "msg" is caught locally and
                                                // reported as 3003, not as the outer catch's 3002.
                                                final String msgStr = responseJsonObject.getString("msg");
                                                // Nothing is reported until the user picks a button.
                                                // The negative button ends the flow with a code
                                                // mapped from iVerify, and the positive button hands
                                                // off to AuthAlipay.
                                                new DYAlertDialog(mActivity).builder()
                                                        .setTitle(null)
                                                        .setMessage("您的人脸识别认证未通过，是否通过支付宝认证")
                                                        .setNegativeButton("否", new View.OnClickListener() {
                                                            @Override
                                                            public void onClick(View view) {
                                                                // Unlike getBizToken, which always uses 2004, the
                                                                // code here comes from the verify value and the
                                                                // message from the server's "msg".
                                                                String errStr = Utils.getVerifyErrCode(iVerify);
                                                                ResultCallBack.resultCallBack(errStr, msgStr, auth_type);
                                                            }
                                                        }).setPositiveButton("是", new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View view) {
                                                        // A new AuthAlipay gets the name and ID number saved
                                                        // by faceWithAlipayAuth, and from then on this class
                                                        // reports nothing more for the attempt.
                                                        AuthAlipay authAlipay = new AuthAlipay();
                                                        authAlipay.authAlipay(mActivity, mName, mIdNo);
                                                    }
                                                }).show();
                                            } catch (JSONException je) {
                                                ResultCallBack.resultCallBack("3003", "数据异常", auth_type);
                                            }
                                        }
                                    } else {
                                        ResultCallBack.resultCallBack("2002", "验签错误", auth_type);
                                    }
                                } else {
                                    // Same unencrypted error path as getBizToken: parse
                                    // biz_response again and report the mapped error_code with
                                    // error_message.
                                    String errResponse = jsonObject.getString("biz_response");
                                    JSONTokener errJsonTokener = new JSONTokener(errResponse);
                                    JSONObject errJsonObject = (JSONObject) errJsonTokener.nextValue();
                                    String errCode = errJsonObject.getString("error_code");
                                    errCode = Utils.getServerErrCode(errCode);
                                    String errMsg = errJsonObject.getString("error_message");
                                    ResultCallBack.resultCallBack(errCode, errMsg, auth_type);
                                }
                            } catch (Exception e) {
                                ResultCallBack.resultCallBack("3002", "系统异常", auth_type);
                                e.printStackTrace();
                            }
                        }

                    });
        } catch (JSONException je) {
            ResultCallBack.resultCallBack("3003", "数据异常", auth_type);
        } catch (Exception e) {
            ResultCallBack.resultCallBack("3002", "系统异常", auth_type);
        }
    }

    //获取授权TOKEN
    private void authToken(String code) {
        // Exchanges the check's code for an access token. It uses the same envelope as the other
        // requests but sets no timeouts, so the library defaults apply, and unlike the other
        // handlers it does not print the stack trace on a parse failure.
        try {
            // The code is joined unescaped, and only the whole "code=..." string is URL-encoded,
            // so '=' becomes %3D.
            String param = "code=" + code;
            param = URLEncoder.encode(param, "UTF-8");
            String serverCertStr;
            if (DYRZManager.getInstance().getBuild() == DYRZSDK.BUILD_DEBUG) {
                serverCertStr = Constants.server_cert_t;
            } else {
                serverCertStr = Constants.server_cert;
            }
            byte[] pubEncData = SSLUtils.publicKeyEnc(serverCertStr, param.getBytes());
            final String signData = Base64.encodeToString(SSLUtils.sign(param.getBytes(), DYRZSDK.getInstance().getAppKey()), Base64.DEFAULT);
            String encData = Base64.encodeToString(pubEncData, Base64.DEFAULT);

            String urlStr;
            if (DYRZManager.getInstance().getBuild() == DYRZSDK.BUILD_DEBUG) {
                urlStr = DYRZSDK.getInstance().getDebugUrl();
            } else {
                urlStr = "http://api.example";
            }
            // Same form fields as the other requests, posted to the token endpoint.
            OkHttpUtils.post().url(urlStr + "/v1" + Config.auth_token)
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
                            ResultCallBack.resultCallBack("3001", "网络异常", auth_type);
                        }

                        @Override
                        public void onResponse(String response, int id) {
                            try {
                                response = URLDecoder.decode(response, "UTF-8");
                                JSONTokener jsonTokener = new JSONTokener(response);
                                JSONObject jsonObject = (JSONObject) jsonTokener.nextValue();
                                boolean bIsEncrypted = jsonObject.getBoolean("encrypted");
                                if (bIsEncrypted) {
                                    String successResponse = jsonObject.getString("biz_response");
                                    String signResponse = jsonObject.getString("biz_response_sign");
                                    byte[] byteResponse = SSLUtils.privateKeyDec(Base64.decode(successResponse, Base64.DEFAULT), DYRZSDK.getInstance().getAppKey());
                                    boolean bVerify = SSLUtils.verifySign(serverCertStr, Base64.decode(signResponse, Base64.DEFAULT), byteResponse);
                                    if (bVerify) {
                                        String responseStr = new String(byteResponse, "UTF-8");
                                        responseStr = URLDecoder.decode(responseStr, "UTF-8");
                                        JSONTokener responseJsonTokener = new JSONTokener(responseStr);
                                        JSONObject responseJsonObject = (JSONObject) responseJsonTokener.nextValue();
                                        // No verify check in this step: the decrypted object's
                                        // "success" alone decides between reporting the token and
                                        // reporting 2003.
                                        boolean bSuccess = responseJsonObject.getBoolean("success");
                                        if (bSuccess) {
                                            // The only success report in this class: code 0
                                            // through the four-argument overload, which also
                                            // carries the access token.
                                            String token = responseJsonObject.getString("access_token");
                                            ResultCallBack.resultCallBack("0", "认证成功", token, auth_type);
                                        } else {
                                            ResultCallBack.resultCallBack("2003", "实名认证处理失败", auth_type);
                                        }
                                    } else {
                                        ResultCallBack.resultCallBack("2002", "验签错误", auth_type);
                                    }
                                } else {
                                    String errResponse = jsonObject.getString("biz_response");
                                    JSONTokener errJsonTokener = new JSONTokener(errResponse);
                                    JSONObject errJsonObject = (JSONObject) errJsonTokener.nextValue();
                                    String errCode = errJsonObject.getString("error_code");
                                    errCode = Utils.getServerErrCode(errCode);
                                    String errMsg = errJsonObject.getString("error_message");
                                    ResultCallBack.resultCallBack(errCode, errMsg, auth_type);
                                }
                            } catch (Exception e) {
                                ResultCallBack.resultCallBack("3002", "系统异常", auth_type);
                            }
                        }

                    });
        } catch (JSONException je) {
            ResultCallBack.resultCallBack("3003", "数据异常", auth_type);
        } catch (Exception e) {
            ResultCallBack.resultCallBack("3002", "系统异常", auth_type);
        }
    }
}
