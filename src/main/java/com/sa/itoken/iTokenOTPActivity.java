package com.sa.itoken;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;
import android.widget.ImageView;

/**
 * Token screen started by iTokenOTPIntrf.showTokenValueUI(): shows the current OTP with its
 * remaining-time image (getValueUsingBase64), redrawn every second, and sends each new value to
 * the app as the "com.sa.itoken.otp" broadcast (extras OTPValue, ServiceName).
 */
public class iTokenOTPActivity extends Activity {
	// the token set up last (iTokenOTPIntrf.initialize) and its service id
	static iTokenOTPIntrf token;
	static String serviceName;

	ImageView tokenImage;
	String shownValue;
	final Handler refreshHandler = new Handler();
	final Runnable refreshTask = new Runnable() {
		public void run() {
			showToken();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(serviceName);
		tokenImage = new ImageView(this);
		setContentView(tokenImage);
	}

	@Override
	protected void onResume() {
		super.onResume();
		showToken();
	}

	@Override
	protected void onPause() {
		refreshHandler.removeCallbacks(refreshTask);
		super.onPause();
	}

	/**
	 * Draws the token image: the time image then six digits in seven columns, a fifth as high as
	 * the screen is wide.
	 */
	void showToken() {
		int width = getResources().getDisplayMetrics().widthPixels;
		String value = token.getNativeOTPValue();
		String image = token.getValueUsingBase64(width, width / 5);
		if (image != null) {
			byte[] png = Base64.decode(image, Base64.DEFAULT);
			Bitmap bitmap = BitmapFactory.decodeByteArray(png, 0, png.length);
			tokenImage.setImageBitmap(bitmap);
		}
		if (value != null && !value.equals(shownValue)) {
			shownValue = value;
			Intent intent = new Intent("com.sa.itoken.otp");
			intent.setPackage(getPackageName());
			intent.putExtra("OTPValue", value);
			intent.putExtra("ServiceName", serviceName);
			sendBroadcast(intent);
		}
		refreshHandler.postDelayed(refreshTask, 1000);
	}
}
