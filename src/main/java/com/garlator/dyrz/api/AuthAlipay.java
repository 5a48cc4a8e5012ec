/*
 * Runs the Alipay check. A dialog asks for name and ID number, then AuthRequest.postCheck sends
 * them to auth_alipay with auth type 4, and the answer ends the check there. askNameAndId is
 * shared with the e-citizen check.
 */
package com.garlator.dyrz.api;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;

import com.garlator.dyrz.config.Config;
import com.garlator.dyrz.ui.AuthFormActivity;
import com.garlator.dyrz.utils.MResource;

/** Alipay check (grid id 8, and the face check's fallback). */
public class AuthAlipay {
    /**
     * The auth type that goes with every result of this check.
     */
    private static final int AUTH_TYPE = 4;

    public interface NameIdListener {
        void onNameId(String name, String idNo);
    }

    /** Asks for name and ID number in a dialog first. */
    public void authAlipay(final Activity activity) {
        askNameAndId(activity, new NameIdListener() {
            @Override
            public void onNameId(String name, String idNo) {
                // Calls the three-argument overload, not itself, so the dialog is shown only once.
                authAlipay(activity, name, idNo);
            }
        });
    }

    public void authAlipay(Activity activity, String name, String idNo) {
        // postCheck appends the transaction id and client type to this form string.
        AuthRequest.postCheck(activity, Config.auth_alipay, "name=" + name + "&id_card=" + idNo, AUTH_TYPE);
    }

    /** A dialog (layout dyrz_id_dlg) for name and ID number; an empty field gets a toast. */
    static void askNameAndId(final Activity activity, final NameIdListener listener) {
        final View view = LayoutInflater.from(activity).inflate(MResource.getIdByName(activity, "layout", "dyrz_id_dlg"), null);
        new AlertDialog.Builder(activity)
                .setView(view)
                .setTitle(MResource.getIdByName(activity, "string", "app_name"))
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // read returns null after a toast on the first empty field; the button has
                        // already closed the dialog, so this attempt simply ends.
                        String[] values = AuthFormActivity.read(activity, view, new String[] {"et_name", "et_id_no"});
                        if (values != null) {
                            listener.onNameId(values[0], values[1]);
                        }
                    }
                })
                .setNegativeButton("取消", null)
                .create().show();
    }
}
