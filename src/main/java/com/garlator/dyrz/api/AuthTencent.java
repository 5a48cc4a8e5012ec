/*
 * Runs a three-step identity check for one user: it checks camera permission, posts the name and
 * ID number to get a business token, and opens the face-verification SDK page with that token.
 * When that page returns, it posts the token to get a user code, then either passes the code to
 * AuthorityActivity or trades it for an access token. Each request uses the same envelope: the
 * URL-encoded parameter string is RSA-encrypted with the server certificate and signed with the
 * app key. Each reply is URL-decoded, decrypted, signature-checked and parsed before the next step
 * starts. The singleton keeps the activity and business token between these asynchronous steps, so
 * authFace must start the flow.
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

import com.garlator.dyrz.DYRZSDK;
import com.garlator.dyrz.config.Config;
import com.garlator.dyrz.config.Constants;
import com.garlator.dyrz.model.DYRZManager;
import com.garlator.dyrz.ui.AuthorityActivity;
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

public class AuthTencent {
    /**
     * Set by authFace and read later, to open the SDK page and AuthorityActivity, so it must still
     * be a live activity when those asynchronous steps run.
     */
    private Activity mActivity;
    private String mName;
    private String mIdNo;
    /**
     * Written from the first server reply and read by mListener when the SDK page returns. Because
     * the instance is shared, a second authFace call before that callback replaces the token the
     * first flow will query.
     */
    private String bizToken;
    /**
     * Volatile so the double-checked locking in getInstance never publishes a reference to a
     * partly built object.
     */
    private static volatile AuthTencent mAuthFace = null;
    /**
     * Never reassigned in this class. It tags every ResultCallBack report and the
     * AuthorityActivity bundle with the value 3, so the receiver can tell which kind of check
     * produced the result.
     */
    private Integer auth_type = 3;

    /**
     * Private so that getInstance is the only way to get an instance.
     */
    private AuthTencent() {

    }

    /**
     * AuthTencent单例对象
     */
    public static AuthTencent getInstance() {
        // The first null check skips locking once the instance exists. The second check, inside
        // the lock, stops two threads that both saw null from each creating an instance.
        if (mAuthFace == null) {
            synchronized (AuthTencent.class) {
                if (mAuthFace == null) {
                    mAuthFace = new AuthTencent();
                }
            }
        }

        return mAuthFace;
    }

    /**
     * 人脸认证入口
     * @param activity 发起认证的页面
     * @param name 姓名
     * @param idNo 身份证号
     */
    public void authFace(Activity activity,String name, String idNo) {
        // Runtime permissions exist only above API 22 (Android 6.0+). On older versions the camera
        // permission is granted at install, so the check is skipped there.
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            //判断权限，这里判断了6.0以上才有这些权限，其他版本可以根据具体情况修改
            //检测是否有摄像头权限
            int permissionRecord = ContextCompat.checkSelfPermission(activity,
                    Manifest.permission.CAMERA);
            if (permissionRecord != PackageManager.PERMISSION_GRANTED) {      //没有授权
                // Returns before any field is stored or any request is sent, so a denied
                // permission leaves the singleton's earlier state untouched.
                ResultCallBack.resultCallBack("4000", "摄像头权限未开启", auth_type);
                return;
            }
        }
        // Stored before the request because the response callbacks run later and need the activity
        // to launch screens.
        mActivity = activity;
        mName  = name;
        mIdNo = idNo;
        // Only starts the asynchronous request; authFace returns before any result is known.
        getBizToken(name,idNo);
    }

    /**
     * 获取biz_token
     *
     * @param name 姓名
     * @param idNo 身份证号
     */
    private void getBizToken(String name, String idNo) {
        try {
            String param = "name=" + name + "&id_card=" + idNo + "&transaction_id=" + DYRZManager.getInstance().getTransactionId() + "&client_type=android";
            // The values are joined raw and then the whole string is encoded, separators included.
            // For example, "name=A&id_card=1" becomes "name%3DA%26id_card%3D1", so the server must
            // decode once to recover the pairs.
            param = URLEncoder.encode(param, "UTF-8");
            String serverCertStr;
            // Debug builds use the test certificate. The same certificate both encrypts the
            // request and verifies the reply's signature, so it must match the server the URL
            // points to.
            if(DYRZManager.getInstance().getBuild() == DYRZSDK.BUILD_DEBUG) {
                serverCertStr = Constants.server_cert_t;
            } else {
                serverCertStr = Constants.server_cert;
            }
            // After URL encoding the string is pure ASCII, so getBytes() gives the same bytes
            // under any default charset.
            byte[] pubEncData = SSLUtils.publicKeyEnc(serverCertStr, param.getBytes());
            // The signature covers the plaintext parameter bytes, not the ciphertext, so the
            // server can only verify it after decrypting params.
            final String signData = Base64.encodeToString(SSLUtils.sign(param.getBytes(), DYRZSDK.getInstance().getAppKey()), Base64.DEFAULT);
            // Base64.DEFAULT wraps lines at 76 characters and adds a trailing newline. Those
            // newlines become part of the value that is URL-encoded into the params field.
            String encData = Base64.encodeToString(pubEncData, Base64.DEFAULT);
            String urlStr;
            // Debug builds post to the URL the host app configured in DYRZSDK; other builds post
            // to a fixed host. Both append "/v1" plus the endpoint path.
            if(DYRZManager.getInstance().getBuild() == DYRZSDK.BUILD_DEBUG) {
                urlStr = DYRZSDK.getInstance().getDebugUrl();
            } else {
                urlStr = "http://msc.sdk.example";
            }

            // Form POST carrying the app id, the signature and the encrypted parameters, with
            // their algorithm names. Connect and read time out after 180000 ms (180 s) and write
            // after 18000 ms (18 s).
            OkHttpUtils
                    .post()
                    .url(urlStr + "/v1" + Config.auth_tencent)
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

                        // Any transport failure reports 3001 and ends the flow; bizToken keeps its
                        // previous value.
                        @Override
                        public void onError(Call call, Exception e,int id) {
                            ResultCallBack.resultCallBack("3001", "网络异常",auth_type);
                        }

                        @Override
                        public void onResponse(String response,int id) {
                            // The whole body is URL-decoded before parsing. A body whose first
                            // JSON value is not an object fails the cast and lands in the catch
                            // below as 3002.
                            try {
                                String response1 = URLDecoder.decode(response,"UTF-8");
                                JSONTokener jsonTokener = new JSONTokener(response1);
                                JSONObject jsonObject = (JSONObject) jsonTokener.nextValue();
                                //是否加密
                                boolean encrypted = jsonObject.getBoolean("encrypted");
                                // encrypted true marks a success envelope with an encrypted,
                                // signed biz_response. False marks a plain error object carried as
                                // a JSON string in biz_response.
                                if(encrypted) {
                                    String successResponse = jsonObject.getString("biz_response");
                                    String signResponse = jsonObject.getString("biz_response_sign");
                                    //私钥解密
                                    byte[] byteResponse = SSLUtils.privateKeyDec(Base64.decode(successResponse, Base64.DEFAULT),DYRZSDK.getInstance().getAppKey());
                                    //RSA PKCS1.5 验签
                                    boolean bVerify = SSLUtils.verifySign(serverCertStr,Base64.decode(signResponse, Base64.DEFAULT), byteResponse);
                                    // The reply is decrypted with the app's private key, and the
                                    // server's signature is checked over the decrypted bytes. A
                                    // mismatch reports 2002, and no field of the reply is used.
                                    if(!bVerify) {
                                        ResultCallBack.resultCallBack("2002", "验签错误",auth_type);
                                        return;
                                    }
                                    // The decrypted text is URL-decoded again, mirroring how
                                    // request parameters are encoded before encryption.
                                    String responseStr = new String(byteResponse,"UTF-8");
                                    responseStr = URLDecoder.decode(responseStr,"UTF-8");
                                    JSONTokener responseJsonTokener = new JSONTokener(responseStr);
                                    JSONObject responseJsonObject = (JSONObject) responseJsonTokener.nextValue();
                                    //验签处理
                                    int iVerify = responseJsonObject.getInt("verify");
                                    // Only verify equal to 1 continues. Any other value is turned
                                    // into a message by Utils.getVerifyErrInfo and reported as
                                    // 2004.
                                    if(iVerify != 1) {
                                        String msgStr = Utils.getVerifyErrInfo(iVerify);
                                        ResultCallBack.resultCallBack("2004", msgStr,auth_type);
                                        return;
                                    }
                                    //接口状态
                                    boolean bSuccess = responseJsonObject.getBoolean("success");
                                    // Reached only after a good signature and verify of 1; success
                                    // false still stops the flow with 2003.
                                    if(!bSuccess) {
                                        ResultCallBack.resultCallBack("2003", "实名认证处理失败",auth_type);
                                        return;
                                    }
                                    //获得腾讯人脸认证的bizToken值
                                    bizToken = responseJsonObject.getString("biz_token");
                                    // The token has just been stored in the field because
                                    // mListener reads the field, not this local value, when the
                                    // SDK page returns.
                                    startAuthFace(bizToken);

                                } else {
                                    // In the plain branch biz_response is a JSON string that is
                                    // parsed again. error_code is remapped by
                                    // Utils.getServerErrCode, while error_message is passed
                                    // through unchanged.
                                    String errResponse = jsonObject.getString("biz_response");
                                    JSONTokener errJsonTokener = new JSONTokener(errResponse);
                                    JSONObject errJsonObject = (JSONObject) errJsonTokener.nextValue();
                                    String errCode = errJsonObject.getString("error_code");
                                    //修改服务器返回的错误码
                                    errCode = Utils.getServerErrCode(errCode);
                                    String errMsg = errJsonObject.getString("error_message");
                                    ResultCallBack.resultCallBack(errCode, errMsg,auth_type);
                                }
                            } catch(Exception e) {
                                // Catches any failure inside the callback, including missing JSON
                                // keys, bad Base64 and decryption errors, so a JSONException here
                                // reports 3002, not 3003.
                                ResultCallBack.resultCallBack("3002", "系统异常",auth_type);
                                e.printStackTrace();
                            }
                        }
                    });

        } catch(JSONException e) {
            // The outer catches cover only building and sending the request. Failures in the reply
            // arrive later through the callback.
            ResultCallBack.resultCallBack("3003", "数据异常",auth_type);
        } catch(Exception e) {
            ResultCallBack.resultCallBack("3002", "系统异常",auth_type);
        }
    }

    //启动sdk
    private void startAuthFace(String token) {
        //设置配置文件
        AuthConfig.Builder configBuilder = new AuthConfig.Builder(token,"com.tencent.authsdk");
        // Opens the SDK page over mActivity with a config built from the token and a fixed package
        // string. The page's result comes back only through mListener.
        AuthSDKApi.startMainPage(mActivity, configBuilder.build(), mListener);
    }

    //腾讯人脸页面回调
    private IdentityCallback mListener = new IdentityCallback() {
        // The Intent the SDK returns is ignored. The outcome is always fetched from the server
        // using the stored bizToken.
        @Override
        public void onIdentityResult(Intent data) {
            getDetectInfo(bizToken);
        }
    };

    /**
     * 获取人脸认证结果
     *
     * @param bizToken 业务token
     */
    private void getDetectInfo(String bizToken) {
        try {
            // Same envelope as getBizToken. The same transaction id ties this query to the first
            // request.
            String param = "biz_token=" + bizToken + "&transaction_id=" + DYRZManager.getInstance().getTransactionId() + "&client_type=android";
            param = URLEncoder.encode(param, "UTF-8");
            String serverCertStr;
            if(DYRZManager.getInstance().getBuild() == DYRZSDK.BUILD_DEBUG) {
                serverCertStr = Constants.server_cert_t;
            } else {
                serverCertStr = Constants.server_cert;
            }
            byte[] pubEncData = SSLUtils.publicKeyEnc(serverCertStr, param.getBytes());
            final String signData = Base64.encodeToString(SSLUtils.sign(param.getBytes(), DYRZSDK.getInstance().getAppKey()), Base64.DEFAULT);
            String encData = Base64.encodeToString(pubEncData, Base64.DEFAULT);
            String urlStr;
            if(DYRZManager.getInstance().getBuild() == DYRZSDK.BUILD_DEBUG) {
                urlStr = DYRZSDK.getInstance().getDebugUrl();
            } else {
                urlStr = "http://msc.sdk.example";
            }

            OkHttpUtils
                    .post()
                    .url(urlStr + "/v1" + Config.auth_detect_info)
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
                            ResultCallBack.resultCallBack("3001", "网络异常",auth_type);
                        }

                        @Override
                        public void onResponse(String response,int id) {
                            try {
                                String response1 = URLDecoder.decode(response,"UTF-8");
                                JSONTokener jsonTokener = new JSONTokener(response1);
                                JSONObject jsonObject = (JSONObject) jsonTokener.nextValue();
                                //是否加密
                                boolean encrypted = jsonObject.getBoolean("encrypted");
                                if(encrypted) {
                                    String successResponse = jsonObject.getString("biz_response");
                                    String signResponse = jsonObject.getString("biz_response_sign");
                                    //私钥解密
                                    byte[] byteResponse = SSLUtils.privateKeyDec(Base64.decode(successResponse, Base64.DEFAULT),DYRZSDK.getInstance().getAppKey());
                                    //RSA PKCS1.5 验签
                                    boolean bVerify = SSLUtils.verifySign(serverCertStr,Base64.decode(signResponse, Base64.DEFAULT), byteResponse);
                                    if(!bVerify) {
                                        ResultCallBack.resultCallBack("2002", "验签错误",auth_type);
                                        return;
                                    }
                                    String responseStr = new String(byteResponse,"UTF-8");
                                    responseStr = URLDecoder.decode(responseStr,"UTF-8");
                                    JSONTokener responseJsonTokener = new JSONTokener(responseStr);
                                    JSONObject responseJsonObject = (JSONObject) responseJsonTokener.nextValue();
                                    //验签处理
                                    int iVerify = responseJsonObject.getInt("verify");
                                    // Unlike getBizToken, a verify value other than 1 reports the
                                    // server's own msg text under code 5000.
                                    if(iVerify != 1) {
                                        String msgStr = responseJsonObject.getString("msg");
                                        ResultCallBack.resultCallBack("5000", msgStr,auth_type);
                                        return;
                                    }
                                    //接口状态
                                    boolean bSuccess = responseJsonObject.getBoolean("success");
                                    if(!bSuccess) {
                                        ResultCallBack.resultCallBack("2003", "实名认证处理失败",auth_type);
                                        return;
                                    }

                                    //向APP返回用户认证code
                                    String code = responseJsonObject.getString("code");
                                    // When getAppTrust is true, the code goes to AuthorityActivity
                                    // in a bundle with auth_type and api_auth set to false. This
                                    // class then reports nothing itself; otherwise the code is
                                    // exchanged for an access token here.
                                    if(DYRZManager.getInstance().getAppTrust()) {
                                        Intent intent = new Intent(mActivity,AuthorityActivity.class);
                                        Bundle bundle = new Bundle();
                                        bundle.putString("code",code);
                                        bundle.putInt("auth_type",auth_type);
                                        bundle.putBoolean("api_auth",false);
                                        intent.putExtras(bundle);
                                        // Started from the activity saved in authFace, so that
                                        // activity must still be usable when this reply arrives.
                                        mActivity.startActivity(intent);
                                    } else {
                                        authToken(code);
                                    }
                                } else {
                                    String errResponse = jsonObject.getString("biz_response");
                                    JSONTokener errJsonTokener = new JSONTokener(errResponse);
                                    JSONObject errJsonObject = (JSONObject) errJsonTokener.nextValue();
                                    String errCode = errJsonObject.getString("error_code");
                                    //修改服务器返回的错误码
                                    errCode = Utils.getServerErrCode(errCode);
                                    String errMsg = errJsonObject.getString("error_message");
                                    ResultCallBack.resultCallBack(errCode, errMsg,auth_type);
                                }
                            } catch(Exception e) {
                                ResultCallBack.resultCallBack("3002", "系统异常",auth_type);
                                e.printStackTrace();
                            }
                        }
                    });

        } catch(JSONException e) {
            ResultCallBack.resultCallBack("3003", "数据异常",auth_type);
        } catch(Exception e) {
            ResultCallBack.resultCallBack("3002", "系统异常",auth_type);
        }
    }

    /**
     * 认证token获取
     * @param code 用户认证code
     */
    private void authToken(String code) {
        try {
            // Only the code is sent; unlike the earlier steps there is no transaction id or client
            // type.
            String param = "code=" + code;
            param = URLEncoder.encode(param, "UTF-8");
            String serverCertStr;
            if(DYRZManager.getInstance().getBuild() == DYRZSDK.BUILD_DEBUG) {
                serverCertStr = Constants.server_cert_t;
            } else {
                serverCertStr = Constants.server_cert;
            }
            byte[] pubEncData = SSLUtils.publicKeyEnc(serverCertStr, param.getBytes());
            final String signData = Base64.encodeToString(SSLUtils.sign(param.getBytes(), DYRZSDK.getInstance().getAppKey()), Base64.DEFAULT);
            String encData = Base64.encodeToString(pubEncData, Base64.DEFAULT);
            String urlStr;
            if(DYRZManager.getInstance().getBuild() == DYRZSDK.BUILD_DEBUG) {
                urlStr = DYRZSDK.getInstance().getDebugUrl();
            } else {
                urlStr = "http://msc.sdk.example";
            }
            // No timeouts are set on this request, so the library's defaults apply instead of the
            // 180-second values used by the earlier steps.
            OkHttpUtils
                    .post()
                    .url(urlStr + "/v1" + Config.auth_token)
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
                            ResultCallBack.resultCallBack("3001", "网络异常",auth_type);
                        }

                        @Override
                        public void onResponse(String response,int id) {
                            try {
                                String response1 = URLDecoder.decode(response,"UTF-8");
                                JSONTokener jsonTokener = new JSONTokener(response1);
                                JSONObject jsonObject = (JSONObject) jsonTokener.nextValue();
                                //是否加密
                                boolean encrypted = jsonObject.getBoolean("encrypted");
                                if(encrypted) {
                                    String successResponse = jsonObject.getString("biz_response");
                                    String signResponse = jsonObject.getString("biz_response_sign");
                                    //私钥解密
                                    byte[] byteResponse = SSLUtils.privateKeyDec(Base64.decode(successResponse, Base64.DEFAULT),DYRZSDK.getInstance().getAppKey());
                                    //RSA PKCS1.5 验签
                                    boolean bVerify = SSLUtils.verifySign(serverCertStr,Base64.decode(signResponse, Base64.DEFAULT), byteResponse);
                                    if(!bVerify) {
                                        ResultCallBack.resultCallBack("2002", "验签错误",auth_type);
                                        return;
                                    }
                                    String responseStr = new String(byteResponse,"UTF-8");
                                    responseStr = URLDecoder.decode(responseStr,"UTF-8");
                                    JSONTokener responseJsonTokener = new JSONTokener(responseStr);
                                    JSONObject responseJsonObject = (JSONObject) responseJsonTokener.nextValue();
                                    //接口状态
                                    boolean bSuccess = responseJsonObject.getBoolean("success");
                                    if(!bSuccess) {
                                        ResultCallBack.resultCallBack("2003", "实名认证处理失败",auth_type);
                                        return;
                                    }

                                    //向APP返回accesstoken
                                    String token = responseJsonObject.getString("access_token");
                                    // The only success report in this class, using the overload
                                    // that also carries the access token.
                                    ResultCallBack.resultCallBack("0", "认证成功",token,auth_type);
                                } else {
                                    String errResponse = jsonObject.getString("biz_response");
                                    JSONTokener errJsonTokener = new JSONTokener(errResponse);
                                    JSONObject errJsonObject = (JSONObject) errJsonTokener.nextValue();
                                    String errCode = errJsonObject.getString("error_code");
                                    //修改服务器返回的错误码
                                    errCode = Utils.getServerErrCode(errCode);
                                    String errMsg = errJsonObject.getString("error_message");
                                    ResultCallBack.resultCallBack(errCode, errMsg,auth_type);
                                }

                            } catch(Exception e) {
                                // Same 3002 mapping as the other callbacks, but no stack trace is
                                // printed here.
                                ResultCallBack.resultCallBack("3002", "系统异常",auth_type);
                            }
                        }

                    });

        } catch(JSONException e) {
            // JSONException raised while preparing the request maps to 3003; any other preparation
            // failure maps to 3002.
            ResultCallBack.resultCallBack("3003", "数据异常",auth_type);
        } catch(Exception e) {
            ResultCallBack.resultCallBack("3002", "系统异常",auth_type);
        }
    }
}
