package com.google.zxing.activity;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

/**
 * 扫描二维码: returns the decrypted transfer data as extra "capture_result".
 */
public class CaptureActivity extends Activity {

	CaptureHandler captureHandler;
	boolean isFlashOn = false;
	/** Path of the picture chosen to decode. */
	String selectedImage;
	Handler messageHandler;
	Result lastResult;
	Context context;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		messageHandler = new ResultHandler(this, this);
	}

	/**
	 * 解析图片中的二维码; null when the picture cannot be read or holds no code.
	 */
	static Result decodeImage(String path) {
		Bitmap bitmap = BitmapFactory.decodeFile(path);
		if (bitmap == null) {
			return null;
		}
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		int[] pixels = new int[width * height];
		bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
		try {
			return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
					new RGBLuminanceSource(width, height, pixels))));
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * 扫描线程的句柄: restarts the camera preview after a result was dismissed.
	 */
	static class CaptureHandler extends Handler {
		void restartPreview() {
		}
	}
}
