package com.melvitix.core.model;

import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import com.melvitix.util.Globals;
import com.melvitix.config.ConfigReader;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 获取设备信息类.
 *
 */
public final class DeviceInfo2 {

	/** The cached list. */
	public static List cachedList = null;

	/** The context. */
	public Context context;

	/** The user agent. */
	public static String userAgent;

	/** The mac. */
	public static String mac;

	/** The imei. */
	public static String imei;

	/** 存放客户端软件升级包的本地文件路径. */
	public static String updateDir = "/sdcard/update/";

	static {
		// These start empty rather than null until something assigns them.
		userAgent = "";
		mac = "";
		imei = "";
	}

	/**
	 * Instantiates a new device info.
	 * 
	 * @param context
	 *            the context
	 */
	public DeviceInfo2(final Context context) {
		this.context = context;
	}

	/**
	 * 图片缩放成72*72.
	 * 
	 * @return Bitmap
	 */
	public static Bitmap toThumbnail(Bitmap bitmap) {
		// If one side is under 72, the image is scaled so that side becomes 72 and the ratio is
		// kept. A 72x72 square is then cropped. For 50x200 the result is 72x288, cropped at x=0,
		// y=36.
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		int size = 72;
		if (w < size && h > size) {
			bitmap = Bitmap.createScaledBitmap(
					bitmap,
					size,
					(int) Math.floor(h / ((double) w / size)),
					false);
		}
		else if (w > size && h < size) {
			bitmap = Bitmap.createScaledBitmap(
					bitmap,
					(int) Math.floor(w / ((double) h / size)),
					size,
					false);
		}
		else if (w < size && h < size) {
			// This is integer division, so it is true only when w is at least 2*h. For 60x40 it
			// gives 1 and the else branch runs, which gives 72x48.
			if (w / h > 1) {
				bitmap = Bitmap.createScaledBitmap(
						bitmap,
						(int) Math.floor(w / ((double) h / size)),
						size,
						false);
			}
			else {
				bitmap = Bitmap.createScaledBitmap(
						bitmap,
						size,
						(int) Math.floor(h / ((double) w / size)),
						false);

			}
		}

		// 保证在size > bitmap.getWidth() || size > bitmap.getHeight()情况下，保证其不缩放成72
		int width = bitmap.getWidth(); // 再次被缩放过的图片宽度
		int height = bitmap.getHeight(); // 再次被缩放过的图片高度
		// The crop is skipped when either side is still under 72, as with 72x48, and the scaled
		// bitmap is returned unchanged.
		if (width >= size && height >= size) {
			int x = (width - size) / 2;
			// Only a sixth of the extra height goes above the crop, so it favours the top. For
			// 100x100: x=14, y=4.
			int y = (height - size) / 6;
			bitmap = Bitmap.createBitmap(bitmap, x, y, size, size);
		}
		return bitmap;
	}

	/**
	 * 判断sdcard是否可以读取.
	 * 
	 * @return true, if is sd card mounted
	 */
	public static boolean isSdCardMounted() {
		// True only for MEDIA_MOUNTED; a read-only mount returns false.
		boolean flag = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
		return flag;
	}

	/**
	 * 匹配字符串.
	 * 
	 * @param text 待匹配的字符串
	 * @return true, if successful
	 */
	public static boolean isDigits(String text) {
		// String.matches needs the whole string to match. A null argument throws
		// NullPointerException.
		return text.matches(Globals.digitsPattern);
	}

	/**
	 * 由输入流转换成字节数组.
	 * 
	 * @param inStream            输入流
	 * @return byte[]
	 */
	public static byte[] readStream(InputStream inStream) {
		// Returns null for a null stream or when a read fails. It reads one byte at a time and
		// does not close inStream.
		byte[] buffer = null;
		if (null != inStream) {
			ByteArrayOutputStream outStream = new ByteArrayOutputStream();
			int data = -1;
			try {
				while ((data = inStream.read()) != -1) {
					outStream.write(data);
				}
				buffer = outStream.toByteArray();
				outStream.close();
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
		return buffer;
	}

	/**
	 * Gets the model.
	 * 
	 * @return the model
	 */
	public static String getModel() {
		return Build.MODEL;
	}

	/**
	 * Gets the device type (the device's product design name).
	 * 
	 * @return the device type
	 */
	public static String getDeviceType() {
		return Build.DEVICE;
	}

	/**
	 * Gets the platform.
	 * 
	 * @return the platform
	 */
	public static String getPlatform() {
		return "android";
	}

	/**
	 * Gets the sdk version.
	 * 
	 * @return the sdk version
	 */
	@SuppressWarnings("deprecation")
	public static int getSdkVersion() {
		int sdkInt = 0;
		try {
			// Build.VERSION.SDK is a string; if it cannot be parsed, 0 is returned.
			sdkInt = Integer.valueOf(android.os.Build.VERSION.SDK).intValue();
		}
		catch (NumberFormatException nfe) {
			nfe.printStackTrace();
		}
		return sdkInt;
	}

	/**
	 * 去除字符串中的换行符，null 时返回空字符串.
	 * 
	 * @param value the value
	 * @return the string
	 */
	public static String stripNewlines(String value) {
		if (value == null) return "";

		// Only '\n' is removed; '\r' stays.
		Pattern p = Pattern.compile("\n");
		Matcher m = p.matcher(value);
		return m.replaceAll("");
	}

	/**
	 * Gets the mac address2.
	 * 
	 * @return the mac address2
	 */
	public String getMacAddress2() {
		WifiManager wifi = (WifiManager) this.context.getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = wifi.getConnectionInfo();
		return info.getMacAddress();
	}

	/**
	 * Gets the device id2.
	 * 
	 * @return the device id2
	 */
	public String getDeviceId2() {
		TelephonyManager tm =
				(TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		// Needs the READ_PHONE_STATE permission.
		String mDeviceId = tm.getDeviceId();
		return mDeviceId;
	}

	/**
	 * Gets the screen size.
	 * 
	 * @return the screen size
	 */
	public String getScreenSize() {
		String size = "";
		DisplayMetrics dm = new DisplayMetrics();
		dm = context.getResources().getDisplayMetrics();
		int screenWidth = dm.widthPixels;
		int screenHeight = dm.heightPixels;
		// Format is "width*height" in pixels, for example "1080*1920".
		size = String.valueOf(screenWidth) + "*" + String.valueOf(screenHeight);
		return size;
	}

	/**
	 * Gets the screen height.
	 * 
	 * @return the screen height
	 */
	public int getScreenHeight() {
		DisplayMetrics dm = new DisplayMetrics();
		dm = context.getResources().getDisplayMetrics();
		int screenHeight = dm.heightPixels;
		return screenHeight;
	}

	/**
	 * Gets the screen width.
	 * 
	 * @return the screen width
	 */
	public int getScreenWidth() {
		DisplayMetrics dm = new DisplayMetrics();
		dm = context.getResources().getDisplayMetrics();
		int screenWidth = dm.widthPixels;
		return screenWidth;
	}

	/**
	 * 判断当前网络是否可用.
	 * 
	 * @return true, if is network connected
	 */
	public boolean isNetworkConnected() {
		// Starts as true, so any exception reports the network as available. This includes a null
		// NetworkInfo on a device without that network type.
		boolean flag = true;
		try {
			ConnectivityManager manager =
					(ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			boolean wifi =
					manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState() == NetworkInfo.State.CONNECTED;
			boolean net =
					manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).getState() == NetworkInfo.State.CONNECTED;
			flag = (wifi || net);
		}
		catch (Exception e) {
			// 无法获取网络状态时视为可用
		}
		return flag;
	}

	/**
	 * 返回当前应用程序的版本名称.
	 * 
	 * @return appVersionName
	 */
	public String getAppVersionName() {
		String appVersionName = "";
		try {
			PackageInfo packageInfo =
					context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			appVersionName = packageInfo.versionName;
		}
		catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return appVersionName;
	}

	/**
	 * 返回当前应用程序的内部版本号.
	 * 
	 * @return versionCode
	 */
	public int getAppVersionCode() {
		int versionCode = 0;
		try {
			versionCode =
					context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		}
		catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return versionCode;
	}

	/**
	 * 判断应用是否处于后台或锁屏状态.
	 * 
	 * @return true, if the app is in the background or the screen is locked
	 */
	public boolean isAppInBackground() {
		// Returns true when the matching process is neither foreground nor visible, or the
		// keyguard is up. Returns false when am is null or no process matches.
		boolean result = false;
		String currentPackageName = ConfigReader.getApplicationPackageName();
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		KeyguardManager km = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
		if (am != null) {
			List<ActivityManager.RunningAppProcessInfo> appList = am.getRunningAppProcesses();
			for (ActivityManager.RunningAppProcessInfo appProcess : appList) {
				// 判断当前包名是否与程序包名相同
				if (appProcess.processName.startsWith(currentPackageName)) {
					boolean appInFg =
							(appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND); // 是否前台
					boolean appInRunning =
							(appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE); // 是否可见

					// A visible process counts the same as a foreground one.
					appInFg = appInFg || appInRunning;
					boolean lockScreen = km.inKeyguardRestrictedInputMode(); // 是否在锁屏状态
					if (!appInFg || lockScreen) {
						result = true;
					}
					break;
				}
			}
		}
		return result;
	}
}
