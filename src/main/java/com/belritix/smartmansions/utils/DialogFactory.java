/*
 * Keeps the one shown ProgressDialog, and every call first dismisses it; with show false a call
 * only closes it.
 */
package com.belritix.smartmansions.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * Shows, and dismisses, one progress dialog at a time.
 */
public class DialogFactory {
    private ProgressDialog progressDialog;

    public void showProgressDialog(String message, boolean show, Context context,
                                   DialogInterface.OnCancelListener cancelListener) {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        if (show) {
            // Indeterminate and cancelable; cancelListener is called when the user cancels it.
            progressDialog = ProgressDialog.show(context, null, message, true, true, cancelListener);
        }
    }
}
