/*
 * Scans QR codes from live camera preview frames or from a gallery picture, and hands a decrypted
 * transfer string back to the calling activity. onResume opens the camera into the shared
 * CameraManager, and once the preview surface exists initCamera starts the preview and a
 * CaptureHandler. The handler requests one frame at a time, decodes it on a new thread and posts
 * the result to the main thread: no result requests the next frame, and a found code goes to
 * handleDecode. onPause drops the handler and releases the camera, so late decode results are
 * ignored.
 */
package com.google.zxing.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.melvitix.mobilebank.R;
import com.melvitix.util.TripleDesCipher;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.LuminanceSource;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.camera.CameraManager;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.IOException;
import java.util.StringTokenizer;

/**
 * 扫描二维码: returns the decrypted transfer data as extra "capture_result".
 * The camera's preview frames are scanned one at a time; a picture from the gallery can be decoded instead.
 */
public class CaptureActivity extends Activity implements SurfaceHolder.Callback {

	/**
	 * Request code for the gallery pick; onActivityResult acts only on this code.
	 */
	private static final int PICK_PICTURE = 1;

	/**
	 * Current scan handler, null while paused or when no camera could be opened; CaptureHandler
	 * compares itself with this field to drop results from an older handler.
	 */
	CaptureHandler captureHandler;
	boolean isFlashOn = false;
	/** Path of the picture chosen to decode. */
	String selectedImage;
	Handler messageHandler;
	Result lastResult;
	Context context;
	/**
	 * True between surfaceCreated and surfaceDestroyed, so onResume can start the camera at once
	 * when the surface outlived a pause.
	 */
	private boolean hasSurface = false;
	private MediaPlayer mediaPlayer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.capture);
		context = this;
		messageHandler = new ResultHandler(this, this);
		findViewById(R.id.capture_back).setOnClickListener(new CloseClickListener(this));
		findViewById(R.id.capture_flash).setOnClickListener(new FlashToggleListener(this));
		findViewById(R.id.capture_picture).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// 从相册选择二维码图片
				Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
				startActivityForResult(intent, PICK_PICTURE);
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		try {
			// Opening throws when the camera is busy or absent; the camera then stays null,
			// initCamera does nothing, and only picture decoding works.
			CameraManager.get().camera = Camera.open();
		} catch (RuntimeException e) {
			// 摄像头不可用: a picture can still be decoded
			e.printStackTrace();
		}
		SurfaceHolder holder = ((SurfaceView) findViewById(R.id.preview_view)).getHolder();
		// While the surface is not ready, initCamera runs later from surfaceCreated.
		if (hasSurface) {
			initCamera(holder);
		} else {
			holder.addCallback(this);
		}
		// 扫描成功的提示音
		mediaPlayer = MediaPlayer.create(this, Settings.System.DEFAULT_NOTIFICATION_URI);
		if (mediaPlayer != null) {
			mediaPlayer.setOnCompletionListener(new RestartOnCompletionListener(this));
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Clearing the handler before releasing the camera makes any decode still running on a
		// worker thread discard its result.
		captureHandler = null;
		Camera camera = CameraManager.get().camera;
		if (camera != null) {
			camera.stopPreview();
			// The reference is cleared after release so that restartPreview and initCamera see no
			// camera.
			camera.release();
			CameraManager.get().camera = null;
		}
		isFlashOn = false;
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}

	private void initCamera(SurfaceHolder holder) {
		Camera camera = CameraManager.get().camera;
		if (camera == null) {
			return;
		}
		try {
			// The preview must be bound to the surface before it starts; on failure no handler is
			// created, so no frames are scanned.
			camera.setPreviewDisplay(holder);
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}
		camera.startPreview();
		captureHandler = new CaptureHandler(this);
		// Requests the first frame; each later frame is requested only after the previous one
		// decoded to nothing.
		captureHandler.restartPreview();
	}

	public void surfaceCreated(SurfaceHolder holder) {
		if (!hasSurface) {
			hasSurface = true;
			initCamera(holder);
		}
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		hasSurface = false;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == PICK_PICTURE && resultCode == RESULT_OK && data != null) {
			Uri uri = data.getData();
			// The URI path is kept as a fallback when the media store query yields no row.
			selectedImage = uri.getPath();
			Cursor cursor = getContentResolver().query(uri,
					new String[] { MediaStore.Images.Media.DATA }, null, null, null);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					selectedImage = cursor.getString(0);
				}
				cursor.close();
			}
			ProgressDialog progressDialog = ProgressDialog.show(this, null, "正在解析图片...", true);
			// Decoding a full-size bitmap runs off the main thread while the progress dialog is
			// shown.
			new Thread(new DecodeResultRunnable(this, progressDialog)).start();
		}
	}

	/**
	 * 处理摄像头扫到的二维码: a transfer code goes back to the page; any other code shows the
	 * invalid-code dialog, whose button scans again.
	 */
	void handleDecode(Result result) {
		lastResult = result;
		if (mediaPlayer != null) {
			mediaPlayer.start();
		}
		String resultStr = "";
		try {
			// If decryption fails, resultStr stays empty, has zero tokens and falls through to the
			// invalid-code dialog.
			resultStr = TripleDesCipher.decrypt(result.getText());
		} catch (Exception e) {
			e.printStackTrace();
		}
		StringTokenizer stoken = new StringTokenizer(resultStr, ":");
		// Accepts four to six colon-separated fields with TRANSFER first: "TRANSFER:a:b:c" has 4
		// tokens and passes, "TRANSFER:a:b" has 3 and fails. Consecutive colons count as one
		// delimiter, and countTokens consumes nothing, so nextToken still reads the first field.
		if (stoken.countTokens() >= 4 && stoken.countTokens() <= 6 && "TRANSFER".equals(stoken.nextToken())) {
			setResult(RESULT_OK, new Intent().putExtra("capture_result", resultStr));
			finish();
		} else {
			new AlertDialog.Builder(this)
					.setTitle("提示信息")
					.setMessage("无效的二维码信息!!!")
					.setPositiveButton("确定", new CancelDialogListener(this))
					.show();
		}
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
		// Holds width*height ARGB ints, read row by row with a stride of width.
		int[] pixels = new int[width * height];
		bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
		return decode(new RGBLuminanceSource(width, height, pixels));
	}

	static Result decode(LuminanceSource source) {
		try {
			// QRCodeReader throws ReaderException when no code is found or it cannot be decoded;
			// callers get null for all of these cases.
			return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source)));
		} catch (ReaderException e) {
			return null;
		}
	}

	/**
	 * 扫描线程的句柄: asks the camera for one preview frame, decodes it on a worker thread and
	 * hands a found code to the activity; restartPreview() asks for the next frame.
	 */
	static final class CaptureHandler extends Handler implements Camera.PreviewCallback {
		private final CaptureActivity activity;

		CaptureHandler(CaptureActivity activity) {
			this.activity = activity;
		}

		void restartPreview() {
			Camera camera = CameraManager.get().camera;
			if (camera != null) {
				// A one-shot callback delivers a single frame, so scanning continues only when
				// restartPreview is called again.
				camera.setOneShotPreviewCallback(this);
			}
		}

		public void onPreviewFrame(final byte[] data, Camera camera) {
			// The preview size is read here, on the callback, before the worker thread starts and
			// while the camera is still open.
			final Camera.Size size = camera.getParameters().getPreviewSize();
			new Thread() {
				public void run() {
					// The frame is read as planar YUV whose first width*height bytes are
					// luminance; the crop is the whole frame, not mirrored.
					Result result = decode(new PlanarYUVLuminanceSource(data, size.width, size.height,
							0, 0, size.width, size.height, false));
					// The handler was created on the main thread, so handleMessage receives the
					// result, or null, there.
					obtainMessage(0, result).sendToTarget();
				}
			}.start();
		}

		@Override
		public void handleMessage(Message msg) {
			// A handler that onPause cleared or initCamera replaced ignores late results.
			if (activity.captureHandler != this) {
				return;
			}
			if (msg.obj == null) {
				// No code in this frame: ask for the next one.
				restartPreview();
			} else {
				activity.handleDecode((Result) msg.obj);
			}
		}
	}
}
