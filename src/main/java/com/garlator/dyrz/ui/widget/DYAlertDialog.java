/*
 * Thin wrapper over AlertDialog.Builder with chainable setters. The dialog cannot be cancelled by
 * back or an outside touch. Each button's View.OnClickListener is adapted by click() so the dialog
 * closes first.
 */
package com.garlator.dyrz.ui.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

/** A two-button question; each button closes the dialog, then runs its listener. */
public class DYAlertDialog {
    private final AlertDialog.Builder builder;

    public DYAlertDialog(Context context) {
        builder = new AlertDialog.Builder(context).setCancelable(false);
    }

    /**
     * Returns this only so a chain can start here; it builds nothing.
     */
    public DYAlertDialog builder() {
        return this;
    }

    public DYAlertDialog setTitle(String title) {
        builder.setTitle(title);
        return this;
    }

    public DYAlertDialog setMessage(String message) {
        builder.setMessage(message);
        return this;
    }

    public DYAlertDialog setNegativeButton(String text, final View.OnClickListener listener) {
        builder.setNegativeButton(text, click(listener));
        return this;
    }

    public DYAlertDialog setPositiveButton(String text, final View.OnClickListener listener) {
        builder.setPositiveButton(text, click(listener));
        return this;
    }

    public void show() {
        builder.show();
    }

    private static DialogInterface.OnClickListener click(final View.OnClickListener listener) {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // The listener gets null as its view and must not be null itself.
                listener.onClick(null);
            }
        };
    }
}
