package com.google.zxing.b;

import android.hardware.Camera;

/**
 * The scanner's camera manager (one per process): c() gives it, a() turns the flash on, b() off.
 */
public final class c {

	private static final c manager = new c();

	/** The camera the scanner has opened, or null. */
	public Camera camera;

	public static c c() {
		return manager;
	}

	public void a() {
		setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
	}

	public void b() {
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
