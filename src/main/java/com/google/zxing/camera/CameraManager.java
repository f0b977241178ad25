package com.google.zxing.camera;

import android.hardware.Camera;

/**
 * The scanner's camera manager (one per process): get() gives it, flashOn() and flashOff() switch the torch.
 */
public final class CameraManager {

	private static final CameraManager manager = new CameraManager();

	/** The camera the scanner has opened, or null. */
	public Camera camera;

	public static CameraManager get() {
		return manager;
	}

	public void flashOn() {
		setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
	}

	public void flashOff() {
		setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
	}

	private void setFlashMode(String mode) {
		if (camera != null) {
			Camera.Parameters parameters = camera.getParameters();
			parameters.setFlashMode(mode);
			camera.setParameters(parameters);
		}
	}
}
