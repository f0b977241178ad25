/*
 * Builds an encrypted QR code with a small logo at its centre and reports results to a Handler
 * supplied by the caller. generateQRCode encrypts the colon-separated payee text, renders it
 * through encodeQRCode and sends the PNG as a Base64 string; saveQRCode later writes the last
 * rendered bitmap to external storage. Both report through messages whose what is GENERATEQRCODE,
 * with arg1 0 for success or -1 for failure and obj holding the data, the path or an error text.
 * The logo, the QR bitmap and the file name live in fields, so saveQRCode can only succeed after a
 * successful generateQRCode call.
 */
package com.google.zxing.activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.MediaScannerConnection;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;

import com.melvitix.mobilebank.R;
import com.melvitix.util.TripleDesCipher;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.Hashtable;
import java.util.StringTokenizer;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

/**
 * 生成带logo的二维码，并可保存到SD卡
 */
public final class QRCodeGenerator {
    private Handler handler;
    private Context context;
    /**
     * Requested QR size in pixels, passed to the encoder; the logo window is centred on whatever
     * matrix size the encoder returns.
     */
    private int qrWidth = 300;
    /**
     * 二维码高度
     */
    private int qrHeight = 300;
    /**
     * Launcher icon scaled to logoSize*2 pixels per side (40x40 by default); it is set in
     * generateLogoQRCodeBase64 before encodeQRCode reads it.
     */
    private Bitmap logoBitmap;
    /**
     * Most recently rendered QR image; saveQRCode checks it for null to know whether a code
     * exists.
     */
    private Bitmap qrBitmap;
    /**
     * Second colon-separated token of the payee data, used as the base name of the saved PNG.
     */
    private String fileName;
    /**
     * Message code shared by every message this class sends to handler.
     */
    private static final int GENERATEQRCODE = 2015010901;
    /**
     * 二维码中logo宽、高的一半
     */
    private int logoSize = 20;
    
    int[] pixels = new int[logoSize*2 * logoSize*2];
	/**
	 * 图片转成base64
	 * 
	 * @param bitmap
	 * @return
	 */
	private static String bitmapToBase64(Bitmap bitmap) {

		// Stays null for a null bitmap or an I/O error, and generateQRCode treats that as a
		// generation failure.
		String result = null;
		ByteArrayOutputStream baos = null;
		try {
			if (bitmap != null) {
				baos = new ByteArrayOutputStream();
				// PNG is lossless, so the quality 100 is ignored; Base64.DEFAULT wraps the encoded
				// text across lines.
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
    /**
     * The handler receives every result message; context supplies resources, the package name and
     * media scanning.
     */
    public QRCodeGenerator(Context context, Handler handler) {
        this.context = context;
        this.handler = handler;
    }
    
    /**
     * 生成二维码图片的base64的字符串
     * 
     * @param str
     * @return
     */
    private String generateLogoQRCodeBase64(String str) {
        String result = null;
        try {
            // Null or empty input skips all work and returns null.
            if (str != null && !"".equals(str) && str.length() > 0) {
                // 从资源中读取logo图片
                logoBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher);
                // 对logo图片进行缩放
                Matrix mx = new Matrix();
                // Scale factors that stretch the icon to logoSize*2 pixels per side; a 72-pixel
                // icon gets 40/72, about 0.556, giving the 40-pixel logo that encodeQRCode
                // samples.
                float scaleW = logoSize * 2 * 1.0f / logoBitmap.getWidth();
                float scaleH = logoSize * 2 * 1.0f / logoBitmap.getHeight();
                mx.setScale(scaleW, scaleH);
                logoBitmap = Bitmap.createBitmap(logoBitmap, 0, 0, logoBitmap.getWidth(), 
                        logoBitmap.getHeight(), mx, false);
                
                // The logo has to be ready first because encodeQRCode reads logoBitmap; the
                // string's bytes are re-read as UTF-8 before encoding.
                qrBitmap = encodeQRCode(new String(str.getBytes(), "utf-8"));
                result = bitmapToBase64(qrBitmap);
                
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }
    
    /**
     * 用于生成二维码
     * 
     * @param str 二维码的内容
     * @return 返回二维码图片
     * @throws WriterException
     */
    private Bitmap encodeQRCode(String str) throws WriterException {
        // Level M leaves room to recover modules hidden under the logo, which covers 39x39 pixels
        // of a 300x300 image, about 1.7%.
        Hashtable<EncodeHintType, Object> hints = new Hashtable<EncodeHintType, Object>();
        hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.M);
        hints.put(EncodeHintType.CHARACTER_SET, "utf-8");
        
        // 二维码图像边沿留白
        hints.put(EncodeHintType.MARGIN, 1);
        
        MultiFormatWriter multiFormatWriter = new MultiFormatWriter();
        // The returned matrix can be larger than requested when the code needs more modules, so
        // the width and height are read back from it.
        BitMatrix matrix = multiFormatWriter.encode(str, BarcodeFormat.QR_CODE, qrWidth, qrHeight, hints);
        int width = matrix.getWidth();
        int height = matrix.getHeight();
        
        int halfW = width / 2;
        int halfH = height / 2;
        
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Strict bounds give a 39x39 window: with width 300, halfW is 150 and x runs from
                // 131 to 169, which maps to logo columns 1 to 39, so the 40-pixel logo is never
                // indexed out of range.
                if (x > halfW - logoSize && x < logoSize + halfW 
                        && y > halfH - logoSize && y < logoSize + halfH) {
                    pixels[y * width + x] = logoBitmap.getPixel(x - halfW + logoSize, y - halfH+logoSize);
                } else {
                    // Outside the window, each module becomes opaque black or opaque white ARGB.
                    if (matrix.get(x, y)) {
                        pixels[y * width + x] = 0xff000000;
                    } else {
                        pixels[y * width + x] = 0xffffffff;
                    }
                }
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        // Kept in the field so saveQRCode can write it later.
        qrBitmap = bitmap;
        qrBitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }
    /**
     * 将二维码保存到sd卡
     */
    public void saveQRCode() {
        // No rendered code yet; reports failure with the text "failed to get QR code".
        if(qrBitmap == null) {
            Message msg = new Message();
            msg.what = GENERATEQRCODE;
            msg.arg1 = -1;
            msg.obj = "获取二维码失败";
            handler.sendMessage(msg);
        } else if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			// Files go under external storage / package name / QRCode, created if absent; mkdirs
			// just returns false when the folder already exists.
			File dirFirstFile = new File(Environment.getExternalStorageDirectory() + "/" + context.getPackageName() + "/QRCode/");// 新建一级主目录
			dirFirstFile.mkdirs();// 创建目录
			// fileName is set by generateQRCode before the call that fills qrBitmap, so a non-null
			// qrBitmap means fileName is set.
			String pathStr = Environment.getExternalStorageDirectory() + "/" + context.getPackageName() + "/QRCode/"
			        + fileName.trim() + ".png";
            FileOutputStream fos = null;
            try {
                fos = new FileOutputStream(pathStr);
                // After writing, the media scanner is asked to index the PNG so it appears among
                // the device's images; success sends arg1 0 with the full path as obj.
                qrBitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                // 加入相册
                MediaScannerConnection.scanFile(context, new String[] { pathStr },
                        new String[] { "image/png" }, null);
                Message msg = new Message();
                msg.what = GENERATEQRCODE;
                msg.arg1 = 0;
                msg.obj = pathStr;
                handler.sendMessage(msg);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }
                }
                Message msg = new Message();
                msg.what = GENERATEQRCODE;
                msg.arg1 = -1;
                msg.obj = "二维码保存失败";
                handler.sendMessage(msg);
            }
        } else {
            // External storage is not mounted, so the user is asked to insert an SD card.
            Message msg = new Message();
            msg.what = GENERATEQRCODE;
            msg.arg1 = -1;
            msg.obj = "请插入SD卡";
            handler.sendMessage(msg);
        }
    }
    
    /**
     * 生成二维码of base64
     * 
     * @param payeeData
     * @throws IllegalBlockSizeException
     * @throws BadPaddingException
     * @throws NoSuchPaddingException
     * @throws NoSuchAlgorithmException
     * @throws InvalidKeyException
     * @throws InvalidAlgorithmParameterException
     * @throws UnsupportedEncodingException
     * @throws InvalidKeySpecException
     */
    public void generateQRCode(String payeeData) throws UnsupportedEncodingException,
            InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // The first token is skipped and the second becomes the file name, so "X:12345:..." saves
        // as 12345.png; fewer than two tokens throws NoSuchElementException.
        StringTokenizer st = new StringTokenizer(payeeData.trim(), ":");
        st.nextToken();
        fileName = st.nextToken();
        
        // The encrypted text, not the plain payee data, is what gets encoded; encryption
        // exceptions propagate to the caller.
        String strQRCode = TripleDesCipher.encrypt(payeeData);
        String data = generateLogoQRCodeBase64(strQRCode);
        // A null or blank Base64 string means rendering failed ("QR code generation failed");
        // otherwise the Base64 PNG is sent as obj.
        if (data == null || "".equals(data.trim())) {
            Message msg = new Message();
            msg.what = GENERATEQRCODE;
            msg.arg1 = -1;
            msg.obj = "二维码生成失败！";
            handler.sendMessage(msg);
        } else {
            Message msg = new Message();
            msg.what = GENERATEQRCODE;
            msg.arg1 = 0;
            msg.obj = data;
            handler.sendMessage(msg);
        }
    }
}
