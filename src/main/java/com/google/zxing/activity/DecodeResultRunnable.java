/*
 * Decodes the image the user picked in CaptureActivity and routes the outcome. Failures and
 * non-transfer codes go as messages to activity.messageHandler, and an accepted code is returned
 * to the caller as the activity result. Every path dismisses the progress dialog passed in.
 */
package com.google.zxing.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Message;

import com.melvitix.util.TripleDesCipher;
import com.google.zxing.Result;

import java.util.StringTokenizer;

/**
 * 解析图片线程
 */
final class DecodeResultRunnable implements Runnable {
	final CaptureActivity activity;
	private final ProgressDialog progressDialog;

	DecodeResultRunnable(CaptureActivity activity, ProgressDialog progressDialog) {
		this.activity = activity;
		this.progressDialog = progressDialog;
	}

	public final void run() {
		// A null result means no code was found; code 300 makes ResultHandler show an "image
		// decode failed" toast.
		Result result = CaptureActivity.decodeImage(activity.selectedImage);
		if (result == null) {
			progressDialog.dismiss();
			Message msgResult = activity.messageHandler.obtainMessage();
			msgResult.what = 300;
			activity.messageHandler.sendMessage(msgResult);
		} else {
			// 解析图片失败
			if (result.getText() == null || result.getText().toString() == null) {
				progressDialog.dismiss();
				Message msgResult = activity.messageHandler.obtainMessage();
				msgResult.what = 300;
				activity.messageHandler.sendMessage(msgResult);

			}
			Intent resultIntent = new Intent();
			String resultStr = "";
			try {
				// If decryption throws, resultStr stays empty, gives zero tokens below, and so
				// lands in the invalid-code branch.
				resultStr = TripleDesCipher.decrypt(result.getText());
			} catch (Exception e) {
				e.printStackTrace();
			}
			resultIntent.putExtra("capture_result", resultStr);
			StringTokenizer stoken = new StringTokenizer(resultStr,":");
			boolean isTransferData = false;
			// Accepts only 4 to 6 colon-separated tokens with TRANSFER first: "TRANSFER:a:b:c"
			// passes and "TRANSFER:a:b" does not. StringTokenizer skips empty fields, so "a::b"
			// counts as two tokens.
			if(stoken.countTokens()>=4&&stoken.countTokens()<=6) {
				String type = stoken.nextToken();
				if("TRANSFER".equals(type)) {
					isTransferData = true;
				} else {
					isTransferData = false;
				}
			} else {
				isTransferData = false;
			}
			if(!isTransferData) {
				progressDialog.dismiss();
				// Keeps the raw result and sends code 400, which ResultHandler shows as an
				// invalid-QR-code alert.
				activity.lastResult = result;
				Message msgResult = activity.messageHandler.obtainMessage();
				msgResult.what = 400;
				activity.messageHandler.sendMessage(msgResult);
				return;
			}
			progressDialog.dismiss();
			activity.setResult(Activity.RESULT_OK, resultIntent);
			activity.finish();
		}
		progressDialog.dismiss();
	}
}
