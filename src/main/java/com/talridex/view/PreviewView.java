package com.talridex.view;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.talridex.activity.LaunchActivity;
import com.talridex.base.BaseConstant;
import com.talridex.device.CameraController;
import com.talridex.device.DeviceInfo;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * A SurfaceView. <br>
 * Implements the SurfaceHolder.Callback and Runnable class. <br>
 * Using for display the preview of video and camera.
 */
public final class PreviewView extends SurfaceView implements SurfaceHolder.Callback, BaseConstant, Runnable {
    /** The format of output media file */
    public static int VideoOutPutFormat = MediaRecorder.OutputFormat.MPEG_4;
    public static final String MP4_SUFFIX = "mp4";
    public static final String THREEGP_SUFFIX = "3gp";
    /** The quality of media file */
    public static int quality = 0;

    /** The height of little picture */
    public static int pictureHeight = 0;

    /** The width of little picture */
    public static int pictureWidth = 0;

    /** The height of video */
    public static int videoHeight;

    /** The width of video */
    public static int videoWidth;

    private static Camera.Size defaultSupportSize = null;
    private static Camera.Size pictureSize = null;

    private Camera camera;
    private MediaRecorder recorder;
    private String videoFilePath;
    private int cameraCaptureCallback;

    boolean videoCaptureInProgress;

    /**
     * Constructor the class and <br>
     * Initialise
     *
     * @param context Interface to global information about an application environment.
     */
    public PreviewView (Context context) {
        super(context);
        int apilevel = DeviceInfo.getApiLevel();
        if (apilevel <= 4) {
            VideoUtils1_4.initVideoView(this);
        } else {
            VideoUtils5_.initVideoView(this);
        }
        SurfaceHolder holder = getHolder();
        holder.addCallback(this);
        holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        holder.setFixedSize(100, 100);
        videoCaptureInProgress = false;
        quality = 0;
        videoHeight = 480;
        videoWidth = 640;
    }

    private void releaseCamera() {
        this.camera.stopPreview();
        this.camera.release();
        this.camera = null;
    }

    private void releaseMediaRecorder() {
        recorder.release();
        recorder = null;
    }

    /**
     * The camera capture the picture
     *
     * @param callbackPic The picture callback
     */
    public void capture(Camera.PictureCallback callbackPic) {
        if (camera != null) {
            camera.takePicture(null, null, callbackPic);
        }
    }

    /**
     * Get the camera
     *
     * @return Return a camera object
     */
    public Camera getCamera() {
        return this.camera;
    }

    public void run() {
        if (cameraCaptureCallback != 0) {
            CameraController.getInstance().cameraCaptureCallback(cameraCaptureCallback, videoFilePath);
        }
    }

    /**
     * This method is used to start recording video .<br>
     * Releases the camera, forces an mp4 suffix unless the file is mp4 or 3gp <br>
     * and starts the MediaRecorder on the preview surface.
     *
     * @param cameraCaptureCallback Callback function for the video capture.
     * @param videoFilePath The path of the output video file.
     * @param duration The maximum duration of the video in seconds.
     *
     * @return 0 if recording started, -1 otherwise.
     */
    public int startVideoCapture(int cameraCaptureCallback, String videoFilePath, int duration) {
        if (camera != null) {
            releaseCamera();
        }
        int dotPos = videoFilePath.lastIndexOf('.');
        if (dotPos <= videoFilePath.lastIndexOf('/')) {
            // No suffix in the file name: the mp4 one goes after a new dot
            dotPos = videoFilePath.length();
            videoFilePath += ".";
        }
        String fileSuffix = videoFilePath.substring(dotPos+1);

        if (!fileSuffix.endsWith(MP4_SUFFIX)&&!fileSuffix.endsWith(THREEGP_SUFFIX)){
            videoFilePath = videoFilePath.substring(0, dotPos + 1) + MP4_SUFFIX;
        }
        this.cameraCaptureCallback = cameraCaptureCallback;
        this.videoFilePath = videoFilePath;
        File videoFile = new File(videoFilePath);
        videoFile.getParentFile().mkdirs();
        recorder = new MediaRecorder();
        try {
            recorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(VideoOutPutFormat);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            recorder.setPreviewDisplay(this.getHolder().getSurface());
            recorder.setVideoSize(videoWidth, videoHeight);
            recorder.setVideoFrameRate(15);
            recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H263);
            recorder.setMaxDuration(duration * 1000);
            recorder.setOutputFile(videoFilePath);
            MediaRecorder.OnInfoListener onInfoListener = new MediaRecorder.OnInfoListener() {
                public void onInfo(MediaRecorder mr, int what, int extra) {
                    if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
                        stopVideoCapture();
                    }
                }
            };
            recorder.setOnInfoListener(onInfoListener);
            recorder.prepare();
            recorder.start();
            videoCaptureInProgress = true;
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
        return 0;
    }

    /**
     * This method is used to stop recording video.
     */
    public void stopVideoCapture() {
        if (videoCaptureInProgress) {
            recorder.stop();
            videoCaptureInProgress = false;
            new Thread(this).start();
        }
    }

    /**
     * Get called after  any structural changes (format or size changes)after the surface be created.<br>
     * Take out the current activity through the activity manager.<br>
     * Get a ViewGroup and then takes out the window view from the layout.<br>
     * Remove the window view and the surface added. <br>
     * Add new window view and return the surface view.<br>
     * Get the parameters of the camera. <br>
     * Determines the size of the image according to the parameter <i>PreviewView.quality</i><br>
     * Set the format of picture and video for camera. <br>
     * Start preview it.
     *
     * @param holder The current Surface Holder.
     * @param format The new PixelFormat of the surface.
     * @param width The new width of the surface.
     * @param height The new height of the surface.
     */
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        LaunchActivity instance = LaunchActivity.getInstance();
        ViewGroup viewContainer = instance.getViewContainer();
        View windowView = instance.getView("WindowView");
        viewContainer.removeView(windowView);
        viewContainer.addView(windowView);

        if (camera == null) {
            return;
        }
        Camera.Parameters parameters = camera.getParameters();

        if (defaultSupportSize == null) {
            int apilevel = DeviceInfo.getApiLevel();
            if (apilevel < 5) {
                defaultSupportSize= VideoUtils1_4.getDefaultCameraDefaultPreviewSize(camera);
            } else {
                defaultSupportSize = VideoUtils5_.getDefaultCameraDefaultPreviewSize(camera);
            }
        }

        List<Camera.Size> supportSize;
        int apilevel = DeviceInfo.getApiLevel();
        if(apilevel < 5){
            supportSize = VideoUtils1_4.getDefaultCameraSupportedPictureSize(camera);
        }else {
            supportSize = VideoUtils5_.getDefaultCameraSupportedPictureSize(camera);
        }
        switch (quality) {
            case 0:
                pictureSize = supportSize.get(0);
                break;
            case 1:
                pictureSize = supportSize.get(supportSize.size() / 2);
                break;
            case 2:
                pictureSize = supportSize.get(supportSize.size() - 1);
                break;
        }
        parameters.setPictureSize(pictureSize.width, pictureSize.height);
        parameters.setPictureFormat(ImageFormat.JPEG);

        parameters.setPreviewSize(defaultSupportSize.width, defaultSupportSize.height);
        parameters.setPictureSize(pictureSize.width, pictureSize.height);

        parameters.set("orientation", "portrait");
        camera.setParameters(parameters);
        camera.startPreview();
    }

    /**
     * Set the preview display and start the camera.
     * @param holder The surfaceholder of the video view.
     */
    public void surfaceCreated(SurfaceHolder holder) {
        camera = Camera.open();
        try {
            camera.setPreviewDisplay(holder);
        } catch (IOException exception) {
            camera.release();
            camera = null;
            exception.printStackTrace();
        }
    }

    /**
     * Stop the camera when the surfaceholder destroy.
     * @param holder The surfaceholder of the video view.
     */
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (camera != null) {
            releaseCamera();
        } else if (recorder != null) {
            releaseMediaRecorder();
        }
    }

}
