/*
 * Save-button listener for SaveQRCodeActivity. It compresses the generated QR bitmap to PNG,
 * writes it through SaveQRCodeActivity.saveFile as the account number plus ".png" in the
 * demoapp/QRCode folder on external storage, and shows the saved path in savePlace.
 */
package com.google.zxing.activity;

import android.graphics.Bitmap;
import android.os.Environment;
import android.view.View;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;

/**
 * 将二维码图片保存到SD卡
 */
final class SaveImageClickListener implements View.OnClickListener {
	
	final SaveQRCodeActivity activity;
    SaveImageClickListener(SaveQRCodeActivity activity) {
    	this.activity = activity;
    }

	@Override
	public final void onClick(View view) {
		// Toasts "QR code not generated yet" when onCreate could not build the bitmap, and "please
		// insert SD card" when storage is not mounted.
		if(activity.qrBitmap == null) {
			Toast.makeText(activity, "二维码尚未生成", 2000).show();
		} else if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			String photoNameStr = activity.accountNo + ".png";
			ByteArrayOutputStream bos = new ByteArrayOutputStream();

			activity.qrBitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);

			byte[] bfile = bos.toByteArray();
			String savePath = Environment.getExternalStorageDirectory() + "/demoapp/QRCode/";
			if (SaveQRCodeActivity.saveFile(bfile, savePath, photoNameStr)) {
				activity.savePlace.setText("二维码已保存到" + savePath + photoNameStr);
			} else {
				Toast.makeText(activity, "二维码保存失败", Toast.LENGTH_SHORT).show();
			}
		} else {
			Toast.makeText(activity, "请插入SD卡", 2000).show();
		}
	}
}
