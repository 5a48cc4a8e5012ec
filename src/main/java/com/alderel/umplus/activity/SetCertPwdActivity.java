/*
 * Collects a certificate password, checks it, and hands it back to the calling activity as a
 * result. onCreate reads the integer "type" extra, which decides whether a second confirmation
 * field is shown and which title appears. The OK image then runs checkCertPwd, which checks the
 * length and, for the confirm types, that both entries are equal. For type 35 a confirmation
 * dialog must be accepted before the result is returned, and every other type returns at once.
 * Both success paths set RESULT_OK with "type" and "pwd", while the back key and the header back
 * button return RESULT_CANCELED with "type" only.
 */
package com.alderel.umplus.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannedString;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.alderel.umplus.dao.MResource;

public class SetCertPwdActivity extends Activity {
    /**
     * Raw "type" extra; it stays empty if the intent lacks the key, and every later use parses it
     * as an int.
     */
    private String strType = "";
    /**
     * Trimmed password from the first field, set by checkCertPwd and read later by the dialog's
     * confirm handler, so it must be assigned before showDeleteCert runs.
     */
    private String prikeyPassword = "";

    private EditText mNewPasswordView;
    private EditText mNewPassword2View;

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // The custom title feature has to be requested before setContentView, and the title layout
        // is applied only after the content view exists.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(MResource.getIdByName(this,"layout","set_prikey_pwd"));

        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, MResource.getIdByName(this,"layout","alderel_pwd_title"));
        TextView headTitle = (TextView) findViewById(MResource.getIdByName(this,"id","header_text"));
        headTitle.setText("输入证书密码");

        ImageButton cancelScanButton = (ImageButton) this.findViewById(MResource.getIdByName(this,"id","btn_goback"));
        cancelScanButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                cancelInputPwd();
            }
        });

        Intent intent = getIntent();
        // getExtras() is dereferenced directly, so the launching intent must carry extras; a
        // missing "type" key leaves strType empty, and the parseInt calls below then throw
        // NumberFormatException.
        if(intent.getExtras().getString("type")!=null){
            strType = intent.getExtras().getString("type");
        }

        mNewPasswordView = (EditText) findViewById(MResource.getIdByName(this,"id","et_prikey_password"));
        mNewPassword2View =(EditText) findViewById(MResource.getIdByName(this,"id","et_prikey_password2"));
        mNewPasswordView.setText("");
        mNewPassword2View.setText("");

        // Each hint is wrapped in a 15dp AbsoluteSizeSpan (true means device-independent pixels),
        // so the long hint text renders at that fixed size across its whole length.
        SpannableString ss = new SpannableString("请输入CA证书密码(6-16位数字或字母)");
        AbsoluteSizeSpan ass = new AbsoluteSizeSpan(15,true);
        ss.setSpan(ass, 0, ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        mNewPasswordView.setHint(new SpannedString(ss));
        ss = new SpannableString("再次输入CA证书密码(6-16位数字或字母)");
        ass = new AbsoluteSizeSpan(15,true);
        ss.setSpan(ass, 0, ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        mNewPassword2View.setHint(new SpannedString(ss));

        mNewPasswordView.requestFocus();
        mNewPasswordView.setFocusable(true);
        mNewPasswordView.setFocusableInTouchMode(true);

        // The confirmation field is hidden by default and shown only for types 4 and 46, which are
        // also the only types that checkCertPwd compares against it.
        mNewPassword2View.setVisibility(View.GONE);
        if(Integer.parseInt(strType)==4){
            mNewPassword2View.setVisibility(View.VISIBLE);
            headTitle.setText("设置证书密码");
        }else if(Integer.parseInt(strType)==46){
            mNewPassword2View.setVisibility(View.VISIBLE);
            headTitle.setText("重置证书密码");
        }

        ImageView okBtn = (ImageView)findViewById(MResource.getIdByName(this,"id","btn_set_password"));
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkCertPwd();
            }
        });
    }

    private void checkCertPwd(){
        // Only the first field is trimmed and length-checked, for example "  abc123  " trims to 6
        // characters and passes, while "abc12" fails the lower bound.
        prikeyPassword = mNewPasswordView.getText().toString().trim();

        if (TextUtils.isEmpty(prikeyPassword)) {
            Toast.makeText(this,"证书密码不能为空",Toast.LENGTH_SHORT).show();
            return;
        } else if (prikeyPassword.length()<6) {
            Toast.makeText(this,"证书密码不能小于6位",Toast.LENGTH_SHORT).show();
            return;
        } else if (prikeyPassword.length()>16) {
            Toast.makeText(this,"证书密码不能大于16位",Toast.LENGTH_SHORT).show();
            return;
        }

        // For types 4 and 46 the trimmed second entry must equal the first exactly, and a
        // difference in letter case counts as a mismatch.
        if(Integer.parseInt(strType)==4||
                Integer.parseInt(strType)==46){
            String prikeyPassword2 = mNewPassword2View.getText().toString().trim();
            if(!prikeyPassword.equals(prikeyPassword2)){
                Toast.makeText(this,"2次输入的证书密码不一致",Toast.LENGTH_SHORT).show();
                return;
            }
        }

        // Type 35 waits for the user to confirm in a dialog before returning, and the password is
        // already stored in prikeyPassword for that handler.
        if(Integer.parseInt(strType)==35){
            showDeleteCert();
        }else {
            Intent resultIntent = new Intent();
            Bundle bundle = new Bundle();
            bundle.putString("type", strType);
            bundle.putString("pwd", "" + prikeyPassword);
            resultIntent.putExtras(bundle);
            // Echoing "type" back with the password lets the caller's onActivityResult tell which
            // flow finished.
            setResult(RESULT_OK, resultIntent);
            finish();
        }
    }

    private void showDeleteCert(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("是否确定撤销证书？");
        builder.setIcon(MResource.getIdByName(this,"drawable","alert"));
        builder.setTitle("提示");

        // The negative button carries the confirm label and is the one that returns the result,
        // while the positive button only dismisses the dialog and leaves the activity open for
        // another attempt.
        builder.setNegativeButton("确定", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                try{
                    Intent resultIntent = new Intent();
                    Bundle bundle = new Bundle();
                    bundle.putString("type", strType);
                    bundle.putString("pwd","" + prikeyPassword);
                    resultIntent.putExtras(bundle);
                    setResult(RESULT_OK, resultIntent);
                    finish();
                }catch (Exception ex) {
                    Toast.makeText(SetCertPwdActivity.this, ex.getMessage(),Toast.LENGTH_SHORT).show();
                }
            }
        });

        builder.setPositiveButton("取消", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
               dialog.dismiss();
            }
        });
        builder.show();
    }

    @Override
    public boolean onKeyDown(int keyCode,KeyEvent event){
        // Only the ACTION_DOWN of the back key is handled, and returning true consumes it, so the
        // default back handling does not run and the cancel result is always set.
        if(keyCode==KeyEvent.KEYCODE_BACK&&event.getAction()==KeyEvent.ACTION_DOWN){
            cancelInputPwd();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * The header back button and the back key both come here; it returns RESULT_CANCELED with
     * "type" but no "pwd", so callers must not read a password on cancel.
     */
    private void cancelInputPwd(){
        Intent resultIntent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putString("type", strType);
        resultIntent.putExtras(bundle);
        setResult(RESULT_CANCELED, resultIntent);
        finish();
    }

}
