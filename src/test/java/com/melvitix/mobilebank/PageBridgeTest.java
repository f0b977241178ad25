package com.melvitix.mobilebank;

import static com.melvitix.mobilebank.AppLauncher.idleFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.melvitix.config.ConfigReader;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import standin.BankServer;

/** The page bridge: from the page's CSII call to the javascript: URL, dialog or screen that follows. */
@RunWith(RobolectricTestRunner.class)
public class PageBridgeTest {

	/** The web view, keeping every URL it is given (Robolectric's keeps the last one only). */
	static class Page extends WebView {
		final List<String> urls = new ArrayList<String>();

		Page(Context context) {
			super(context);
		}

		@Override
		public void loadUrl(String url) {
			urls.add(url);
			super.loadUrl(url);
		}

		String last() {
			return urls.get(urls.size() - 1);
		}
	}

	ActivityController<MainActivity> controller;
	MainActivity activity;
	MainActivity.MyJavaScriptInterface csii;
	Page page;

	@Before
	public void open() {
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		page = new Page(activity);
		activity.webView = page;
		csii = activity.new MyJavaScriptInterface(activity);
	}

	static String getValue(String call) {
		return "javascript:androidGetValue(\"CSII." + call + "\")";
	}

	String send(int what, int dataIndex, String callbackIndex) {
		csii.sendMessage(what, dataIndex, callbackIndex);
		idleFor(0);
		return page.last();
	}

	static AlertDialog dialog() {
		idleFor(0);
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	static void click(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		idleFor(0);
	}

	@Test
	public void deviceInfoReachesThePage() {
		TelephonyManager phone = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(phone).setDeviceId("861234567890123");
		WifiManager wifi = (WifiManager) activity.getSystemService(Context.WIFI_SERVICE);
		shadowOf(wifi.getConnectionInfo()).setMacAddress("a0:b1:c2:d3:e4:f5");
		csii.sendMessage(17, 0, "0");
		idleFor(0);
		String screen = activity.getResources().getDisplayMetrics().widthPixels + "*"
				+ activity.getResources().getDisplayMetrics().heightPixels;
		String[] expected = {"csii__devicevendor='android'", "csii__devicescreen='" + screen + "'",
				"csii__devicename='" + Build.MODEL + "'", "csii__macaddress='a0:b1:c2:d3:e4:f5'",
				"csii__deviceimei='861234567890123'", "csii__deviceid='861234567890123'"};
		assertEquals(expected.length, page.urls.size());
		for (int i = 0; i < expected.length; i++) {
			assertEquals("javascript:androidSetValue(\"" + expected[i] + "\")", page.urls.get(i));
		}
	}

	@Test
	public void versionAndCopyrightThenOk() {
		csii.sendMessage(20141116, 0, "7");
		idleFor(0);
		String copyright = "©" + ConfigReader.getCopyRightYear() + " " + ConfigReader.getChineseBankName() + " 版权所有";
		assertEquals("程序版本: v1.0", activity.versionText.getText().toString());
		assertEquals(copyright, activity.copyrightText.getText().toString());
		assertEquals("javascript:csii__curversion='1.0';csii__copyright='" + copyright + "';", page.urls.get(0));
		assertEquals("javascript:androidSetValue(\"csii__selfBackgroundImage=''\")", page.urls.get(1));
		assertEquals("javascript:androidSetValue(\"csii__hasSelfBackgroundImage='false'\")", page.urls.get(2));
		assertEquals("javascript:csii__callback[7]('ok')", page.urls.get(3));
		assertTrue(page.last().startsWith("javascript:androidSetValue(\"csii__deviceid="));
	}

	@Test
	public void backAsksThePageThenExitClearsTheWebCachesAndEnds() throws Exception {
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		idleFor(0);
		assertEquals(getValue("NativeCall_Android_SetStayPage(csii__backButton_flag)"), page.last());
		csii.NativeCall_Android_SetStayPage("1");
		assertNull(dialog());

		// Menu: leaving is offered; cancel stays
		activity.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		AlertDialog menuExit = dialog();
		assertEquals("确定要退出吗？", shadowOf(menuExit).getMessage().toString());
		click(menuExit, AlertDialog.BUTTON_NEGATIVE);
		assertFalse(menuExit.isShowing());
		assertFalse(activity.isFinishing());

		File cacheDir = new File(activity.getCacheDir(), "webviewCache");
		cacheDir.mkdirs();
		assertTrue(new File(cacheDir, "page.html").createNewFile());
		activity.openOrCreateDatabase("webviewCache.db", 0, null).close();
		csii.NativeCall_Android_SetStayPage("0");
		click(dialog(), AlertDialog.BUTTON_POSITIVE);
		assertTrue(shadowOf(page).wasClearCacheCalled());
		assertTrue(shadowOf(page).wasClearHistoryCalled());
		assertFalse(cacheDir.exists());
		assertFalse(activity.getDatabasePath("webviewCache.db").exists());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void communicationFailureDialogOffersApnSettingsOrCancel() {
		new WebViewTimeoutTask(activity).run();
		AlertDialog failure = dialog();
		assertEquals("通讯失败，请检查网络连接！", shadowOf(failure).getMessage().toString());
		click(failure, AlertDialog.BUTTON_NEGATIVE);
		assertFalse(failure.isShowing());
		assertFalse(activity.isFinishing());

		activity.handler.sendEmptyMessage(1);
		click(dialog(), AlertDialog.BUTTON_POSITIVE);
		assertEquals("android.settings.APN_SETTINGS", shadowOf(activity).getNextStartedActivity().getAction());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void pushMessagesOnTheTimerAndShakeChangesSkin() {
		SensorManager sensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sensors).addSensor(accelerometer);
		idleFor(3000); // the welcome view goes; the services start
		idleFor(MainActivity.PUSH_PERIOD);
		assertEquals(1, page.urls.size());
		assertEquals("javascript:gs_pushmsg()", page.last());
		idleFor(MainActivity.PUSH_PERIOD);
		assertEquals(2, page.urls.size());

		shadowOf(sensors).sendSensorEventToListeners(
				SensorEventBuilder.newBuilder(accelerometer, new float[] {5f, 0f, 9f}).build());
		assertEquals(2, page.urls.size());
		shadowOf(sensors).sendSensorEventToListeners(
				SensorEventBuilder.newBuilder(accelerometer, new float[] {7f, 0f, 8f}).build());
		assertEquals("javascript:changeSkin()", page.last());
		controller.destroy();
		assertFalse(shadowOf(sensors).hasListener(activity.shakeListener));
	}

	@Test
	public void smallHooksPostTheirJavaScriptAndTheirAnswersAct() {
		assertEquals("javascript:csii__callback[1]('1')", send(201510214, 0, "1"));
		assertEquals("javascript:csii__callback[2]('0')", send(28, 0, "2"));
		csii.sendAsyncMessage(58, "3", "done");
		idleFor(0);
		assertEquals("javascript:csii__callback[3]('done')", page.last());
		csii.sendAsyncMessage(63, "4", "");
		idleFor(0);
		assertEquals("javascript:csii__callback[4]('dsadasdasd')", page.last());
		assertEquals(getValue("NativeCall_Android_SetStayPage(csii__backButton_flag)"), send(62, 0, "0"));
		assertEquals(getValue("NativeCall_Android_SetPopupCancelable(csii__backButton_pop)"), send(20141108, 0, "0"));
		assertEquals(getValue("NativeCall_Android_Login_RefreshToken(csii__timestamp,csii__tokenimage,csii__errmsg)"),
				send(18, 0, "0"));
		assertEquals(getValue("NativeCall_Android_OpenUnionPay(csii__unionpay_name,csii__unionpay_id)"), send(27, 0, "0"));
		assertEquals(getValue("resizePortrait()"), send(20150113, 0, "0"));
		assertEquals(getValue("getPopupDatas(csii__data[5])"), send(69, 5, "0"));
		assertEquals(getValue("getQRCodeDatas(csii__data[6])"), send(65, 6, "0"));

		ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		assertEquals("javascript:csii__callback[9]('0')", send(201510214, 0, "9"));

		// the page's answers
		csii.NativeCall_Android_Login_RefreshToken(String.valueOf(System.currentTimeMillis() + 60000L), "", "密码错误");
		idleFor(0);
		assertTrue(Math.abs(activity.serverTimeOffset - 60000L) < 5000L);
		assertEquals("密码错误", ShadowToast.getTextOfLatestToast());
		csii.NativeCall_Android_OpenUnionPay("话费充值", "201501130001");
		assertTrue(shadowOf(dialog()).getMessage().toString().startsWith("话费充值\n201501130001\n"));
		csii.getPopupDatas("公告");
		assertTrue(shadowOf(dialog()).isCancelable());
		csii.NativeCall_Android_SetPopupCancelable("0");
		csii.getPopupDatas("公告");
		AlertDialog popup = dialog();
		assertEquals("公告", shadowOf(popup).getMessage().toString());
		assertFalse(shadowOf(popup).isCancelable());
		csii.resizePortrait();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
	}

	@Test
	public void telLinksDialAndOtherLinksStayInTheWebView() {
		MainWebViewClient client = new MainWebViewClient(activity);
		assertTrue(client.shouldOverrideUrlLoading(page, "tel:95555"));
		Intent dial = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:95555", dial.getDataString());
		assertTrue(page.urls.isEmpty());
		assertTrue(client.shouldOverrideUrlLoading(page, "http://127.0.0.1:8765/pmbweb1/next.html"));
		assertEquals("http://127.0.0.1:8765/pmbweb1/next.html", page.last());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	/** Runs the main thread, 100 ms a step, while the app's other threads work until the condition holds. */
	static void await(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			idleFor(100);
			Thread.sleep(50);
		}
		assertTrue(condition.getAsBoolean());
	}

	/** The cookie a start page sets (read raw: HttpURLConnection hides HttpOnly cookies). */
	static String startPageCookie(String url) throws Exception {
		return new DefaultHttpClient().execute(new HttpGet(url)).getFirstHeader("Set-Cookie").getValue();
	}

	/** A session of the bank, opened by its start page. */
	static String openSession() throws Exception {
		BankServer.start();
		String cookie = startPageCookie(ConfigReader.getUrlServerIp() + "/pmbweb1/index.html");
		return cookie.substring("JSESSIONID=".length(), cookie.indexOf(';'));
	}

	@Test
	public void newerVersionIsOfferedAndAForcedOneLeavesOnlyUpdateOrExit() throws Exception {
		File data = Files.createTempDirectory("standin").toFile();
		File xml = new File(data, "pmbweb1/version.xml");
		xml.getParentFile().mkdirs();
		String client = "<ClientVersions><AndroidClient id=\"1\" version=\"2.0\" versioncode=\"2\" "
				+ "url=\"http://127.0.0.1:8088/pmbweb1/Security-2.0.apk\" desc=\"新功能\" forceupgrade=";
		Files.write(xml.toPath(), (client + "\"false\"/></ClientVersions>").getBytes("UTF-8"));
		BankServer.start();
		System.setProperty("standin.data", data.getPath());
		try {
			idleFor(3000); // the welcome view goes; the check starts
			await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
			AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals("发现新版本 v2.0", shadowOf(offer).getTitle().toString());
			assertEquals("新功能", shadowOf(offer).getMessage().toString());
			assertTrue(shadowOf(offer).isCancelable());
			assertEquals("以后再说", offer.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
			click(offer, AlertDialog.BUTTON_NEGATIVE);
			assertFalse(activity.isFinishing());
			assertNull(shadowOf(activity).getNextStartedActivity());

			Files.write(xml.toPath(), (client + "\"true\"/></ClientVersions>").getBytes("UTF-8"));
			MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
			await(() -> ShadowAlertDialog.getLatestAlertDialog() != offer);
			AlertDialog forced = ShadowAlertDialog.getLatestAlertDialog();
			assertFalse(shadowOf(forced).isCancelable());
			assertEquals("退出", forced.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
			click(forced, AlertDialog.BUTTON_POSITIVE);
			Intent browser = shadowOf(again).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, browser.getAction());
			assertEquals("http://127.0.0.1:8088/pmbweb1/Security-2.0.apk", browser.getDataString());
			assertTrue(again.isFinishing());
		} finally {
			System.clearProperty("standin.data");
		}
	}

	@Test
	public void adImagesAreFetchedCachedAndHandedToThePage() throws Exception {
		csii.getSessionid(openSession());
		File cache = new File(MainActivity.CACHEPATH, MainActivity.CACHEPATHADIMAGE);
		cache.mkdirs();
		File stale = new File(cache, "old.png");
		assertTrue(stale.createNewFile());
		activity.requestAdImages();
		await(() -> page.urls.size() > 0 && page.last().matches("javascript:onPicSaveCallback\\('.+','.+','.+'\\)"));
		assertEquals(3, activity.adImagelistLength);
		assertFalse(activity.isCachedImages);
		for (String image : new String[] {"ad1.png", "ad2.png", "ad3.png"}) {
			assertTrue(image, new File(cache, image).isFile());
		}
		assertFalse(stale.exists());
		assertEquals(0, ShadowToast.shownToastCount());

		// the next time they come from the cache
		page.urls.clear();
		activity.requestAdImages();
		await(() -> page.urls.size() > 0 && page.last().matches("javascript:onPicSaveCallback\\('.+','.+','.+'\\)"));
		assertTrue(activity.isCachedImages);
		assertEquals(1, page.urls.size());
	}

	@Test
	public void failedJsonCallShowsTheFailureToastAndASuccessfulOneDoesNot() throws Exception {
		csii.getSessionid("nosuchsession");
		activity.requestAdImages();
		await(() -> ShadowToast.shownToastCount() == 1);
		assertEquals("与服务器通信失败请重试！", ShadowToast.getTextOfLatestToast());
		assertEquals(0, activity.adImagelistLength);

		csii.getSessionid(openSession());
		activity.requestAdImages();
		await(() -> activity.adImagelistLength == 3);
		idleFor(0);
		assertEquals(1, ShadowToast.shownToastCount());
	}

	@Test
	public void errorLogReachesTheConfiguredBankServer() throws Exception {
		BankServer.start();
		int before = BankServer.ERROR_LOG.size();
		activity.doSendErrorLog("OTP createBindingRequest-no token.");
		await(() -> BankServer.ERROR_LOG.size() > before);
		String log = BankServer.ERROR_LOG.get(before);
		assertTrue(log, log.matches("OTPcreateBindingRequest-notoken;DeviceType-" + Build.DEVICE + ";Model-"
				+ Build.MODEL + ";AndroidSDKVersion-" + Build.VERSION.SDK_INT + ";Time-\\d{14}"));
		// a message with quotes, an ampersand and a line break arrives as it was sent
		activity.doSendErrorLog("OTP-unbind \"AC-1\" & 2\nretry");
		await(() -> BankServer.ERROR_LOG.size() > before + 1);
		log = BankServer.ERROR_LOG.get(before + 1);
		assertTrue(log, log.startsWith("OTP-unbind\"AC-1\"&2\nretry;DeviceType-"));
	}

	@Test
	public void pageSessionGoesWithJsonCallsAndServerTimeKeepsItsOffset() throws Exception {
		BankServer.start();
		idleFor(3000); // the welcome view goes; the local web server starts and the page is asked for
		AppLauncher.runStartedServices();
		try {
			await(() -> page.urls.contains(ConfigReader.getUrlServer()));
			// the host's web view fetches the page through the local web server and keeps its cookie
			String cookie = startPageCookie(ConfigReader.getUrlServer());
			CookieManager.getInstance().setCookie(ConfigReader.getUrlServer(), cookie);
			shadowOf(page).getWebViewClient().onPageFinished(page, ConfigReader.getUrlServer());
		} finally {
			AppLauncher.stopWebServer();
		}
		await(() -> activity.adImagelistLength == 3);
		assertEquals(0, ShadowToast.shownToastCount());

		System.setProperty("standin.clock", "3600000");
		try {
			long time = activity.getServerTimestamp();
			assertTrue(Math.abs(activity.serverTimeOffset - 3600000L) < 5000L);
			assertTrue(Math.abs(time - System.currentTimeMillis() - 3600000L) < 5000L);
		} finally {
			System.clearProperty("standin.clock");
		}
	}
}
