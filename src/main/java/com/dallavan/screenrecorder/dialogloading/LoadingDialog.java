package com.dallavan.screenrecorder.dialogloading;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * Builds the spinner dialog shown while a list loads. The caller shows and dismisses it.
 */
public class LoadingDialog {
    public static ProgressDialog create(Context context, String message) {
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setMessage(message);
        dialog.setCancelable(false);
        return dialog;
    }
}
