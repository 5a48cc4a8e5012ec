/*
 * Runs eID real-name authentication over NFC. A card tap arrives through foreground dispatch; the
 * activity reads the eID card over IsoDep and asks for a PIN. It then has the card sign a fresh
 * challenge and opens IDCardActivity to collect a name and ID number. When that screen returns,
 * authEID sends an RSA-encrypted, signed request. A good reply either opens AuthorityActivity or
 * goes to authToken, which trades the returned code for an access token. mEidInfoBean gathers
 * fields across these steps, so the order must hold: tag, PIN, signing, ID entry, network. Each
 * outcome is reported through ResultCallBack as a string code with auth_type.
 */
package com.garlator.dyrz.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.nfc.tech.NfcF;
import android.nfc.tech.NfcV;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.garlator.dyrz.DYRZSDK;
import com.garlator.dyrz.bean.EidInfoBean;
import com.garlator.dyrz.config.Config;
import com.garlator.dyrz.config.Constants;
import com.garlator.dyrz.model.DYRZManager;
import com.garlator.dyrz.utils.ActivityManager;
import com.garlator.dyrz.utils.MResource;
import com.garlator.dyrz.utils.ResultCallBack;
import com.garlator.dyrz.utils.SSLUtils;
import com.garlator.dyrz.utils.T;
import com.garlator.dyrz.utils.Utils;
import com.eidlink.sdk.EidCard;
import com.eidlink.sdk.EidCardException;
import com.eidlink.sdk.EidCardFactory;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.UUID;

import okhttp3.Call;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class NFCActivity extends BaseActivity {
	/**
	 * What the PIN dialog posts to mHandler: completion starts card signing, and error only shows
	 * a toast.
	 */
	private static final int MSG_PIN_COMPLETE = 1000;
	private static final int MSG_PIN_ERROR = 1001;
	/**
	 * Each inner array holds a single technology, so a tag that offers any one of IsoDep, NfcV or
	 * NfcF is dispatched to this activity.
	 */
	static public String[][] TECHLISTS;
	/**
	 * Matches ACTION_TECH_DISCOVERED for any MIME type; it is passed with TECHLISTS when dispatch
	 * is enabled.
	 */
	static public IntentFilter[] FILTERS;
	
    private NfcAdapter mNFCAdapter;
    private PendingIntent mPendingIntent;
	/**
	 * Set in onNewIntent and used later by mHandler for the cert id and signing, so
	 * MSG_PIN_COMPLETE depends on a card having been read first.
	 */
	private EidCard mEidCard;
	/**
	 * Collects the card fields and signature in mHandler, then name and ID number in
	 * onActivityResult; authEID reads all of them.
	 */
	private EidInfoBean mEidInfoBean = new EidInfoBean();
	/**
	 * Holds the PIN from the dialog until mHandler passes it to the card's sign call.
	 */
	private String mPin;
    private ProgressDialog mProgressDlg = null;
    /**
     * Sent with every result callback and handed to AuthorityActivity as an extra.
     */
    private Integer auth_type = 6;
	
	static
	{
		try 
		{
			TECHLISTS = new String[][] { new String[] { IsoDep.class.getName() },
					new String[] { NfcV.class.getName() }, new String[] { NfcF.class.getName() } };
	
			FILTERS = new IntentFilter[] { new IntentFilter(
					NfcAdapter.ACTION_TECH_DISCOVERED, "*/*") };
		}
		catch (Exception e)
		{

		}
	}
	protected void setContentView()
	{
		// The layout is looked up by name through MResource rather than by a generated resource
		// constant.
		setContentView(MResource.getIdByName(this, "layout", "activity_nfc"));
	}
	
	protected void initializeViews()
	{
		showTitle("实名认证");
	}
	
	protected void initializeData()
	{
		// Registers this activity under its local class name; onPause removes the entry once the
		// activity is finishing.
		ActivityManager.getInstance().putActivity(getLocalClassName(), this);
		
        mNFCAdapter = NfcAdapter.getDefaultAdapter(this);
        // With no adapter, or with NFC turned off, the same toast is shown and the activity
        // finishes; the return skips building the pending intent.
        if(mNFCAdapter == null) {
        	T.showShort(this, "手机有NFC模块，但是NFC功能没有启用");
           finish();
           return;
        } else if(mNFCAdapter != null && !mNFCAdapter.isEnabled()) {
        	T.showShort(this, "手机有NFC模块，但是NFC功能没有启用");
           finish();
           return;
        }

        // Tag intents come back to this same activity; SINGLE_TOP lets the existing instance
        // receive them in onNewIntent instead of starting a new one.
        mPendingIntent = PendingIntent.getActivity(this, 0, 
        		new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0); 
	}
	
    @Override  
    protected void onPause() { 
        // Foreground dispatch is switched off on every pause to match the enable in onResume.
        super.onPause(); 
        if(mNFCAdapter != null) 
           mNFCAdapter.disableForegroundDispatch(this); 
        // Unregisters only when finishing, so pausing to open IDCardActivity keeps the entry.
        if(isFinishing()) {
        	ActivityManager.getInstance().closeActivity(getLocalClassName());
        }
    } 

	//添加nfc的初始化
    @Override  
    protected void onResume() 
    { 
        super.onResume(); 
        // Dispatch is switched back on at every resume; if initializeData found no adapter the
        // field stays null and this is skipped.
        if(mNFCAdapter != null) 
           mNFCAdapter.enableForegroundDispatch(this, mPendingIntent, FILTERS, TECHLISTS);            
    }
    
    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        if(intent == null) return;
        //获取NFC设备发送的tag信息
        Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        if(tag != null)
        {
        	// IsoDep.get gives null for a tag without IsoDep, such as an NfcV or NfcF tag that
        	// passed the filter; that value goes to the factory unchanged.
        	IsoDep isoDep = IsoDep.get(tag);
        	try 
        	{

				mEidCard = EidCardFactory.getEidCardInstanceForNfc(isoDep);
				// A null card, an inactive card or an EidCardException ends the activity with a
				// toast; only an activated card reaches the PIN dialog.
				if(mEidCard == null)
				{
					T.showShort(this, "读取EID失败!");
					finishActivity();
					return;
				}
				if(!mEidCard.isActivated())
				{
					T.showShort(this, "您的EID还没有激活，请到营业厅进行激活操作!");
					finishActivity();
					return;
				}

				showPinDialog();
	
			} catch (EidCardException e) 
			{
				e.printStackTrace();
				T.showShort(this, "系统异常!");
				finishActivity();
			}
        }
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// The only startActivityForResult call here is IDCardActivity with request code 0; the
		// code is not checked. The extras must carry "name" and "idcard". A result other than OK
		// does nothing.
		if(resultCode == RESULT_OK)
		{
		    Bundle bundle = data.getExtras();  
		    String name = bundle.getString("name");
		    String idcard = bundle.getString("idcard");
		    mEidInfoBean.setUserName(name);
		    mEidInfoBean.setIdNo(idcard);
		    
		    authEID(mEidInfoBean);
		}
	}
	

	/**
	 * The dialog view is inflated from a layout found by name. Confirm posts a message to mHandler
	 * instead of signing inside the click handler; cancel only closes the dialog, and tapping the
	 * card again opens a new one.
	 */
	private void showPinDialog()
	{
		LayoutInflater layoutInflater = LayoutInflater.from(this);
		View detailView = layoutInflater.inflate(MResource.getIdByName(this, "layout", "layout_pin_dlg"), null);
		final EditText etPin = (EditText)detailView.findViewById(MResource.getIdByName(this, "id", "id_et_pin"));
		  
	     Dialog dialog = new AlertDialog.Builder(this)     
	     .setView(detailView)
	     .setTitle(MResource.getIdByName(this, "string", "app_name"))
		 .setPositiveButton("确定", new DialogInterface.OnClickListener() 
		 {   
	 		  
	 		 public void onClick(DialogInterface dialog, int which)
	 		 {  
	 			  mPin = etPin.getText().toString();
	 			  Message msg = new Message();
	 			  // An empty PIN posts MSG_PIN_ERROR, which only shows a toast. The dialog has
	 			  // already closed, so the card must be tapped again to retry.
	 			  if(mPin == null || "".equals(mPin))
	 			  {
	 				  msg.what = MSG_PIN_ERROR;
	 				  mHandler.sendMessage(msg); 
	 				  return;
	 			  }
	 			  msg.what = MSG_PIN_COMPLETE;
	 			  mHandler.sendMessage(msg);
	 		 }  
		 })
	     .setNegativeButton("取消", new DialogInterface.OnClickListener() 
		 {   
	 		  
	 		 public void onClick(DialogInterface dialog, int which)
	 		 {  
	 			 
	 		 }  
		    }).create();
		    
	     	dialog.show();
	}
	
	/**
	 * Messages come from the dialog's click handlers. Any exception in the completion case, such
	 * as bad cert JSON or a sign call that fails, shows a toast and reports 3002.
	 */
	protected Handler mHandler = new Handler() 
	{
        @Override
        public void handleMessage(Message msg) 
        {      
            try 
            {
            	switch(msg.what)
            	{
            		case MSG_PIN_COMPLETE:
            		{
            			String eidCertId = mEidCard.getEidCertId();
            			// The card's cert id is a JSON string; getString throws if eid_issuer,
            			// eid_sn or eid_issuer_sn is missing, which lands in the catch below.
            			JSONObject json = new JSONObject(eidCertId);
            			mEidInfoBean.setEidIssuer(json.getString("eid_issuer"));
            			mEidInfoBean.setEidSn(json.getString("eid_sn"));
            			mEidInfoBean.setEidIssuerSn(json.getString("eid_issuer_sn"));
            			
            			//封装数据签名字符串
        				String biz_sequence_id = UUID.randomUUID().toString();
						// The challenge is biz time, a 16-digit random value and a UUID joined by
						// colons. The same UTF-8 bytes are Base64-encoded on one line (NO_WRAP) as
						// data_to_sign and signed by the card, so the server can check the
						// signature against exactly those bytes.
						byte[] data_to_sign_bs = (Utils.getBizTime() + ":" +Utils.getRandom16Number() + ":" + biz_sequence_id).getBytes("UTF-8");
						mEidInfoBean.setDataToSign(Base64.encodeToString(data_to_sign_bs, Base64.NO_WRAP));
						
						//数据签名
						byte[] sign = mEidCard.sign(mPin, data_to_sign_bs, 20);
						mEidInfoBean.setEidSign(Base64.encodeToString(sign, Base64.NO_WRAP));
						
						// ID entry opens only after signing succeeds, so the card fields are
						// already in the bean when onActivityResult adds name and ID number.
						Intent intent = new Intent(NFCActivity.this, IDCardActivity.class);
						startActivityForResult(intent, 0);
                		
            			break;
            		}
            		case MSG_PIN_ERROR:
            		{
            			T.showShort(NFCActivity.this, "密码输入错误!");

            			break;
            		}
            	}
           
            } catch(Exception e) 
            {
            	T.showShort(NFCActivity.this, "系统异常!");
            	ResultCallBack.resultCallBack("3002", "系统异常", auth_type);
            }
        }
	};
	
	private void authEID(EidInfoBean eidInfoBean)
	{
		// Shown before the request is built. Every exit path of authEID, or of authToken if it is
		// reached, dismisses it.
		mProgressDlg =  ProgressDialog.show(NFCActivity.this, "","认证中...",true);
		
		try 
		{
			// Values are joined into a form-style string without encoding each one; the whole
			// string is then URL-encoded once. For example "name=A&id_card=1" becomes
			// "name%3DA%26id_card%3D1".
			String reqText="name="+eidInfoBean.getUserName()+"&id_card="+eidInfoBean.getIdNo()+"&eid_issuer="+eidInfoBean.getEidIssuer()
			+"&eid_issuer_sn="+eidInfoBean.getEidIssuerSn()+"&eid_sn="+eidInfoBean.getEidSn()+"&data_to_sign="+eidInfoBean.getDataToSign()
			+"&eid_sign="+eidInfoBean.getEidSign()+ "&transaction_id=" + DYRZManager.getInstance().getTransactionId();

			reqText = URLEncoder.encode(reqText, "UTF-8");
			
			/* 服务器证书 */
			String serverCertStr;
        	// A debug build selects the test server certificate and the debug URL. Both choices
        	// use the same getBuild check, so the certificate and endpoint always match.
        	if(DYRZManager.getInstance().getBuild() == DYRZSDK.BUILD_DEBUG)
        	{
        		serverCertStr = Constants.server_cert_t;
        	}else 
			{
				serverCertStr = Constants.server_cert;
			}
			// The encoded payload is encrypted with the server certificate's public key and signed
			// with the app key. Both are Base64 DEFAULT, which can insert line breaks, and both
			// are URL-encoded again as form parameters.
			byte[] pubEncData = SSLUtils.publicKeyEnc(serverCertStr, reqText.getBytes());
			String signData = Base64.encodeToString(SSLUtils.sign(reqText.getBytes(),
             															DYRZSDK.getInstance().getAppKey()), Base64.DEFAULT);
			String encData = Base64.encodeToString(pubEncData, Base64.DEFAULT);
			
        	String urlStr;
        	if(DYRZManager.getInstance().getBuild() == DYRZSDK.BUILD_DEBUG)
			{
        		urlStr = DYRZSDK.getInstance().getDebugUrl() + "/v1/auth/eid";
			}else 
			{
				urlStr = "http://auth-server.example" + "/v1/auth/eid";
			}

			OkHttpUtils.post()
			.url(urlStr)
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
					mProgressDlg.dismiss();
					ResultCallBack.resultCallBack("3001", "网络异常", auth_type);
				}
				
				@Override
				public void onResponse(String response, int id) {
					try {
						// The body is URL-decoded before parsing. The "encrypted" flag picks the
						// path: true means a sealed reply, false means an error envelope.
						String response_t = URLDecoder.decode(response, "UTF-8");
						
						JSONTokener jsonTokener = new JSONTokener(response_t);
						JSONObject jsonObject = (JSONObject) jsonTokener.nextValue();
						boolean encrypted = jsonObject.getBoolean("encrypted");
						if(encrypted)
						{
							String biz_response = jsonObject.getString("biz_response");
							String biz_response_sign = jsonObject.getString("biz_response_sign");

							// The reply is decrypted with the app key, and its signature is
							// checked against the server certificate. A failed check reports 2002
							// before any field is read.
							byte[] reqret_bs = SSLUtils.privateKeyDec(Base64.decode(biz_response, Base64.DEFAULT),
									DYRZSDK.getInstance().getAppKey());

							boolean bVerify = SSLUtils.verifySign(serverCertStr, Base64.decode(biz_response_sign, Base64.DEFAULT),
									reqret_bs);
							if(!bVerify)
							{
								mProgressDlg.dismiss();
								//认证失败，返回错误码
								ResultCallBack.resultCallBack("2002", "验签错误", auth_type);
								return;
							}
							
							String reqret = new String(reqret_bs, "UTF-8");
							// The decrypted text is itself URL-encoded JSON, so it is decoded a
							// second time.
							String reqret_t = URLDecoder.decode(reqret, "UTF-8");
							
							JSONTokener jsonTokener_r = new JSONTokener(reqret_t);
							JSONObject jsonObject_r = (JSONObject) jsonTokener_r.nextValue();
							
							int verify = jsonObject_r.getInt("verify");
							// Only verify == 1 continues; any other value is turned into a code
							// and message by Utils.
							if(verify != 1)
							{
								mProgressDlg.dismiss();
								String code = Utils.getVerifyErrCode(verify);
								String msg = Utils.getVerifyErrInfo(verify);
								
								//认证失败，返回错误码
								ResultCallBack.resultCallBack(code, msg, auth_type);
								return;
							}
							
							Boolean success = jsonObject_r.getBoolean("success");
							if(!success)
							{
								mProgressDlg.dismiss();
								//认证失败，返回错误码
								ResultCallBack.resultCallBack("2003", "实名认证处理失败", auth_type);
								return;
							}
							
							// The code goes to AuthorityActivity when the app trust flag is set.
							// Otherwise authToken exchanges it while the progress dialog stays up.
							String code = jsonObject_r.getString("code");
							if(DYRZManager.getInstance().getAppTrust())
							{
								mProgressDlg.dismiss();
								//跳转到授权页面
								Intent intent = new Intent(NFCActivity.this, AuthorityActivity.class);
								Bundle bundle = new Bundle();
								bundle.putString("code", code);
								bundle.putInt("auth_type", auth_type);
								bundle.putBoolean("api_auth", false);
								intent.putExtras(bundle);
								startActivity(intent);
							}else 
							{
								authToken(code);
							}
						}else 
						{
							mProgressDlg.dismiss();
							// An unencrypted reply carries biz_response as a nested JSON string.
							// Its error_code is mapped through getServerErrCode; error_message is
							// passed on as is.
							String biz_response = jsonObject.getString("biz_response");
							JSONTokener jsonTokener_b = new JSONTokener(biz_response);
							JSONObject jsonObject_b = (JSONObject) jsonTokener_b.nextValue();
							
							String error_code = jsonObject_b.getString("error_code");
							error_code = Utils.getServerErrCode(error_code);
							String error_message = jsonObject_b.getString("error_message");
							
							ResultCallBack.resultCallBack(error_code, error_message, auth_type);
						}
					} catch (Exception e) 
					{
						mProgressDlg.dismiss();
						ResultCallBack.resultCallBack("3002", "系统异常", auth_type);
					}
				}
			});
		} catch (JSONException e1) 
		{
			mProgressDlg.dismiss();
			ResultCallBack.resultCallBack("3003", "数据异常", auth_type);
		} catch (Exception e1) 
		{
			mProgressDlg.dismiss();
			ResultCallBack.resultCallBack("3002", "系统异常", auth_type);
		}
	}
	
	//access_token
	private void authToken(String code)
	{
		try 
		{
			String reqText="code="+code;

			reqText = URLEncoder.encode(reqText, "UTF-8");
			
			/* 服务器证书 */
			String serverCertStr;
        	if(DYRZManager.getInstance().getBuild() == DYRZSDK.BUILD_DEBUG)
        	{
        		serverCertStr = Constants.server_cert_t;
        	}else 
			{
				serverCertStr = Constants.server_cert;
			}
			byte[] pubEncData = SSLUtils.publicKeyEnc(serverCertStr, reqText.getBytes());
			String signData = Base64.encodeToString(SSLUtils.sign(reqText.getBytes(),
             															DYRZSDK.getInstance().getAppKey()), Base64.DEFAULT);
			String encData = Base64.encodeToString(pubEncData, Base64.DEFAULT);
			
        	String urlStr;
        	if(DYRZManager.getInstance().getBuild() == DYRZSDK.BUILD_DEBUG)
			{
        		urlStr = DYRZSDK.getInstance().getDebugUrl() + "/v1" + Config.auth_token;
			}else 
			{
				urlStr = "http://auth-server.example" + "/v1" + Config.auth_token;
			}

			OkHttpUtils.post()
			.url(urlStr)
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
					mProgressDlg.dismiss();
					ResultCallBack.resultCallBack("3001", "网络异常", auth_type);
				}
				
				@Override
				public void onResponse(String response, int id) {
					try {
						String response_t = URLDecoder.decode(response, "UTF-8");
						
						JSONTokener jsonTokener = new JSONTokener(response_t);
						JSONObject jsonObject = (JSONObject) jsonTokener.nextValue();
						boolean encrypted = jsonObject.getBoolean("encrypted");
						if(encrypted)
						{
							String biz_response = jsonObject.getString("biz_response");
							String biz_response_sign = jsonObject.getString("biz_response_sign");

							byte[] reqret_bs = SSLUtils.privateKeyDec(Base64.decode(biz_response, Base64.DEFAULT),
									DYRZSDK.getInstance().getAppKey());

							boolean bVerify = SSLUtils.verifySign(serverCertStr, Base64.decode(biz_response_sign, Base64.DEFAULT),
									reqret_bs);
							if(!bVerify)
							{
								mProgressDlg.dismiss();
								//认证失败，返回错误码
								ResultCallBack.resultCallBack("2002", "验签错误", auth_type);
								return;
							}
							
							String reqret = new String(reqret_bs, "UTF-8");
							String reqret_t = URLDecoder.decode(reqret, "UTF-8");
							
							JSONTokener jsonTokener_r = new JSONTokener(reqret_t);
							JSONObject jsonObject_r = (JSONObject) jsonTokener_r.nextValue();
							
							Boolean success = jsonObject_r.getBoolean("success");
							// A false success reports 2003. Otherwise the access token is reported
							// with code "0" through the four-argument callback, which only this
							// success path uses.
							if(!success)
							{
								mProgressDlg.dismiss();
								//认证失败，返回错误码
								ResultCallBack.resultCallBack("2003", "实名认证处理失败", auth_type);
								return;
							}
							
							mProgressDlg.dismiss();
							//认证成功，返回access_token
							String token = jsonObject_r.getString("access_token");
							ResultCallBack.resultCallBack("0", "认证成功", token, auth_type);
						}else 
						{
							mProgressDlg.dismiss();
							// The error envelope is handled the same way as in authEID: the mapped
							// error_code goes with the server's error_message.
							String biz_response = jsonObject.getString("biz_response");
							JSONTokener jsonTokener_b = new JSONTokener(biz_response);
							JSONObject jsonObject_b = (JSONObject) jsonTokener_b.nextValue();
							
							String error_code = jsonObject_b.getString("error_code");
							error_code = Utils.getServerErrCode(error_code);
							String error_message = jsonObject_b.getString("error_message");
							
							ResultCallBack.resultCallBack(error_code, error_message, auth_type);
						}
					} catch (Exception e) 
					{
						mProgressDlg.dismiss();
						ResultCallBack.resultCallBack("3002", "系统异常", auth_type);
					}
				}
			});
		} catch (JSONException e1) 
		{
			// The same split as in authEID: 3003 for JSON errors and 3002 for anything else, with
			// the progress dialog dismissed in both.
			mProgressDlg.dismiss();
			ResultCallBack.resultCallBack("3003", "数据异常", auth_type);
		} catch (Exception e1) 
		{
			mProgressDlg.dismiss();
			ResultCallBack.resultCallBack("3002", "系统异常", auth_type);
		}
	}
}
