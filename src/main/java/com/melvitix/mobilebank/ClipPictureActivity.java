/*
 * Lets the user drag and pinch-zoom a photo behind a fixed crop frame, then returns the framed
 * area as the activity result. onCreate reads the photo path and the width/height extras, where
 * both being nonzero selects background mode and otherwise header mode, decodes a downsampled
 * bitmap and centers it. onTouch edits the shared matrix as a drag or zoom gesture. onClick
 * screenshots the window, cuts the frame region out, shrinks it if the PNG is over 150 KB, and
 * puts it in the result intent as bytes or a Base64 string, depending on the mode.
 */
package com.melvitix.mobilebank;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.Base64;
import android.util.FloatMath;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;

import com.melvitix.util.ImageUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class ClipPictureActivity extends Activity implements
		View.OnClickListener, View.OnTouchListener {

	ImageView imageView;
	Button sureButton;

	/**
	 * Both come from the launching intent; both nonzero means background mode (BGClipView frame,
	 * byte-array result), otherwise header mode (square frame, Base64 string result).
	 */
	int reqWidth = 0;
	int reqHeight = 0;

	ClipView clipView;

	private int clipWidth;
	private int clipHeight;

	// 触摸模式标志位
	// 0:不支持
	// 1:图片拖动
	// 2:图片缩放
	int mode = 0;

	// 图片变化矩阵
	Matrix matrix = new Matrix();
	// 当前图片矩阵
	Matrix currMatrix = new Matrix();

	// 开始点
	PointF startPoint = new PointF();
	// 中间点
	PointF midPoint = new PointF();

	// 两点距离
	float oldDistance = 1f;

	/**
	 * 计算两点之间距离
	 * 
	 * @param event
	 * @return
	 */
	private static float spacing(MotionEvent event) {
		// Reads pointers 0 and 1, so it may only be called while two fingers are down: on a second
		// pointer going down, and on moves in zoom mode.
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return FloatMath.sqrt(x * x + y * y);
	}

	/**
	 * Returns null when bitmap is null or the stream throws; PNG is lossless, so the quality
	 * argument of 100 has no effect.
	 */
	public String bitmapToBase64(Bitmap bitmap) {
		String result = null;
		ByteArrayOutputStream baos = null;
		try {
			if (bitmap != null) {
				baos = new ByteArrayOutputStream();
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
				baos.flush();
				baos.close();
				byte[] bitmapBytes = baos.toByteArray();
				result = Base64.encodeToString(bitmapBytes, Base64.DEFAULT);
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (baos != null) {
					baos.flush();
					baos.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	// 计算图片合适的压缩比例
	public int calculateInSampleSize(BitmapFactory.Options options,
			int reqWidth, int reqHeight) {
		// 图片原始高度和宽度
		int height = options.outHeight;
		int width = options.outWidth;
		int inSampleSize = 1;

		// Only images larger than the target in either dimension are reduced, by the smaller
		// rounded ratio: 2400x1800 against 600x600 gives round(1800/600)=3 and round(2400/600)=4,
		// so 3.
		if (height > reqHeight || width > reqWidth) {
			// 计算实际长宽与期望长宽之比
			int heightRatio = Math.round((float) height / (float) reqHeight);
			int widthRatio = Math.round((float) width / (float) reqWidth);

			inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
		}

		return inSampleSize;
	}

	@Override
	public void onClick(View view) {
		// Blocks a second tap while a clip is running; the flag is reset only on failure, since
		// success finishes the activity.
		if (clipping)
			return;
		clipping = true;
		sureButton.setClickable(false);
		try {
			// 获取状态栏高度
			Rect frame = new Rect();
			// The visible frame's top is the status bar height, and the content view's top minus
			// that is the title bar height. Both are added to the crop's y offset because the
			// screenshot covers the whole decor view, while ClipView coordinates start below the
			// bars.
			getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
			this.statusBarHeight = frame.top;

			// 获取标题栏高度
			int contentTop = getWindow().findViewById(Window.ID_ANDROID_CONTENT)
					.getTop();
			// statusBarHeight是上面所求的状态栏的高度
			this.titleBarHeight = contentTop - statusBarHeight;

			Log.v("11", "statusBarHeight = " + this.statusBarHeight
					+ ", titleBarHeight = " + this.titleBarHeight);

			// The drawing cache is a bitmap of the whole window as shown, with the image already
			// moved and scaled, so the crop needs no matrix math.
			View v = getWindow().getDecorView();
			v.setDrawingCacheEnabled(true);
			v.buildDrawingCache();
			Bitmap screenShoot = v.getDrawingCache();

			if (this.reqWidth != 0 && this.reqHeight != 0) {
				this.clipView = (BGClipView) this.findViewById(R.id.clipview);
			} else {
				this.clipView = (HeaderClipView) this.findViewById(R.id.clipview);
			}
			
			int vWidth = clipView.getWidth();
			int vHeight = clipView.getHeight();

			// 修改clipWidth,clipHeight举例
			this.clipWidth = vHeight / 3;
			this.clipHeight = vHeight / 3;

			Bitmap myBitmap = null;
			// The crop is a horizontally centered column of width vHeight/3. For a 720x1200
			// ClipView, x = (720-400)/2 = 160 and width = 400. Header mode takes y from 400 plus
			// the bars with height 400, the square HeaderClipView leaves clear. Background mode
			// takes y from 200 plus the bars with height 800.
			if (this.reqWidth != 0 && this.reqHeight != 0) {
				myBitmap = Bitmap.createBitmap(screenShoot,
						(vWidth - vHeight / 3) / 2,
						vHeight * 1 / 6 + this.titleBarHeight
								+ this.statusBarHeight, vHeight / 3,
						vHeight * 2 / 3);
			} else {
				myBitmap = Bitmap.createBitmap(screenShoot,
						(vWidth - vHeight / 3) / 2,
						vHeight / 3 + this.titleBarHeight
								+ this.statusBarHeight, vHeight / 3,
						vHeight / 3);
			}

			screenShoot.recycle();

			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			myBitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
			byte[] bytes = baos.toByteArray();
			// The integer division runs before the widening to double, so the size is in whole
			// kilobytes: 1535 bytes counts as 1.
			double kilobytes = bytes.length / 1024;

			double ratio = 1.0;
			// Each side is divided by the square root of size/150, so the pixel count drops by
			// that ratio: 600 KB gives ratio 4, which halves both sides.
			if (kilobytes > 150.0) {
				ratio = kilobytes / 150; // 計算壓縮的比率
				myBitmap = ImageUtils.scaleBitmap(myBitmap, myBitmap.getWidth()
						/ Math.sqrt(ratio), myBitmap.getHeight()
						/ Math.sqrt(ratio));
			}

			Intent intent = new Intent();
			System.out.println("reqwidth=" + reqWidth + ",reqheight="
					+ reqHeight + "-------------------->");
			// Both modes use the "bitmap" key but with different value types, so the receiver must
			// read it to match the width/height it sent.
			if (this.reqWidth != 0 && this.reqHeight != 0) {
				byte[] headPicSend = BitmapUtils.Bitmap2Bytes(myBitmap);
				intent.putExtra("bitmap", headPicSend);
				myBitmap.recycle();
			} else {
				String bitmap2str = bitmapToBase64(myBitmap);
				intent.putExtra("bitmap", bitmap2str);
				myBitmap.recycle();
			}

			ClipPictureActivity.this.setResult(20141104, intent);
			finish();
		} catch (Exception e) {
			// Any failure, such as a crop rectangle falling outside the screenshot, re-enables the
			// button so the user can adjust and retry.
			clipping = false;
			sureButton.setClickable(true);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String photoPath = getIntent().getStringExtra("photoPath");

		this.reqWidth = getIntent().getIntExtra("width", 0);
		this.reqHeight = getIntent().getIntExtra("height", 0);

		if (this.reqWidth != 0 && this.reqHeight != 0) {
			setContentView(R.layout.bgphotocrop);
		} else {
			setContentView(R.layout.photocrop);
		}

		BitmapFactory.Options options = new BitmapFactory.Options();

		// The first pass reads only the dimensions, so the sample size is chosen before any pixel
		// memory is allocated.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(photoPath, options);

		options.inSampleSize = calculateInSampleSize(options, 600, 600);

		options.inJustDecodeBounds = false;
		Bitmap bitmap = BitmapFactory.decodeFile(photoPath, options);
		// No picture to clip (no path, or the file cannot be read): back to the caller without a result.
		if (bitmap == null) {
			finish();
			return;
		}

		imageView = (ImageView) findViewById(R.id.src_pic);
		imageView.setImageBitmap(bitmap);

		// 获取屏幕分辨率
		WindowManager manager = getWindowManager();
		int screenWidth = manager.getDefaultDisplay().getWidth();
		int screenHeight = manager.getDefaultDisplay().getHeight();

		// 居中显示
		int bitmapWidth = bitmap.getWidth();
		int bitmapHeight = bitmap.getHeight();
		// Offsets by half the size difference to center the image; a bitmap larger than the screen
		// gets negative offsets and overflows equally on both sides.
		matrix.postTranslate((screenWidth - bitmapWidth) / 2,
				(screenHeight - bitmapHeight) / 2);
		imageView.setImageMatrix(matrix);

		imageView.setOnTouchListener(this);

		sureButton = (Button) findViewById(R.id.sure);
		sureButton.setOnClickListener(this);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		ImageView view = (ImageView) v;
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		// 当触屏第一个点时
		case MotionEvent.ACTION_DOWN:
			// Each gesture applies to a snapshot taken at its start, so a move replaces rather
			// than accumulates: matrix = snapshot plus the total offset since touch-down.
			currMatrix.set(matrix);
			startPoint.set(event.getX(), event.getY());
			mode = 1;
			Log.d("11", "mode=DRAG");
			break;
		// 当触屏第二个点时
		case MotionEvent.ACTION_POINTER_DOWN:
			oldDistance = spacing(event);
			Log.d("11", "oldDist=" + oldDistance);
			// Fingers closer than 10 pixels start no zoom, which also keeps the later scale
			// division away from a near-zero distance.
			if (oldDistance > 10f) {
				currMatrix.set(matrix);
				midPoint.set((event.getX(0) + event.getX(1)) / 2,
						(event.getY(0) + event.getY(1)) / 2);
				mode = 2;
				Log.d("11", "mode=ZOOM");
			}
			break;
		// 当第一个触控点松开（拖动时）
		case MotionEvent.ACTION_UP:
			// 当第二个触控点松开（缩放时）
		case MotionEvent.ACTION_POINTER_UP:
			// Lifting any finger ends the gesture; a remaining finger does nothing until a new
			// touch starts.
			mode = 0;
			Log.d("11", "mode=NONE");
			break;
		// 当触屏移动时
		case MotionEvent.ACTION_MOVE:
			if (mode == 1) {
				matrix.set(currMatrix);
				matrix.postTranslate(event.getX() - startPoint.x, event.getY()
						- startPoint.y);
			} else if (mode == 2) {
				float newDistance = spacing(event);
				Log.d("11", "newDist=" + newDistance);
				if (newDistance > 10f) {
					matrix.set(currMatrix);
					// The scale is relative to the distance when the zoom began: going from 100 to
					// 150 pixels scales by 1.5 around the starting midpoint.
					float scale = newDistance / oldDistance;
					matrix.postScale(scale, scale, midPoint.x, midPoint.y);
				}
			}
			break;
		}
		view.setImageMatrix(matrix);
		// Returning true keeps the rest of the gesture's events coming to this listener.
		return true;
	}

	boolean clipping = false;
	int statusBarHeight = 0;
	int titleBarHeight = 0;
}
