/*
 * Handles the self-background dialog that code 20150324 shows. Position 0 takes a photo into an
 * app folder on external storage, 1 picks from the gallery, and 2 clears the saved background and
 * tells the page. Every choice dismisses the dialog.
 */
package com.melvitix.mobilebank;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Message;
import android.provider.MediaStore;

import java.io.File;

final class SelfBgPickerClickListener implements DialogInterface.OnClickListener {

	 SelfBgPickerClickListener(MainActivityHandler mainActivityHandler) {
		this.handler = mainActivityHandler;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		if (which == 0) {
			// Without a mounted SD card, a -1 result and a message go to code 20150114 instead.
			if (this.handler.activity.deviceInfo.isSdCardMounted()) {
				Intent photo = new Intent(
						android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
				// Creates the folder under external storage, named by the package, first so the
				// camera can write selfbg.png into it; the result returns with request code
				// 2015032501.
				File file = new File(Environment.getExternalStorageDirectory() + "/"
						+ this.handler.activity.getPackageName() + "/selfbg/");
				file.mkdirs();
				photo.putExtra(
						android.provider.MediaStore.EXTRA_OUTPUT,
						Uri.fromFile(new File(file,
								"selfbg.png")));
				photo.putExtra("return-data", true);
				this.handler.activity.startActivityForResult(photo, 2015032501);
			} else {
				Message message = new Message();
				message.what = 20150114;
				message.arg1 = -1;
				message.obj = "使用该功能需要SD卡";
				this.handler.activity.mainHandler.sendMessage(message);
			}
		}
		if (which == 1) {
			Intent pickIntent = new Intent(Intent.ACTION_PICK,
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		    // The gallery result returns with request code 2015032502.
		    this.handler.activity.startActivityForResult(pickIntent, 2015032502);  
		}
		if (which == 2) {
			// Clears the store, resets both page variables and answers 'delete' with an empty
			// value.
			this.handler.activity.selfBgStore.clear();
			this.handler.activity.webView
					.loadUrl("javascript:csii__selfBackgroundImage='';csii__hasSelfBackgroundImage='false';");
			this.handler.activity.webView.loadUrl("javascript:csii__callback["
					+ this.handler.activity.callbackIndex + "]('delete','')");
		}
		dialog.dismiss();
	}

	
	private final MainActivityHandler handler;
}
