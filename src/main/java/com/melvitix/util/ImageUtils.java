/*
 * Android helpers for networking, images and storage. getNetworkType classifies the active
 * connection from the preferred APN's user and the network's extra info. downloadImageToCache
 * fetches an image over HTTP, shrinks it when its PNG form exceeds 500 KB, returns it as JPEG
 * Base64 text and writes a PNG copy under MainActivity's ad-image cache path. encodeFileToBase64
 * reads a file with readAllBytes and re-encodes it the same way through bitmapToBase64. The rest
 * answer single questions about Wi-Fi state, removable storage and the external cache directory.
 */
package com.melvitix.util;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.melvitix.mobilebank.MainActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public final class ImageUtils {
	public static Uri preferApnUri = Uri
			.parse("content://telephony/carriers/preferapn");

	// Returns 5 for a ctwap APN, 4 for cmwap/3gwap/uniwap, otherwise 6.
	public static int getNetworkType(Context context) {
		// 6 is the result for Wi-Fi, no network, other connection types, any non-wap APN and any
		// exception.
		int i = 6;
		try {
			NetworkInfo networkInfo = ((ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE))
					.getActiveNetworkInfo();
			if ((networkInfo != null) && (networkInfo.isAvailable())) {
				int type = networkInfo.getType();
				if (type == ConnectivityManager.TYPE_WIFI) {
					Log.i("", "=====================>wifi网络");
				} else if (type == ConnectivityManager.TYPE_MOBILE) {
					Cursor cursor = context.getContentResolver()
							.query(preferApnUri, null, null, null, null);
					if (cursor != null) {
						// Only the first row of the preferred-APN query is checked.
						cursor.moveToFirst();
						String user = cursor.getString(cursor
								.getColumnIndex("user"));
						if (!TextUtils.isEmpty(user)) {
							Log.i(
									"",
									"=====================>代理："
											+ cursor.getString(cursor
													.getColumnIndex("proxy")));
							if (user.startsWith("ctwap")) {
								Log.i("", "=====================>电信wap网络");
								return 5;
							}
						}
					}
					if (cursor != null)
						cursor.close();

					// Reached when the APN user is empty or not ctwap; the lower-cased extra info
					// then decides the wap case.
					String extraInfo = networkInfo.getExtraInfo();
					Log.i("", "netMode ================== " + extraInfo);
					if (extraInfo != null) {
						String mode = extraInfo.toLowerCase();
						if ((mode.equals("cmwap")) || (mode.equals("3gwap"))
								|| (mode.equals("uniwap"))) {
							Log.i("", "=====================>移动联通wap网络");
							return 4;
						}
					}
				}
			} else {
				Log.i("", "=====================>无网络");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return i;
	}

	public static Bitmap scaleBitmap(Bitmap origin, double newWidth,
			double newHeight) {
		float width = origin.getWidth();
		float height = origin.getHeight();
		Matrix matrix = new Matrix();
		// Scale factors are target over current size; e.g. 1000x500 to 500x250 gives 0.5 on both
		// axes, so createBitmap returns a filtered 500x250 copy.
		float scaleWidth = (float) newWidth / width;
		float scaleHeight = (float) newHeight / height;
		matrix.postScale(scaleWidth, scaleHeight);
		return Bitmap
				.createBitmap(origin, 0, 0, (int) width, (int) height, matrix,
						true);
	}

	private static String bitmapToBase64(Bitmap b) {
		StringBuffer buffer = new StringBuffer();
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		try {
			// JPEG at quality 100, Base64 without line breaks; an IOException leaves an empty
			// string.
			b.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
			outputStream.flush();
			outputStream.close();
			byte[] bytes = outputStream.toByteArray();
			buffer.append(Base64.encodeToString(bytes, Base64.NO_WRAP));
		} catch (IOException e) {
			e.printStackTrace();
		}
		return buffer.toString();
	}

	public static String encodeFileToBase64(File file) {
		String base64 = "";
		if (file != null)
			try {
				System.out.println("getBase64FromFiles------------------->");
				// The file is decoded into a Bitmap first, so the result is re-encoded JPEG rather
				// than the file's raw bytes.
				byte[] bytes = readAllBytes(new FileInputStream(file));
				if (bytes != null)
					base64 = bitmapToBase64(BitmapFactory.decodeByteArray(
							bytes, 0, bytes.length));
			} catch (Exception e) {
				e.printStackTrace();
			}
		return base64;
	}

	public static String downloadImageToCache(String url) {
		String base64 = "";
		Bitmap bitmap;
		String filePath;
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(5000);
			conn.setRequestMethod("GET");
			// Any failure before the Base64 step, including a non-200 response, ends in the catch
			// below returning an empty string.
			bitmap = BitmapFactory.decodeStream(conn.getResponseCode() == HttpURLConnection.HTTP_OK ? conn
					.getInputStream() : null);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos); // 压缩位图
			// The integer division happens before the conversion to double, so sizeKb holds whole
			// kilobytes.
			double sizeKb = baos.toByteArray().length / 1024;
			// images above 500 KB are scaled down by the square root of the size ratio
			if (sizeKb > 500.0) {
				// E.g. 2000 KB gives ratio 4, so each side is halved and the pixel count drops to
				// a quarter.
				double ratio = sizeKb / 500.0;
				bitmap = scaleBitmap(bitmap, bitmap.getWidth() / Math.sqrt(ratio),
						bitmap.getHeight() / Math.sqrt(ratio));
			}
			base64 = bitmapToBase64(bitmap);
			// The cache file is named after the URL's last path segment; an existing file is
			// deleted before being rewritten below.
			String fileName = url.substring(1 + url.lastIndexOf("/"));
			String cpath = MainActivity.CACHEPATH + File.separator
					+ MainActivity.CACHEPATHADIMAGE;
			filePath = cpath + File.separator + fileName;
			File file = new File(filePath);
			if (file.exists())
				file.delete();
		} catch (Exception e) {
			e.printStackTrace();
			return base64;
		}
		FileOutputStream fileOutputStream = null;
		try {
			try {
				// The PNG written here is the possibly scaled bitmap, while the return value is
				// its JPEG Base64 form.
				fileOutputStream = new FileOutputStream(filePath);
				bitmap.compress(
						Bitmap.CompressFormat.PNG, 100, fileOutputStream);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} finally {
				try {
					// When the file could not be opened the stream is still null here, and the
					// outer catch handles what follows.
					fileOutputStream.flush();
					fileOutputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
					return base64;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return base64;
	}

	public static boolean isStorageRemovable() {
		// Before Gingerbread the storage is assumed removable.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD ? Environment
				.isExternalStorageRemovable() : true;
	}

	private static byte[] readAllBytes(InputStream inputStream)
			throws IOException {
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		while (true) {
			// Reads in 1 KB chunks until end of stream, then closes both streams.
			int i = inputStream.read(buffer);
			if (i == -1)
				break;
			outputStream.write(buffer, 0, i);
		}
		outputStream.close();
		inputStream.close();
		return outputStream.toByteArray();
	}

	public static boolean isWifiConnected(Context context) {
		boolean result = false;
		ConnectivityManager connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo[] networkInfos;
		// Scans every network, not only the active one, for a connected Wi-Fi entry.
		int j = (networkInfos = connectivityManager
				.getAllNetworkInfo()).length;
		for (int i = 0; i < j; i++) {
			NetworkInfo networkInfo = networkInfos[i];
			if ((networkInfo.getState() == NetworkInfo.State.CONNECTED)
					&& (ConnectivityManager.TYPE_WIFI == networkInfo.getType())) {
				result = true;
				break;
			}
		}
		return result;
	}

	public static File getCacheDir(Context context) {
		File cacheDir = null;
		// From Froyo on, Context supplies the app-specific external cache directory; earlier
		// versions build the same path by hand under external storage.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
			cacheDir = context.getExternalCacheDir();
		else {
			String str = "/Android/data/" + context.getPackageName()
					+ "/cache/";
			cacheDir = new File(Environment.getExternalStorageDirectory()
					.getPath() + str);
		}
		return cacheDir;
	}
}
