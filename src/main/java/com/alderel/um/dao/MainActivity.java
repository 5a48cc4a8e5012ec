/*
 * Acts as a bridge screen that takes a login, signing or scan request from its launching intent
 * and forwards it to an external certificate client app through startActivityForResult. It then
 * turns that app's reply into a query string such as resultStatus=…&result=… and passes it to
 * Result.setPayResult. onCreate picks the path from OperateState, onActivityResult parses the
 * reply by request code, and the Show…Dlg helpers adjust the layout. The request fields are shared
 * state: onCreate fills them, the request forwards them, and the reply partly overwrites them.
 * Exit paths store a result, then notify one thread waiting on the shared UniTrust.sLock monitor,
 * then finish.
 */
package com.alderel.um.dao;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.alderel.javasafeengine;

import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.spongycastle.util.encoders.Base64;

public class MainActivity extends Activity {
    /**
     * UM_PACKAGE_NAME为SHECA UniTrust移动客户端统一标识，不可修改
     * UM_CLASS_NAME为SHECA UniTrust移动客户端登录页面调用入口，不可修改
     */
    public final int LOG_TYPE_LOGIN = 1;
    /**
     * These values must match the OperateState string sent by the launcher: 2 selects signing, 3
     * selects scanning, and any other number selects login.
     */
    public final int LOG_TYPE_SIGN = 2;
    /**
     * Also used as the scan request code in startActivityForResult and as the matching case label
     * in onActivityResult, so the two must stay equal.
     */
    public final int LOG_TYPE_SCAN = 3;
    /**
     * Target of the explicit intents. Login and signing both open UM_CLASS_NAME, and only the
     * OperateState extra tells them apart. Scanning opens UM_SCAN_CLASS_NAME.
     */
    private final String UM_PACKAGE_NAME = "com.alderel.umandroid";
    private final String UM_CLASS_NAME = "com.alderel.umandroid.DaoActivity";
    private final String UM_SCAN_CLASS_NAME = "com.alderel.umandroid.DaoScanActivity";

    /**
     * 用来标识请求的与统一客户端登录时操作类型
     */
    private static final int LOGIN_SIGN_FAILURE = 1;
    /**
     * Value 2 has two roles. It is the signing request code, while 1 is the login request code.
     * When it comes back as the reply's Code, it means the certificate request was submitted for
     * manual review.
     */
    private static final int LOGIN_SIGN_SUCCESS = 2;

    /**
     * 以下描述为请求统一客户端过程中的结果消息
     */
    private final String LOGIN_RESULT_OK_DESC = "数字证书登录成功";
    private final String SIGN_RESULT_OK_DESC = "数字证书签名成功";

    private final String LOGIN_RESULT_NO_CERT_DESC = "数字证书登录失败,无证书,请先下载证书";
    private final String SIGN_RESULT_NO_CERT_DESC = "数字证书签名失败,无证书,请先下载证书";

    private final String SCAN_LOGIN_RESULT_OK_DESC = "扫码登录成功";
    private final String SCAN_LOGIN_RESULT_NO_CERT_DESC = "扫码登录失败,无证书,请先下载证书";
    private final String SCAN_SIGN_RESULT_OK_DESC = "扫码签名成功";
    private final String SCAN_SIGN_RESULT_NO_CERT_DESC = "扫码签名失败,无证书,请先下载证书";
    private final String SUBMIT_MAN_CHECK_DESC = "该证书申请已提交人工审核，请打开移证通查询审核状态";

    /**
     * 以下描述为请求参数、返回结果里面的参数含义
     * 根据自身需求调用实现接口
     */
    private int operateState = 0;                                    //请求操作标识
    /**
     * Holds the request text until a reply arrives, then the formatted result. The login success
     * string reads the old value as randomNumber in the same format call that overwrites it.
     */
    private String strResult = "";                                    //请求参数原文
    private String strSign = "";                                    //登录签名或签名的签名值
    private String strServiecNo = "";                                //请求的业务号
    private String strCertSN = "";                                    //证书的序列号
    private String strAppName = "";                                    //请求的应用名称
    /**
     * Starts at 1, so backing out before any reply reports resultStatus=1. After a reply it keeps
     * the last Code received.
     */
    private int resState = LOGIN_SIGN_FAILURE;    //请求时的结果代码，用来表现成功与失败
    private String strCertType = "";                                // 证书持有方式
    /**
     * Only the value "2" matters: it switches a non-SM2 certificate's algorithm name from
     * SHA256withRSA to SHA1withRSA.
     */
    private String strSaveType = "";                                // 证书的签名使用的不同摘要算法
    private String strContainerID = "";                        //证书id
    private String strCert = "";                                    //返回的证书链 base64编码

    private String strUniCode = "";          //传递唯一标识
    private String strAccName = "";          //传递帐号信息
    private String strAccPwd = "";          //传递交易账号密码

    private String strMsgWrapper = "";      //包装签名证书

    //扫码新增参数字段
    private String strCallbackURL = "";                            //请求的Callback地址参数
    private String strScanMode = "";                                //请求的扫码方式
    /**
     * Compared against "login". Any other value, null included, takes the scan-signing messages.
     */
    private String strScanType = "";                                //请求的扫码类型
    /**
     * Set once an OK reply arrives. From then on Back finishes with the stored result instead of
     * replacing it with a cancel result.
     */
    private boolean bLock = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 接收数据
        Intent intent = this.getIntent();

        // 获取请求操作标识
        operateState = Integer.parseInt(intent.getExtras().getString("OperateState"));

        // 获取请求原文
        strResult = intent.getExtras().getString("OriginInfo");

        // 获取请求的业务流水号
        strServiecNo = intent.getExtras().getString("ServiecNo");

        // 获取请求的应用名称
        strAppName = intent.getExtras().getString("AppName");

        // Cleared so that only a reply can fill the holding type, digest type and container id.
        strCertType = "";
        strSaveType = "";
        strContainerID = "";
        // Account name and password are optional. When absent the fields stay empty, and
        // showLoginActivity leaves them out of the forwarded bundle.
        if (intent.getExtras().getString("AccountName") != null) {
            strAccName = intent.getExtras().getString("AccountName");
        }
        if (intent.getExtras().getString("AccountPwd") != null) {
            strAccPwd = intent.getExtras().getString("AccountPwd");
        }
        // OperateState was parsed with Integer.parseInt, so the extra must be a decimal string or
        // onCreate throws. 2 picks signing with the sign layout, 3 picks scanning, and every other
        // value, e.g. 0 or 7, falls through to login.
        if (operateState == LOG_TYPE_SIGN) {
            strCertSN = intent.getExtras().getString("CertSN");
            strMsgWrapper = intent.getExtras().getString("MsgWrapper");
            setContentView(MResource.getIdByName(this, "layout", "alderel_sign_activity"));
            showSignActivity();
        } else if (operateState == LOG_TYPE_SCAN){
            // Scan requests carry the callback address, mode, type and wrapper, which are
            // forwarded unchanged to the scan activity.
            strCallbackURL = intent.getExtras().getString("CallbackURL");
            strScanMode = intent.getExtras().getString("ScanMode");
            strScanType = intent.getExtras().getString("ScanType");
            strMsgWrapper = intent.getExtras().getString("MsgWrapper");
            // 调用扫码
            setContentView(MResource.getIdByName(this, "layout", "alderel_login_activity"));
            showScanActivity();
        } else {//则为登录请求
            // 调用登录请求接口
            setContentView(MResource.getIdByName(this, "layout", "alderel_login_activity"));
            showLoginActivity();
        }
    }

    @Override
    public void onBackPressed() {
        // bLock false means no OK reply has arrived yet, so the exit records a cancel. Once it is
        // true, the reply's result is already stored and is kept.
        if (bLock != true) {
            showExitFrame();
        }else{ // 在本地登录校验通过，登录信息已保存，结束流程,  使用通用返回原则
            DoResultActivity();
        }
    }

    private void showExitFrame(){
        // Example: with no reply yet, resState is 1, giving resultStatus=1 and the cancel text.
        // After a cancel reply with Code 4, it gives resultStatus=4 instead.
        strResult = String.format("resultStatus=%s&result=%s", "" + resState, "操作取消");

        //设置返回结果
        Result.setPayResult(strResult);

        // notify must be called while holding the monitor, otherwise it throws
        // IllegalMonitorStateException. It wakes one thread waiting on the lock, if any, after the
        // result above is stored.
        synchronized (UniTrust.sLock) {
            try {
                UniTrust.sLock.notify();
            } catch (Exception e) {
            }
        }

        finish();
    }

    /**
     * 登录请求操作
     */
    @SuppressWarnings("static-access")
    private void showLoginActivity() {
        try {
            Intent intent = new Intent();
            // An explicit component in another package. If it is not installed,
            // startActivityForResult throws ActivityNotFoundException, which is caught below to
            // show an install prompt, and this screen stays open.
            intent.setClassName(UM_PACKAGE_NAME, UM_CLASS_NAME);

            // 数据是使用Bundle来传递的
            Bundle bundle = new Bundle();

            // TODO 根据自身需求修改参数信息
            bundle.putString("OriginInfo", strResult);
            bundle.putString("ServiecNo", strServiecNo);
            bundle.putString("AppName", strAppName);
            // Always forwarded as "1", even when this screen was opened with some other value that
            // is neither 2 nor 3.
            bundle.putString("OperateState", "1");
            // Empty strings mean the launcher gave no credentials, so the keys are omitted rather
            // than sent empty.
            if (!"".equals(strAccName)) {
                bundle.putString("AccountName", strAccName);
            }
            if (!"".equals(strAccPwd)) {
                bundle.putString("AccountPwd", strAccPwd);
            }
            intent.putExtras(bundle);
            // Request code 1 here is the value onActivityResult handles as the login reply.
            this.startActivityForResult(intent, LOGIN_SIGN_FAILURE);
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, "请先安装UniTrust Mobile应用", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 签名请求操作
     */
    @SuppressWarnings("static-access")
    private void showSignActivity() {
        try {
            Intent intent = new Intent();
            intent.setClassName(UM_PACKAGE_NAME, UM_CLASS_NAME);

            // 数据是使用Bundle来传递的
            Bundle bundle = new Bundle();

            // TODO 根据自身需求修改参数信息
            bundle.putString("OriginInfo", strResult);
            bundle.putString("ServiecNo", strServiecNo);
            bundle.putString("AppName", strAppName);
            bundle.putString("CertSN", strCertSN);
            bundle.putString("MsgWrapper", strMsgWrapper);
            bundle.putString("OperateState", "2");

            intent.putExtras(bundle);
            // Request code 2 routes the reply to the signing case, where the reply's CertSN
            // replaces the one sent here.
            this.startActivityForResult(intent, LOGIN_SIGN_SUCCESS);
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, "请先安装UniTrust Mobile应用", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 扫码
     *
     */
    @SuppressWarnings("static-access")
    private void showScanActivity() {
        try {
            Intent intent = new Intent();
            intent.setClassName(UM_PACKAGE_NAME, UM_SCAN_CLASS_NAME);

            // 数据是使用Bundle来传递的
            Bundle bundle = new Bundle();

            // TODO 根据自身需求修改参数信息
            bundle.putString("ServiecNo", strServiecNo);
            bundle.putString("AppName", strAppName);
            bundle.putString("OriginInfo", strResult);
            bundle.putString("ScanMode", strScanMode);
            bundle.putString("CallbackURL", strCallbackURL);
            bundle.putString("ScanType", strScanType);
            bundle.putString("MsgWrapper", strMsgWrapper);
            bundle.putString("OperateState", "3");

            intent.putExtras(bundle);
            // Request code 3 matches the scan case. OriginInfo is forwarded, but no scan result
            // string includes it.
            this.startActivityForResult(intent, LOG_TYPE_SCAN);
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, "请先安装UniTrust Mobile应用", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 提示成功提示对话
     */
    private void ShowResultDlg(int opeState) {
        if (opeState == LOG_TYPE_SIGN) {
            // DoResultActivity notifies and calls finish() first. finish only schedules the close,
            // so the view changes below still run within this call.
            DoResultActivity();
            TextView signLabel = (TextView) findViewById(MResource.getIdByName(this,
                    "id", "textSignLabel"));
            // On the sign layout, the signature value and the certificate serial returned by the
            // reply are shown.
            signLabel.setVisibility(View.VISIBLE);

            TextView signTextView = (TextView) findViewById(MResource.getIdByName(this,
                    "id", "textSignView"));
            signTextView.setVisibility(View.VISIBLE);
            signTextView.setText(strSign);

            TextView cerLabel = (TextView) findViewById(MResource.getIdByName(this,
                    "id", "CertSnLabel"));
            cerLabel.setVisibility(View.VISIBLE);

            TextView cerTextView = (TextView) findViewById(MResource.getIdByName(this,
                    "id", "CertSnView"));
            cerTextView.setVisibility(View.VISIBLE);
            cerTextView.setText(strCertSN);

            TextView appLabel= (TextView) findViewById(MResource.getIdByName(this,
                    "id", "AppLabel"));
            // The app, URL and organisation rows and the OK and Back buttons are hidden, leaving
            // only btn_exit.
            appLabel.setVisibility(View.GONE);

            TextView appTextView= (TextView) findViewById(MResource.getIdByName(this,
                    "id", "AppView"));
            appTextView.setVisibility(View.GONE);


            TextView urlLabel= (TextView) findViewById(MResource.getIdByName(this,
                    "id", "URLLabel"));
            urlLabel.setVisibility(View.GONE);

            TextView urlTextView= (TextView) findViewById(MResource.getIdByName(this,
                    "id", "URLView"));
            urlTextView.setVisibility(View.GONE);


            TextView orgLabel = (TextView) findViewById(MResource.getIdByName(this,
                    "id", "textOrgLabel"));
            orgLabel.setVisibility(View.GONE);

            TextView orgTextView = (TextView) findViewById(MResource.getIdByName(this,
                    "id", "textOrgView"));
            orgTextView.setVisibility(View.GONE);


            Button exitbtn = (Button) findViewById(MResource.getIdByName(this,
                    "id", "btn_ok"));
            exitbtn.setVisibility(View.GONE);

            exitbtn = (Button) findViewById(MResource.getIdByName(this,
                    "id", "btn_back"));
            exitbtn.setVisibility(View.GONE);

            exitbtn = (Button) findViewById(MResource.getIdByName(this,
                    "id", "btn_exit"));
            exitbtn.setVisibility(View.VISIBLE);
            // Relabelled as done. Pressing it runs DoResultActivity again, notifying the lock once
            // more.
            exitbtn.setText("完成");
            exitbtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DoResultActivity();
                }
            });
        } else if (opeState == LOG_TYPE_SCAN) {
            // Scan results update no views; the screen only notifies and closes.
            DoResultActivity();
        } else {
            DoResultActivity();
            // On the login layout, the signature goes into sign_text.
            TextView signTextView = (TextView) findViewById(MResource.getIdByName(this,
                    "id", "sign_text"));
            signTextView.setText(strSign);

            Button exitbtn = (Button) findViewById(MResource.getIdByName(this,
                    "id", "btn_exit"));
            exitbtn.setText("完成");
            exitbtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DoResultActivity();
                }
            });
        }
    }

    /**
     * 提示取消签名对话
     */
    private void ShowCancelDlg(int opeState) {
        // Reached only for cancel Code 1. The notify and finish request come before the button is
        // rewired.
        DoResultActivity();

        if (opeState == LOG_TYPE_SIGN) {

            Button exitbtn = (Button) findViewById(MResource.getIdByName(this,
                    "id", "btn_ok"));
            exitbtn.setVisibility(View.GONE);

            exitbtn = (Button) findViewById(MResource.getIdByName(this,
                    "id", "btn_back"));
            exitbtn.setVisibility(View.GONE);


            TextView appLabel= (TextView) findViewById(MResource.getIdByName(this,
                    "id", "AppLabel"));
            appLabel.setVisibility(View.GONE);

            TextView appTextView= (TextView) findViewById(MResource.getIdByName(this,
                    "id", "AppView"));
            appTextView.setVisibility(View.GONE);


            TextView urlLabel= (TextView) findViewById(MResource.getIdByName(this,
                    "id", "URLLabel"));
            urlLabel.setVisibility(View.GONE);

            TextView urlTextView= (TextView) findViewById(MResource.getIdByName(this,
                    "id", "URLView"));
            urlTextView.setVisibility(View.GONE);


            TextView orgLabel = (TextView) findViewById(MResource.getIdByName(this,
                    "id", "textOrgLabel"));
            orgLabel.setVisibility(View.GONE);

            TextView orgTextView = (TextView) findViewById(MResource.getIdByName(this,
                    "id", "textOrgView"));
            orgTextView.setVisibility(View.GONE);

            exitbtn = (Button) findViewById(MResource.getIdByName(this,
                    "id", "btn_exit"));
            exitbtn.setVisibility(View.VISIBLE);
            // Relabelled to sign. Pressing it sends the same signing request again, with request
            // code 2.
            exitbtn.setText("签名");
            exitbtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showSignActivity();
                }
            });
        } else {

            // 要求修改为登录按钮
            Button loginbtn = (Button) findViewById(MResource.getIdByName(this,
                    "id", "btn_exit"));
            // Every state other than 2, scan included, gets a button that starts a login request
            // through showLoginActivity.
            loginbtn.setText("登陆");
            loginbtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showLoginActivity();
                }
            });
        }

    }

    /**
     * Stores no result, unlike showExitFrame, so callers set one first or rely on the one already
     * stored.
     */
    private void DoResultActivity() {
        synchronized (UniTrust.sLock) {
            try {
                UniTrust.sLock.notify();
            } catch (Exception e) {
            }
        }
        finish();
    }

    /**
     * 数字证书操作后的返回消息
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {

            case LOGIN_SIGN_FAILURE:

                // data is read without a null check in this branch, so an OK reply is expected to
                // carry extras.
                if (resultCode == RESULT_OK) {
                    bLock = true;
                    Bundle b = data.getExtras();
                    strSign = b.getString("Sign");
                    strCert = b.getString("Cert");
                    resState = b.getInt("Code");
                    strUniCode = b.getString("UniqueID");
                    // CertType and SaveType decide the algorithm name. A missing SaveType keeps
                    // the previous value, which is empty unless an earlier reply set it.
                    strCertType = b.getString("CertType");

                    if (b.getString("SaveType") != null) {
                        strSaveType = b.getString("SaveType");
                    }
                    strContainerID = b.getString("ContainerID");
                    // Code 3 means no certificate and is reported as resultStatus 1, not 3.
                    if (resState == 3) {
                        strResult = String.format("resultStatus=%s&result=%s", "1", LOGIN_RESULT_NO_CERT_DESC);
                    } else if (resState == LOGIN_SIGN_SUCCESS) {
                        strResult = String.format("resultStatus=%s&result=%s", "" + resState, SUBMIT_MAN_CHECK_DESC);
                    } else {
                        String signAlg;
                        // Either of the two SM2 certificate type strings selects SM3withSM2.
                        // Anything else, null included, is treated as RSA.
                        if ("个人移动证书_ALDEREL_SM2".equals(strCertType) || "单位移动证书_ALDEREL_SM2".equals(strCertType)) {
                            signAlg = "SM3withSM2";
                        } else {
                            signAlg = "SHA256withRSA";
                            if ("2".equals(strSaveType)) {
                                signAlg = "SHA1withRSA";
                            }
                        }
                        // Example: Code 0 with a non-SM2 CertType and SaveType "2" gives
                        // resultStatus=0&…&signatureAlgorithm=SHA1withRSA&signatureValue=<Sign>.
                        // randomNumber carries the request text still held in strResult.
                        strResult = String.format("resultStatus=%s&result=%s&bizSN=%s&randomNumber=%s&idNumber=%s&Cert=%s&signatureAlgorithm=%s&signatureValue=%s",
                                resState, LOGIN_RESULT_OK_DESC, strServiecNo, strResult, strUniCode, strCert, signAlg, strSign);
                    }

                    //设置返回结果
                    Result.setPayResult(strResult);

                    ShowResultDlg(operateState);
                }

                // Only cancel code 1, or a cancel with no reply data, stores a result and closes the
                // screen. Any other code leaves the previous result stored and keeps this screen open.
                if (resultCode == RESULT_CANCELED) {
                    Bundle b = data == null ? null : data.getExtras();
                    resState = b == null ? 1 : b.getInt("Code");

                    if (resState == 1) {
                        strResult = String.format("resultStatus=%s&result=%s", "" + resState, "操作取消");
                        //设置返回结果
                        Result.setPayResult(strResult);

                        ShowCancelDlg(operateState);
                    }
                }

                break;
            // Handled in the same order as the login case, but the reply also supplies CertSN.
            case LOGIN_SIGN_SUCCESS:
                if (resultCode == RESULT_OK) {
                    bLock = true;
                    Bundle b = data.getExtras();
                    strSign = b.getString("Sign");
                    strCert = b.getString("Cert");
                    strCertSN = b.getString("CertSN");
                    resState = b.getInt("Code");
                    strUniCode = b.getString("UniqueID");
                    strCertType = b.getString("CertType");
                    if (b.getString("SaveType") != null) {
                        strSaveType = b.getString("SaveType");
                    }
                    strContainerID = b.getString("ContainerID");
                    Date cTime = new Date();
                    SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");
                    formatter.format(cTime);
                    if (resState == 3) {
                        strResult = String.format("resultStatus=%s&result=%s", "1", SIGN_RESULT_NO_CERT_DESC);
                    } else if (resState == LOGIN_SIGN_SUCCESS) {
                        strResult = String.format("resultStatus=%s&result=%s", "" + resState, SUBMIT_MAN_CHECK_DESC);
                    } else {
                        String signAlg;
                        if ("个人移动证书_ALDEREL_SM2".equals(strCertType) || "单位移动证书_ALDEREL_SM2".equals(strCertType)) {
                            signAlg = "SM3withSM2";
                        } else {
                            signAlg = "SHA256withRSA";
                            if ("2".equals(strSaveType)) {
                                signAlg = "SHA1withRSA";
                            }
                        }
                        // The signing string has no randomNumber and uses the lowercase key cert,
                        // unlike Cert in the login string.
                        strResult = String.format("resultStatus=%s&result=%s&bizSN=%s&idNumber=%s&cert=%s&signatureAlgorithm=%s&signatureValue=%s",
                                resState, SIGN_RESULT_OK_DESC, strServiecNo, strUniCode, strCert, signAlg, strSign);
                    }
                    //设置返回结果
                    Result.setPayResult(strResult);
                    ShowResultDlg(operateState);
                }
                // Cancel handling matches the login case: missing reply data counts as Code 1, and
                // only Code 1 stores a cancel result and closes the screen.
                if (resultCode == RESULT_CANCELED) {
                    Bundle b = data == null ? null : data.getExtras();
                    resState = b == null ? 1 : b.getInt("Code");
                    if (resState == 1) {
                        strResult = String.format("resultStatus=%s&result=%s", "" + resState, "操作取消");
                        //设置返回结果
                        Result.setPayResult(strResult);
                        ShowCancelDlg(operateState);
                    }
                }
                break;
            case LOG_TYPE_SCAN:
                if (resultCode == RESULT_OK) {
                    bLock = true;
                    Bundle b = data.getExtras();

                    // Scan replies are read only for Code. The result strings echo the business
                    // number and carry no signature or certificate.
                    resState = b.getInt("Code");
                    /**
                     *
                     * resState ： 3 为没有证书的情况
                     * 		       2 为证书已提交人工审核
                     */
                    if ("login".equals(strScanType)) {
                        //扫码登陆
                        if (resState == 3) {
                            // As in the other cases, the no-certificate Code 3 is reported as
                            // resultStatus 1.
                            strResult = String.format("resultStatus=%s&result=%s", "1", SCAN_LOGIN_RESULT_NO_CERT_DESC);
                        } else if (resState == LOGIN_SIGN_SUCCESS) {
                            strResult = String.format("resultStatus=%s&result=%s", "" + resState, SUBMIT_MAN_CHECK_DESC);
                        } else {
                            strResult = String.format("resultStatus=%s&result=%s&bizSN=%s",
                                    resState, SCAN_LOGIN_RESULT_OK_DESC, strServiecNo);
                        }
                    } else {
                        //扫码签名
                        if (resState == 3) {
                            strResult = String.format("resultStatus=%s&result=%s", "1", SCAN_SIGN_RESULT_NO_CERT_DESC);
                        } else if (resState == LOGIN_SIGN_SUCCESS) {
                            strResult = String.format("resultStatus=%s&result=%s", "" + resState, SUBMIT_MAN_CHECK_DESC);
                        } else {
                            strResult = String.format("resultStatus=%s&result=%s&bizSN=%s",
                                    resState, SCAN_SIGN_RESULT_OK_DESC, strServiecNo);
                        }
                    }

                    //设置返回结果

                    Result.setPayResult(strResult);
                    ShowResultDlg(operateState);
                }

                // Same cancel rule as above. With operateState 3, ShowCancelDlg wires its button
                // to a login request, not a new scan.
                if (resultCode == RESULT_CANCELED) {
                    Bundle b = data == null ? null : data.getExtras();
                    resState = b == null ? 1 : b.getInt("Code");

                    if (resState == 1) {
                        strResult = String.format("resultStatus=%s&result=%s", "" + resState, "操作取消");

                        //设置返回结果
                        Result.setPayResult(strResult);

                        ShowCancelDlg(operateState);
                    }
                }
                break;
            default:
                break;

        }
    }

    /**
     * 获取证书中个人ID号
     */
    private String getPersonID(String strCert) {
        // Decodes the base64 certificate, parses it with the engine, and reads an extension value
        // by the first identifier. If that yields null or empty, it falls back to the second
        // identifier.
        javasafeengine jse = new javasafeengine();

        // 解码base64证书
        byte[] bCert = Base64.decode(strCert);
        Certificate oCert = jse.getCertFromBuffer(bCert);
        X509Certificate oX509Cert = (X509Certificate) oCert;
        String sCertUnicode = jse.getCertExtInfo("1.2.156.10260.4.1.1", oX509Cert);
        if ("".equals(sCertUnicode) || sCertUnicode == null) {
            sCertUnicode = jse.getCertExtInfo("1.2.156.1.8888.148", oX509Cert);
        }
        String strRet = sCertUnicode;
        // indexOf finds SF anywhere, but the cut always removes the first two characters. For
        // example, "SF1234" gives "1234" and "12SF34" gives "SF34". A null from the fallback
        // lookup makes indexOf throw NullPointerException.
        if (sCertUnicode.indexOf("SF") != -1) {  // 含SF时去掉前两位
            strRet = sCertUnicode.substring(2);
        }
        return strRet;
    }

}
