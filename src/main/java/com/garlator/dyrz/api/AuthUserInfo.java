/*
 * Runs a two-step real-name check that pairs a name and ID number with a face photo, then reports
 * the outcome through ResultCallBack. authUserInfo checks permissions, stores the caller's
 * context, name and ID number in the shared singleton, and opens the photo screen. authUser must
 * run after that; it reads the saved photo and posts an RSA-encrypted, signed request. On a
 * verified success it either opens AuthorityActivity with the returned code or passes that code to
 * authToken, which swaps it for an access token. Every outcome, including failures inside the
 * asynchronous callbacks, ends in exactly one ResultCallBack call tagged with auth_type.
 */
package com.garlator.dyrz.api;

import android.Manifest;
import android.content.Context;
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
import com.garlator.dyrz.ui.DYTakePhotoActivity;
import com.garlator.dyrz.utils.DYFileUtil;
import com.garlator.dyrz.utils.ResultCallBack;
import com.garlator.dyrz.utils.SSLUtils;
import com.garlator.dyrz.utils.Utils;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import java.net.URLEncoder;

import okhttp3.Call;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Both requests share the same envelope: the same request fields, a payload encrypted with the
 * server certificate, and a response decrypted with the app key and then checked against the
 * server certificate.
 */
public class AuthUserInfo {
	
	/**
	 * The field is volatile so that the double-checked locking in getInstance never hands another
	 * thread a partly built instance.
	 */
	private static volatile AuthUserInfo mAuthUser = null;
	private String mName;
	private String mIdNo;
	private Context mContext;
	/**
	 * This value is attached to every result report from this class, so callers can tell which
	 * kind of check produced it.
	 */
	private Integer auth_type = 10; // 三要素实名认证
	
	private AuthUserInfo() {
	}
	/**
	 * The first null check skips the lock once the instance exists, and the second stops two
	 * threads that both passed the first check from each creating one.
	 */
	public static AuthUserInfo getInstance() {
		if (mAuthUser == null) {
			synchronized (AuthUserInfo.class) {
				if (mAuthUser == null)
					mAuthUser = new AuthUserInfo();
			}
		} 
		return mAuthUser;
	}
	
	/**
	 * Runs on the caller's thread and only starts the photo screen; the network step happens
	 * later, when authUser is called.
	 */
	public void authUserInfo(Context context, String name, String idNo) {
		// Runtime permission checks apply only above API 22; on older devices the install-time
		// grant is assumed and both checks are skipped.
		if (Build.VERSION.SDK_INT>Build.VERSION_CODES.LOLLIPOP_MR1) {  
			if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA)!= PackageManager.PERMISSION_GRANTED) {
				ResultCallBack.resultCallBack("4000", "\u6444\u50cf\u5934\u6743\u9650\u672a\u5f00\u542f", auth_type);
				return;
		    }  
		    // Because of the &&, code 4001 is reported only when read and write are both denied;
		    // if either one is granted, the flow goes on.
		    if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE)!= PackageManager.PERMISSION_GRANTED
		    		&& ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)!= PackageManager.PERMISSION_GRANTED) {
		        ResultCallBack.resultCallBack("4001", "\u5b58\u50a8\u8bfb\u5199\u6743\u9650\u672a\u5f00\u542f", auth_type);
		        return;
		    }  
		    
		}
		// These values stay in the singleton until the next call, and authUser reads them from
		// here, so a second authUserInfo call before authUser overwrites the first caller's data.
		this.mContext = context;
		this.mName = name;
		this.mIdNo = idNo;
		
		// The photo screen is expected to save its capture to the file that authUser reads back.
		Intent intent = new Intent(context, DYTakePhotoActivity.class);
		context.startActivity(intent);	
	}
	
	// 用户认证
	public void authUser() {
		// This outer try covers only the synchronous setup and request dispatch; failures in the
		// callbacks are handled inside them.
		try {
			// A missing or empty photo ends the flow with code 1012 before any network traffic.
			final String strFacePhoto = DYFileUtil.read(mContext, "dyfacePhoto.data");
			if (strFacePhoto == null || strFacePhoto.length() == 0) {
				ResultCallBack.resultCallBack("1012", "\u4e09\u8981\u7d20\u8ba4\u8bc1", auth_type);
				return;
			}
			
			// The whole query string is URL-encoded as one value, so for example
			// "name=A&id_card=1" becomes "name%3DA%26id_card%3D1" before it is encrypted and
			// signed.
			String param = "name=" + mName + "&id_card=" + mIdNo +"&face_photo="+ strFacePhoto + "&transaction_id=" + DYRZManager.getInstance().getTransactionId() +"&client_type=android";
			param = URLEncoder.encode(param, "UTF-8");
			
			String serverCertStr;
			// A debug build uses a different server certificate, and the same choice decides which
			// certificate later verifies the response signature.
			if (DYRZManager.getInstance().getBuild() == DYRZSDK.BUILD_DEBUG) {
				serverCertStr = Constants.server_cert_t;
			}
			else {
				serverCertStr = Constants.server_cert;
			}
			
			// The plain bytes are signed, while the encrypted bytes are what is sent, so the
			// server has to decrypt before it can check the signature.
			byte[] pubEncData = SSLUtils.publicKeyEnc(serverCertStr, param.getBytes());
			final String signData = Base64.encodeToString(SSLUtils.sign(param.getBytes(), DYRZSDK.getInstance().getAppKey()), Base64.DEFAULT);
			final String encData = Base64.encodeToString(pubEncData, Base64.DEFAULT);
		
			String urlStr;
			if (DYRZManager.getInstance().getBuild() == DYRZSDK.BUILD_DEBUG) {
				urlStr = DYRZSDK.getInstance().getDebugUrl();
			}
			else {
				urlStr = "http://auth-service.example";
			}
			
			// Base64.DEFAULT adds line breaks, so both Base64 values are URL-encoded again as
			// request fields; the 180000 ms connect and read timeouts leave room for a slow face
			// comparison.
			OkHttpUtils
				 .post()
				 .url(urlStr + "/v1/auth/facethreeele")
				 .addParams("app_id", DYRZSDK.getInstance().getAppID())
				 .addParams("charset", "UTF-8")
				 .addParams("channel", "app")
				 .addParams("sign", URLEncoder.encode(signData, "UTF-8"))
				 .addParams("sign_alg", "SHA256withRSA")
				 .addParams("params", URLEncoder.encode(encData, "UTF-8"))
				 .addParams("enc_alg", "RSA")
				 .build().connTimeOut(180000L)
				 .writeTimeOut(18000L)
				 .readTimeOut(180000L)
		         .execute(new StringCallback()
		         {
		             @Override
		             public void onError(Call call, Exception e, int id)
		             {
		            	 ResultCallBack.resultCallBack("3001", "\u7f51\u7edc\u5f02\u5e38", auth_type, strFacePhoto);
		             }
		 
		             @Override
		             public void onResponse(String response, int id)
		             {
		            	 try {
		            		 // The raw response is URL-decoded before it is parsed; if nextValue
		            		 // returns something other than an object, the cast throws and the
		            		 // catch reports 3002.
		            		 String response1 = java.net.URLDecoder.decode(response, "UTF-8");

		            		 JSONTokener  jsonTokener = new JSONTokener(response1);
		            		 JSONObject jb = (JSONObject) jsonTokener.nextValue();
		            		
		            		 boolean bIsEnc = jb.getBoolean("encrypted");// 解密 
		            		 if (bIsEnc) {
		            			 String successResponse = jb.getString("biz_response");
		            			 String signResponse = jb.getString("biz_response_sign");
		            			 // The payload is decrypted first because the signature covers the
		            			 // decrypted bytes, not the Base64 text.
		            			 byte[] byteResponse = SSLUtils.privateKeyDec(Base64.decode(successResponse, Base64.DEFAULT), DYRZSDK.getInstance().getAppKey());
		            			 // If the signature fails, nothing from the decrypted payload is
		            			 // trusted; code 2002 is reported and parsing stops.
		            			 boolean bVerify = SSLUtils.verifySign(serverCertStr, Base64.decode(signResponse,Base64.DEFAULT), byteResponse);// 验签
		            			 if (!bVerify) {
		            				 ResultCallBack.resultCallBack("2002", "\u9a8c\u7b7e\u9519\u8bef", auth_type, strFacePhoto);
		            				 return;
		            			 }
		            			 
		            			 String responseStr = new String(byteResponse, "UTF-8");
		            			 
		            			 // The decrypted text is URL-decoded a second time before it is
		            			 // parsed as JSON, matching how the request was encoded.
		            			 String responseStr1 = java.net.URLDecoder.decode(responseStr, "UTF-8");
		            			 JSONTokener  jsonTokener1 = new JSONTokener(responseStr1);
		            			 JSONObject jb1 = (JSONObject) jsonTokener1.nextValue();
		            			 // A non-1 verify value is mapped by Utils to both an error code
		            			 // and a message, so each failed comparison gets its own report.
		            			 int iVerify = jb1.getInt("verify");
		            			 if (iVerify != 1) { // 校验结果码，1 为实名认证成功
		            				 String errStr = Utils.getVerifyErrCode(iVerify);
		            				 String msgStr = Utils.getVerifyErrInfo(iVerify);  
		            				 ResultCallBack.resultCallBack(errStr, msgStr, auth_type, strFacePhoto);
		         	        		 return;
		            			 }

		         	             // success is checked only after verify equals 1, so a matched
		         	             // face with a failed process still reports 2003.
		         	             boolean bSuccess = jb1.getBoolean("success");
		         	             if(!bSuccess) {
		         	            	 ResultCallBack.resultCallBack("2003", "\u5b9e\u540d\u8ba4\u8bc1\u5904\u7406\u5931\u8d25", auth_type, strFacePhoto);
		         	        		 return;
		         	             }
		         	             // This code is the hand-off token for the second step, used by
		         	             // either AuthorityActivity or authToken.
		         	             String code = jb1.getString("code");
		         	             
		         	             // The activity is started from the context saved by authUserInfo;
		         	             // api_auth false and auth_type are passed so the screen knows
		         	             // which flow sent it.
		         	             if (DYRZManager.getInstance().getAppTrust()) { // 信任应用， 直接跳转至授权页
		         	            	Intent intent = new Intent(mContext, AuthorityActivity.class);
									Bundle bundle = new Bundle();
									bundle.putString("code", code);
									bundle.putInt("auth_type", auth_type);
									bundle.putBoolean("api_auth", false);
									intent.putExtras(bundle);
									mContext.startActivity(intent);
		         	             }
		         	             else { // 不信任应用
		         	            	// The face photo travels along so that the token step can
		         	            	// include it in its own result reports.
		         	            	authToken(code, strFacePhoto);
		         	             }
		            		 }
		            		 else {
		            			 // An unencrypted response is treated as an error: biz_response
		            			 // holds plain JSON whose error_code is mapped through Utils,
		            			 // while error_message is passed through unchanged.
		            			 String errResponse = jb.getString("biz_response");
		            			 JSONTokener  jsonTokener1 = new JSONTokener(errResponse);
		            			 JSONObject jb2 = (JSONObject) jsonTokener1.nextValue(); 
		            			 String errCode = jb2.getString("error_code");
		            			 errCode = Utils.getServerErrCode(errCode);
		            			 String errMsg = jb2.getString("error_message");
		            			 ResultCallBack.resultCallBack(errCode, errMsg, auth_type, strFacePhoto);
	            		     }
		            	 }
		            	 catch(Exception e1) {
		            		 // Any parse, cast, decrypt or missing-key failure inside the callback
		            		 // ends here, so the caller still gets exactly one result.
		            		 ResultCallBack.resultCallBack("3002", "\u7cfb\u7edf\u5f02\u5e38", auth_type, strFacePhoto);
		            	 }
		             }
		         });
		} catch (JSONException e) {
			// These setup-time failures use the shorter callback form without the photo, unlike
			// the reports from inside the callbacks.
			ResultCallBack.resultCallBack("3003", "\u6570\u636e\u5f02\u5e38", auth_type);
		} catch (Exception e) {
			ResultCallBack.resultCallBack("3002", "\u7cfb\u7edf\u5f02\u5e38", auth_type);
		}		
	}
	
	 /**
	  * Called only after the first step has verified and succeeded; it sends the code over the
	  * same encrypted and signed channel.
	  */
	 private void authToken(String code, final String facePhoto) {
		 try {
			// The payload is just the code, encoded the same way, so "code=X" becomes "code%3DX".
			String param = "code=" + code;
			param = URLEncoder.encode(param, "UTF-8");
				
			String serverCertStr;
			if (DYRZManager.getInstance().getBuild() == DYRZSDK.BUILD_DEBUG) {
				serverCertStr = Constants.server_cert_t;
			}
			else {
				serverCertStr = Constants.server_cert;
			}
			byte[] pubEncData = SSLUtils.publicKeyEnc(serverCertStr, param.getBytes());
			final String signData = Base64.encodeToString(SSLUtils.sign(param.getBytes(), DYRZSDK.getInstance().getAppKey()), Base64.DEFAULT);
			final String encData = Base64.encodeToString(pubEncData, Base64.DEFAULT);
		
			String urlStr;
			if (DYRZManager.getInstance().getBuild() == DYRZSDK.BUILD_DEBUG) {
				urlStr = DYRZSDK.getInstance().getDebugUrl();
			}
			else {
				urlStr = "http://auth-service.example";
			}
			
			// No timeouts are set on this call, unlike the face request.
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
		         .execute(new StringCallback()
		         {
		             @Override
		             public void onError(Call call, Exception e, int id)
		             {
		            	 ResultCallBack.resultCallBack("3001", "\u7f51\u7edc\u5f02\u5e38", auth_type, facePhoto);
		             }
		 
		             @Override
		             public void onResponse(String response, int id)
		             {
		            	 try {
		            		 String response1 = java.net.URLDecoder.decode(response, "UTF-8");

		            		 JSONTokener  jsonTokener = new JSONTokener(response1);
		            		 JSONObject jb = (JSONObject) jsonTokener.nextValue();
		            		
		            		 boolean bIsEnc = jb.getBoolean("encrypted");// 解密 
		            		 if (bIsEnc) {
		            			 String successResponse = jb.getString("biz_response");
		            			 String signResponse = jb.getString("biz_response_sign");
		            			 byte[] byteResponse = SSLUtils.privateKeyDec(Base64.decode(successResponse, Base64.DEFAULT), DYRZSDK.getInstance().getAppKey());
		            			 boolean bVerify = SSLUtils.verifySign(serverCertStr, Base64.decode(signResponse,Base64.DEFAULT), byteResponse);// 验签
		            			 if (!bVerify) {
		            				 ResultCallBack.resultCallBack("2002", "\u9a8c\u7b7e\u9519\u8bef", auth_type, facePhoto);
		            				 return;
		            			 }
		            			 
		            			 String responseStr = new String(byteResponse, "UTF-8");
		            			 
		            			 String responseStr1 = java.net.URLDecoder.decode(responseStr, "UTF-8");
		            			 JSONTokener  jsonTokener1 = new JSONTokener(responseStr1);
		            			 JSONObject jb1 = (JSONObject) jsonTokener1.nextValue();

		         	             // There is no verify field at this step; only success decides
		         	             // between 2003 and a token.
		         	             boolean bSuccess = jb1.getBoolean("success");
		         	             if(!bSuccess) {
		         	            	ResultCallBack.resultCallBack("2003", "\u5b9e\u540d\u8ba4\u8bc1\u5904\u7406\u5931\u8d25", auth_type, facePhoto);
		         	        		return;
		         	             }
		         	             String token = jb1.getString("access_token");
		         	             
		         	             // This is the only place in the class that reports code 0 with a
		         	             // token; every other exit reports an error code.
		         	             ResultCallBack.resultCallBack("0", "\u8ba4\u8bc1\u6210\u529f", token, auth_type, facePhoto);
		            		 }
		            		 else {
		            			 // Server-side errors at this step are mapped the same way as in
		            			 // authUser.
		            			 String errResponse = jb.getString("biz_response");
		            			 JSONTokener  jsonTokener1 = new JSONTokener(errResponse);
		            			 JSONObject jb2 = (JSONObject) jsonTokener1.nextValue(); 
		            			 String errCode = jb2.getString("error_code");
		            			 errCode = Utils.getServerErrCode(errCode);
		            			 String errMsg = jb2.getString("error_message"); 
		            			 ResultCallBack.resultCallBack(errCode, errMsg, auth_type, facePhoto);
	            		     }
		            	 }
		            	 catch(Exception e1) {
		            		 // Exceptions raised after the response arrives are reported as 3002
		            		 // together with the photo.
		            		 ResultCallBack.resultCallBack("3002", "\u7cfb\u7edf\u5f02\u5e38", auth_type, facePhoto);
		            	 }
		             }
		         });
		} catch (JSONException e) {
			// An encryption, signing or request-building failure in this method is reported
			// immediately, without the photo.
			ResultCallBack.resultCallBack("3003", "\u6570\u636e\u5f02\u5e38", auth_type);
		} catch (Exception e) {
			ResultCallBack.resultCallBack("3002", "\u7cfb\u7edf\u5f02\u5e38", auth_type);
		}		
	 }
	
}
