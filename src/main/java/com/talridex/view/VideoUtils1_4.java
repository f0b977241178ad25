package com.talridex.view;

import android.hardware.Camera;

import java.util.ArrayList;
import java.util.List;

/**
 * The video and camera settings of a PreviewView for API level 1 to 4, <br>
 * where a camera tells no supported sizes and a SurfaceView has no Z order.
 */
final class VideoUtils1_4 {

    /**
     * Initialise the PreviewView: nothing to set below API level 5.
     *
     * @param view The PreviewView.
     */
    static void initVideoView(PreviewView view) {
    }

    /**
     * Get the preview size the camera is set to.
     *
     * @param camera The opened camera.
     * @return The current preview size of the camera.
     */
    static Camera.Size getDefaultCameraDefaultPreviewSize(Camera camera) {
        return camera.getParameters().getPreviewSize();
    }

    /**
     * Get the picture sizes: only the one the camera is set to.
     *
     * @param camera The opened camera.
     * @return A list holding the current picture size of the camera.
     */
    static List<Camera.Size> getDefaultCameraSupportedPictureSize(Camera camera) {
        List<Camera.Size> sizes = new ArrayList<Camera.Size>();
        sizes.add(camera.getParameters().getPictureSize());
        return sizes;
    }
}
