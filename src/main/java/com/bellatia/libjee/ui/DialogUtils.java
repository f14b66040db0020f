package com.bellatia.libjee.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * The app's dialogs.
 */
public class DialogUtils {

    private static ProgressDialog progressDialog;

    /** Shows one progress dialog at a time; a new one replaces the one showing. */
    public static void showProgressDialog(Context context, String title, String message, boolean indeterminate,
                                          boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        dismissProgressDialog();
        progressDialog = ProgressDialog.show(context, title, message, indeterminate, cancelable, cancelListener);
    }

    public static void dismissProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }
}
