package com.talridex.device;

/**
 * Hands the results of the camera back to the engine.
 */
public final class CameraController {
    private static CameraController instance;

    /**
     * Get the only instance of the CameraController
     *
     * @return The CameraController
     */
    public static synchronized CameraController getInstance() {
        if (instance == null) {
            instance = new CameraController();
        }
        return instance;
    }

    /**
     * This method is exported by JNI interface in native code. <br>
     * Tells the engine that a video capture has ended.
     *
     * @param cbHandle  The engine's callback for the capture.
     * @param videoPath The path of the recorded video file.
     */
    public native void cameraCaptureCallback(int cbHandle, String videoPath);
}
