/*
 * OK-button listener for the invalid-QR-code alert built by ResultHandler; it only dismisses the
 * dialog and changes no scanning state.
 */
package com.google.zxing.activity;

import android.content.DialogInterface;

/**
 * 关闭对话框
 *
 */
final class DismissDialogListener implements DialogInterface.OnClickListener {
    final ResultHandler resultHandler;
    
    DismissDialogListener(ResultHandler resultHandler) {
        this.resultHandler = resultHandler;
    }
    public final void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
