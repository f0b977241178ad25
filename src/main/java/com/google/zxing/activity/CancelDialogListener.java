/*
 * Handles a button click on a scan-screen dialog: it restarts the camera preview through the
 * activity's capture handler, if one exists, and then closes the dialog.
 */
package com.google.zxing.activity;

import android.content.DialogInterface;

/**
 * 取消对话框监听函数
 * 
 * 
 */
final class CancelDialogListener implements DialogInterface.OnClickListener {
	final CaptureActivity activity;
	CancelDialogListener(CaptureActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		if (activity.captureHandler != null) {
			activity.captureHandler.restartPreview();
		}
		dialog.dismiss();
	}
}
