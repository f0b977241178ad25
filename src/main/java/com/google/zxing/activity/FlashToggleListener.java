/*
 * Toggles the camera flash from a button click. It first scans the system feature list for
 * camera-flash support and shows a "no flash detected" toast when none is found. Otherwise it
 * switches the light through the CameraManager singleton and records the new state in
 * activity.isFlashOn, which is what the next click reads to decide on or off.
 */
package com.google.zxing.activity;

import android.content.pm.FeatureInfo;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.Toast;

import com.google.zxing.camera.CameraManager;

/**
 * 开关闪光灯
 * 
 */
final class FlashToggleListener implements View.OnClickListener {
	final CaptureActivity activity;

	FlashToggleListener(CaptureActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(View v) {
		boolean hasFlash = false;
		FeatureInfo[] fea = activity.getPackageManager()
				.getSystemAvailableFeatures();
		for (FeatureInfo f : fea) {
			if (PackageManager.FEATURE_CAMERA_FLASH.equals(f.name))
				hasFlash = true;
		}
		if (hasFlash) {
			if (!activity.isFlashOn) {
				CameraManager.get().flashOn();
				activity.isFlashOn = true;
			} else {
				CameraManager.get().flashOff();
				activity.isFlashOn = false;
			}
		} else {
			Toast.makeText(activity, "未检测到闪光灯", 3000).show();
		}
	}
}
