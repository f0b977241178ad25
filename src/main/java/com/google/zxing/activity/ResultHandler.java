/*
 * Shows the outcome messages that DecodeResultRunnable posts: code 300 displays a short "image
 * decode failed" toast, and code 400 opens an "invalid QR code" alert with an OK button. Other
 * codes only reach the base Handler.
 */
package com.google.zxing.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import java.lang.ref.WeakReference;

/**
 * Handler scan result
 * 
 */
final class ResultHandler extends Handler {
	final CaptureActivity activity;
	
	/**
	 * The toast takes its context from this weak reference, while the alert uses activity.context.
	 */
	private WeakReference activityRef;

	public ResultHandler(CaptureActivity activity,Activity activity2) {
		this.activity = activity;
		activityRef = new WeakReference(activity2);
	}

	public final void handleMessage(Message msg) {
		switch (msg.what) {
		case 300:
			Toast.makeText((Context) activityRef.get(), "解析图片失败", Toast.LENGTH_SHORT).show();
			break;
		case 400:
			new AlertDialog.Builder(activity.context)
					.setTitle("提示信息")
					.setMessage("无效的二维码信息!!!")
					.setPositiveButton("确定", new DismissDialogListener(this))
					.show();
			break;
		}
		super.handleMessage(msg);
	}
}
