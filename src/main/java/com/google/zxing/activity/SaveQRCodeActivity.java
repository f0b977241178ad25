/*
 * Screen that shows a logo-stamped QR code for the payee data passed in the PayeeData intent extra
 * and lets the user save it. onCreate fills the account labels from the colon-separated fields,
 * encrypts the whole string, scales an asset icon to 40x40 and renders the code with
 * createQRBitmap. The save button passes the bitmap and the account number to
 * SaveImageClickListener.
 */
package com.google.zxing.activity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvitix.mobilebank.R;
import com.melvitix.util.TripleDesCipher;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.StringTokenizer;

public class SaveQRCodeActivity extends Activity {
	/**
	 * 二维码内容
	 */
	private String qrContent;
	/**
	 * 二维码宽度
	 */
	private int qrWidth = 300;
	/**
	 * 二维码高度
	 */
	private int qrHeight = 300;
	private ImageView qrImageView;
	/**
	 * Package-private so SaveImageClickListener can read the account number, the result label and
	 * the bitmap; qrBitmap stays null if rendering failed.
	 */
	String accountNo;
	TextView savePlace;
	Bitmap qrBitmap;
	private Bitmap logoBitmap;

	/**
	 * Creates filePath if needed, deletes any existing file at filePath + fileName, then writes
	 * the bytes. filePath must end with a separator because the two parts are joined as plain
	 * strings. Any exception returns false, and an opened stream is closed in finally.
	 */
	public static boolean saveFile(byte[] bfile, String filePath,
			String fileName) {
		FileOutputStream fos = null;
		try {
			File file = new File(filePath);
			if (!file.exists()) {
				file.mkdirs();
			}
			file = new File(filePath + fileName);
			if (file.exists()) {
				file.delete();
			}
			fos = new FileOutputStream(file);
			fos.write(bfile);
			fos.flush();
		} catch (Exception e) {
			return false;
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return true;
	}

	/**
	 * 用于生成二维码
	 * 
	 * @param str
	 *            二维码的内容
	 * @return 返回二维码图片
	 * @throws WriterException
	 */
	private Bitmap createQRBitmap(String str) throws WriterException {
		Hashtable<EncodeHintType, Object> hints = new Hashtable<EncodeHintType, Object>();
		hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.M);
		hints.put(EncodeHintType.CHARACTER_SET, "utf-8");

		// 二维码图像边沿留白
		hints.put(EncodeHintType.MARGIN, 1);

		MultiFormatWriter multiFormatWriter = new MultiFormatWriter();
		BitMatrix matrix = multiFormatWriter.encode(str,
				BarcodeFormat.QR_CODE, qrWidth, qrHeight, hints);
		int width = matrix.getWidth();
		int height = matrix.getHeight();

		int halfW = width / 2;
		int halfH = height / 2;

		int[] pixels = new int[width * height];
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				// A fixed ±20 window that matches the 40x40 logo built in onCreate; the strict
				// comparisons map x from halfW-19 to halfW+19 onto logo columns 1 to 39.
				if (x > halfW - 20 && x < halfW + 20 && y > halfH - 20
						&& y < halfH + 20) {
					pixels[y * width + x] = logoBitmap.getPixel(x - halfW + 20,
							y - halfH + 20);
				} else {
					if (matrix.get(x, y)) {
						pixels[y * width + x] = 0xff000000;
					} else {
						pixels[y * width + x] = 0xffffffff;
					}
				}
			}
		}

		Bitmap bitmap = Bitmap.createBitmap(width, height,
				Bitmap.Config.ARGB_8888);
		bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
		return bitmap;
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.saveqrcode);
		TextView accountname = (TextView) findViewById(R.id.accountname);
		TextView accountno = (TextView) findViewById(R.id.accountno);
		TextView depat = (TextView) findViewById(R.id.depat);
		savePlace = (TextView) findViewById(R.id.saveplace);
		qrImageView = (ImageView) findViewById(R.id.codeiamge);

		qrContent = getIntent().getStringExtra("PayeeData");
		// Needs at least five colon-separated tokens: for "A:B:C:D:E", B is shown as the account
		// number, C as the account name and E in the depat label, and D is skipped. Fewer tokens
		// throw NoSuchElementException.
		StringTokenizer st = new StringTokenizer(qrContent.trim(),":");
		st.nextToken();
		accountNo = st.nextToken();
        accountno.setText(accountNo);
        accountname.setText(st.nextToken());
        st.nextToken();
        depat.setText(st.nextToken());
		try {
			// 加密二维码内容
			qrContent = TripleDesCipher.encrypt(qrContent);
			System.out.println("QRCodeStr------>" + qrContent);
		} catch (Exception e) {
			e.printStackTrace();
		}
		String content = qrContent;
		// A null or empty string leaves qrBitmap null and the image view blank.
		if (content != null) {
			try {
				if (!"".equals(content) && content.length() > 0) {
					// 从assets目录下打开logo图片
					logoBitmap = BitmapFactory.decodeStream(getAssets().open(
							"pmbweb/css/images/icon/user.png"));
					// 对logo图片进行缩放
					Matrix mx = new Matrix();
					// Scales the icon to 40 pixels per side, the size that createQRBitmap's ±20
					// window expects.
					float scaleW = 40 * 1.0f / logoBitmap.getWidth();
					float scaleH = 40 * 1.0f / logoBitmap.getHeight();
					mx.setScale(scaleW, scaleH);
					logoBitmap = Bitmap.createBitmap(logoBitmap, 0, 0,
							logoBitmap.getWidth(), logoBitmap.getHeight(),
							mx, false);

					content = new String(content.getBytes(), "utf-8");
					qrBitmap = createQRBitmap(content);
					qrImageView.setImageBitmap(qrBitmap);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// The listener is attached even when rendering failed; in that case it reports that the
		// code is not generated yet.
		findViewById(R.id.saveimage).setOnClickListener(
				new SaveImageClickListener(this));
	}
}
