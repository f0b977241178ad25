package com.talridex.view;

import android.hardware.Camera;

import java.util.List;

/**
 * The video and camera settings of a PreviewView from API level 5 on.
 */
final class VideoUtils5_ {

    /**
     * Initialise the PreviewView: its surface is laid over the surface of the WindowView.
     *
     * @param view The PreviewView.
     */
    static void initVideoView(PreviewView view) {
        view.setZOrderMediaOverlay(true);
    }

    /**
     * Get the supported preview size of the video size (PreviewView.videoWidth x videoHeight), <br>
     * else the preview size the camera is set to.
     *
     * @param camera The opened camera.
     * @return The preview size to use.
     */
    static Camera.Size getDefaultCameraDefaultPreviewSize(Camera camera) {
        Camera.Parameters parameters = camera.getParameters();
        List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
        if (sizes != null) {
            for (Camera.Size size : sizes) {
                if (size.width == PreviewView.videoWidth && size.height == PreviewView.videoHeight) {
                    return size;
                }
            }
        }
        return parameters.getPreviewSize();
    }

    /**
     * Get the picture sizes the camera supports.
     *
     * @param camera The opened camera.
     * @return The supported picture sizes.
     */
    static List<Camera.Size> getDefaultCameraSupportedPictureSize(Camera camera) {
        return camera.getParameters().getSupportedPictureSizes();
    }
}
