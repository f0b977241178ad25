package com.melvitix.mobilebank;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cfca.mobile.exception.CodeException;
import cfca.mobile.scap.CFCACertificate;
import cfca.mobile.scap.CFCAKeyDevice;
import cfca.mobile.scap.CfcaScap;

import com.google.zxing.activity.QRCodeGenerator;
import com.google.zxing.activity.SaveQRCodeActivity;
import com.melvitix.config.ConfigReader;
import com.melvitix.core.model.ClientVersion;
import com.melvitix.core.model.DeviceInfo2;
import com.melvitix.core.parser.ClientVersionParser;
import com.melvitix.core.view.ResizeLayout;
import com.melvitix.core.webserver.WebService;
import com.melvitix.http.ApiRequester;
import com.melvitix.http.HttpUtil;
import com.melvitix.keyevent.KeyInjector;
import com.melvitix.model.KeyValueBean;
import com.melvitix.util.SelfBackgroundStore;
import com.sa.isecurity.plugin.SAEditText;
import com.sa.isecurity.plugin.SAEditTextAttrSet;
import com.sa.itoken.iTokenCBInterface;
import com.sa.itoken.iTokenOTPIntrf;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;
import org.bouncycastle.util.encoders.Base64;
import org.xml.sax.InputSource;

/**
 * 主页面: the bank's web pages in a web view, loaded through the local web server (WebService),
 * with the page bridge CSII and native input over the page's fields. MainActivityHandler does
 * the work its messages ask for.
 */
public class MainActivity extends Activity {

	// 银行服务器地址和银行号 (JSON requests)
	public static String WEBBANKURL = ConfigReader.getUrlServerIp() + "/pmbweb1/";
	public static String WEBBANKID = ConfigReader.getBankName();
	// 广告图片缓存目录
	public static String CACHEPATH = "";
	public static String CACHEPATHADIMAGE = "adimage";
	public static List adimages = new ArrayList();
	public static int isTimeToshowAdImages = 0;
	// sent by InputEditText on Back while the system keyboard is up
	public static String webView_scroll_action = ConfigReader.getApplicationPackageName()
			+ ".webview_scroll_action";

	// 页面与桥接
	WebView webView;
	String callbackIndex;
	String asyncCallbackIndex;
	String asyncCallbackValue;
	int dataIndex;
	String phoneDataIndex;
	Handler handler;
	Handler mainHandler;
	String webServer_action = ConfigReader.getApplicationPackageName() + ".webserver_action";
	String browserUrl;
	Timer timer;
	boolean touchEnabled = true;
	MainBroadcastReceiver receiver;

	// 布局、欢迎页、加载页
	ViewGroup rootLayout;
	View loadingView;
	View welcomeView;
	int firstStartState;
	SharedPreferences preferences;
	TextView versionText;
	TextView copyrightText;
	DeviceInfo2 deviceInfo;

	// 页面输入框 (system keyboard and safe keyboard)
	EditText inputEditText;
	SAEditText safeEditText;
	String inputFieldName = "";
	String inputValue = "";
	int inputMode;
	String safeKeyboardFlag = ConfigReader.getSecurityEnable();
	int inputLeft;
	int inputRight;
	int inputTop;
	View inputOverlay;
	boolean inputFinished;
	boolean pendingClick;
	float touchX;
	float touchY;
	int scrollOffset;
	int scrollDistance;
	boolean safeKeyboardReady;
	int keyboardHeight;
	View keyboardLayout;
	View keyboardPanel;
	String keyboardAction = "com.sa.isecurity.plugin.sakbd";
	String pwEditTextName = ConfigReader.getSAPasswordEditTextName();
	float keyboardEventX;
	float keyboardEventY;
	boolean keyboardClosed;
	View inputView;
	KeyInjector keyInjector;
	String keyName;
	long pressDuration;
	int keyDownCount;
	int keyUpCount;
	String encryptTimestamp;
	long serverTimeOffset;
	// the certificate device's challenge for PIN fields, kept until a certificate call has answered
	byte[] pinChallenge;

	// 动态令牌
	iTokenOTPIntrf otpToken;
	iTokenCBInterface otpCallback;
	int tokenResult;
	String unbindData;
	List sePayList = new ArrayList();

	// 广告、版本、收款行、自定义背景
	String adImageUrl;
	int adImagelistLength;
	boolean isCachedImages;
	boolean setadpic1;
	boolean setadpic2;
	boolean versionChecked;
	ApiRequester jsonRequest;
	KeyValueBean[] bnames;
	// 热门银行 (BankID), each with its icon pb<BankID>
	String[] hotbankids = { "101", "103", "105", "107" };
	SelfBackgroundStore selfBgStore;

	// 二维码
	QRCodeGenerator qrCodeGenerator;

	// 通讯录电话选择
	List phoneList;
	String selectedPhone;
	Dialog phoneDialog;

	// 新版本、广告请求、推送消息、摇一摇换肤、页面弹出框
	static final long PUSH_PERIOD = 60000L;
	ClientVersion newVersion;
	boolean adImagesRequested;
	ShakeSensorListener shakeListener;
	boolean popupCancelable = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		rootLayout = (ViewGroup) findViewById(R.id.rootLayout);
		loadingView = findViewById(R.id.loadingView);
		welcomeView = findViewById(R.id.welcomeView);
		webView = (WebView) findViewById(R.id.webView);
		inputEditText = (EditText) findViewById(R.id.inputEditText);
		inputView = inputEditText;
		safeEditText = (SAEditText) findViewById(R.id.safeEditText);
		// the layer over the page while a field is edited
		inputOverlay = findViewById(R.id.inputOverlay);
		keyboardLayout = inputOverlay;
		keyboardPanel = inputOverlay;
		inputOverlay.setOnTouchListener(new TouchGestureListener(this));
		inputEditText.setOnEditorActionListener(new ImeActionListener(this));
		safeEditText.setOnEditorActionListener(new ImeConditionalActionListener(this));
		((ResizeLayout) rootLayout).setSizeListener(new KeyboardHeightListener(this));
		new SoftKeyboardStateHelper(rootLayout, new SoftKeyboardListener(this));
		versionText = (TextView) findViewById(R.id.versionText);
		copyrightText = (TextView) findViewById(R.id.copyrightText);

		deviceInfo = new DeviceInfo2(this);
		CACHEPATH = getCacheDir().getPath();
		jsonRequest = new ApiRequester(this);
		// the chosen bank's server (bankIp, from GridViewActivity) takes its JSON requests
		if (getIntent().getStringExtra("bankIp") != null) {
			WEBBANKURL = getIntent().getStringExtra("bankIp") + "/pmbweb1/";
		}
		selfBgStore = new SelfBackgroundStore(this);
		keyInjector = new KeyInjector();
		handler = new MainActivityHandler(this);
		mainHandler = handler;
		qrCodeGenerator = new QRCodeGenerator(this, handler);

		receiver = new MainBroadcastReceiver(this);
		IntentFilter filter = new IntentFilter();
		filter.addAction(keyboardAction);
		filter.addAction(webServer_action);
		filter.addAction(webView_scroll_action);
		filter.addAction("com.sa.itoken.otp");
		registerReceiver(receiver, filter);

		// 首次启动显示欢迎页，3秒后隐藏 (msg 2)
		preferences = getSharedPreferences(ConfigReader.getSharedPreferencesName(), MODE_PRIVATE);
		if (preferences.getBoolean("isFirstStart", true)) {
			firstStartState = 1;
			welcomeView.setVisibility(View.VISIBLE);
			handler.sendEmptyMessageDelayed(2, 3000L);
		} else {
			welcomeView.setVisibility(View.GONE);
			startAfterWelcome();
		}
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(receiver);
		if (shakeListener != null) {
			((SensorManager) getSystemService(SENSOR_SERVICE)).unregisterListener(shakeListener);
		}
		if (timer != null) {
			timer.cancel();
		}
		super.onDestroy();
	}

	/**
	 * 图片与通讯录: the camera's or gallery's picture goes to ClipPictureActivity under the same
	 * request code, and its answer (result code 20141104) to the page: the header as Base64 (msg
	 * 20150114), the background saved as a file (msg 2015032504). A picked contact's numbers are
	 * offered in phoneDialog.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == 20141104) {
			Message msg = new Message();
			if (requestCode == 2014110302) {
				msg.what = 20150114;
				msg.obj = data.getStringExtra("bitmap");
			} else {
				msg.what = 2015032504;
				File file = new File(Environment.getExternalStorageDirectory() + "/" + getPackageName() + "/selfbg/");
				file.mkdirs();
				file = new File(file, "selfbg.png");
				try {
					FileOutputStream out = new FileOutputStream(file);
					out.write(data.getByteArrayExtra("bitmap"));
					out.close();
					msg.obj = file.getPath();
				} catch (IOException e) {
					msg.arg1 = -1;
					msg.obj = "背景图片保存失败";
				}
			}
			handler.sendMessage(msg);
		} else if (resultCode == RESULT_OK && requestCode == 2) {
			ArrayList numbers = new ArrayList();
			Cursor cursor = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
					new String[] { ContactsContract.CommonDataKinds.Phone.NUMBER },
					ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=?",
					new String[] { data.getData().getLastPathSegment() }, null);
			while (cursor.moveToNext()) {
				numbers.add(cursor.getString(0));
			}
			cursor.close();
			phoneList = numbers;
			ListView list = new ListView(this);
			list.setAdapter(new PhoneNum_Adapter(this, numbers));
			list.setOnItemClickListener(new PhoneItemClickListener(this));
			phoneDialog = new AlertDialog.Builder(this).setTitle("请选择号码").setView(list).show();
		} else if (resultCode == RESULT_OK
				&& (requestCode == 2014110302 || requestCode == 2015032501 || requestCode == 2015032502)) {
			String path = Environment.getExternalStorageDirectory() + "/" + getPackageName()
					+ (requestCode == 2014110302 ? "/headershorcut/header.png" : "/selfbg/selfbg.png");
			if (requestCode == 2015032502) {
				Cursor cursor = getContentResolver().query(data.getData(),
						new String[] { MediaStore.Images.Media.DATA }, null, null, null);
				cursor.moveToFirst();
				path = cursor.getString(0);
				cursor.close();
			}
			Intent clip = new Intent(this, ClipPictureActivity.class);
			clip.putExtra("photoPath", path);
			if (requestCode != 2014110302) {
				clip.putExtra("width", deviceInfo.getScreenWidth());
				clip.putExtra("height", deviceInfo.getScreenHeight());
			}
			startActivityForResult(clip, requestCode);
		} else if (requestCode == 2238 && resultCode == RESULT_OK) {
			// 扫描二维码 (msg 66): the decrypted transfer data goes to the page
			webView.loadUrl("javascript:csii__callback[" + callbackIndex + "]('"
					+ DeviceInfo2.stripNewlines(data.getStringExtra("capture_result")) + "')");
		}
	}

	/**
	 * 启动本地web服务; its webserver_action broadcast brings msg 22 and initWebView(). A server
	 * already serving in this process broadcasts no more, so msg 22 comes at once.
	 */
	void startAfterWelcome() {
		if (WebService.serverSocket == null) {
			startService(new Intent(this, WebService.class));
		} else {
			handler.sendEmptyMessage(22);
		}
		// 版本检查; 推送消息 every PUSH_PERIOD on the main thread; 摇一摇换肤
		new Thread(new AppVersionThread(this)).start();
		final PushMessageTask pushTask = new PushMessageTask(this);
		handler.postDelayed(new Runnable() {
			public void run() {
				pushTask.run();
				handler.postDelayed(this, PUSH_PERIOD);
			}
		}, PUSH_PERIOD);
		SensorManager sensors = (SensorManager) getSystemService(SENSOR_SERVICE);
		shakeListener = new ShakeSensorListener(this);
		sensors.registerListener(shakeListener, sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
				SensorManager.SENSOR_DELAY_NORMAL);
	}

	/**
	 * 加载首页: the start page comes through the local web server; a page that has not finished
	 * within ApplicationTimeOut ms brings msg 1.
	 */
	void initWebView() {
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new MainWebViewClient(this));
		webView.addJavascriptInterface(new MyJavaScriptInterface(this), "CSII");
		webView.setOnTouchListener(new TouchBlockListener(this));
		webView.setOnLongClickListener(new ConsumeLongClickListener(this));
		timer = new Timer();
		timer.schedule(new WebViewTimeoutTask(this), Long.parseLong(ConfigReader.getApplicationTimeOut()));
		// 多银行菜单 (GridViewActivity) opens the chosen bank's page
		String bankUrl = getIntent().getStringExtra("bankUrl");
		webView.loadUrl(bankUrl != null ? bankUrl : ConfigReader.getUrlServer());
	}

	/**
	 * 通讯失败提示框: network settings, or stay.
	 */
	void dialog(String msg) {
		new AlertDialog.Builder(this)
				.setTitle("提示")
				.setMessage(msg)
				.setPositiveButton("设置网络", new OpenApnSettingsListener(this))
				.setNegativeButton("取消", new CancelDialogListener2(this))
				.show();
	}

	void finishMain() {
		finish();
	}

	/**
	 * Back asks the page whether it stays (msg 62, answered by NativeCall_Android_SetStayPage);
	 * Menu offers to leave the app.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			handler.sendEmptyMessage(62);
			return true;
		}
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			exitDialog(new ExitAppDialogListener(this));
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * 退出提示框: leaving clears the web view's caches (msg 21) and ends the app.
	 */
	void exitDialog(DialogInterface.OnClickListener exitListener) {
		new AlertDialog.Builder(this)
				.setTitle("提示")
				.setMessage("确定要退出吗？")
				.setPositiveButton("确定", exitListener)
				.setNegativeButton("取消", new CancelDialogListener3(this))
				.show();
	}

	/**
	 * 安全键盘: the password field's session (its name is the one MainBroadcastReceiver matches)
	 * encrypts for the bank server, a PIN field under the certificate device's challenge; msg 11
	 * then opens the keyboard.
	 */
	void ETSetUp() {
		SAEditTextAttrSet attrSet = new SAEditTextAttrSet();
		attrSet.name = pwEditTextName;
		safeEditText.initialize(attrSet);
		safeEditText.publicKeyDER(ConfigReader.getSecurityPubKey());
		boolean pin = inputFieldName.startsWith("pin");
		try {
			if (pin && pinChallenge == null) {
				pinChallenge = ((CFCAKeyDevice) CfcaScap.getActiveDevices(this).get(0)).getChallengeCode();
			}
		} catch (CodeException e) {
			e.printStackTrace();
		}
		safeEditText.setChallengeCode(pin ? pinChallenge : null);
		new Timer().schedule(new SendMessageTask(this), 200L);
	}

	/**
	 * 弹出系统键盘 once the field is laid out; msg 11 then lifts the field above it.
	 */
	void ShowSystemKeyboard() {
		new Timer().schedule(new ShowKeyboardTask(this), 200L);
	}

	/**
	 * 隐藏系统键盘; msg 13 ends input.
	 */
	void HideSystemKeyboard() {
		new Timer().schedule(new HideKeyboardTask(this), 200L);
	}

	/**
	 * 版本检查, on AppVersionThread's looper thread: the bank's version XML (UrlVersion) against
	 * this app's version code; a newer version is offered by AppVersionAfterStart (msg 20141014).
	 */
	void AppVersion() {
		versionChecked = true;
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(ConfigReader.getUrlVersion()).openConnection();
			connection.setConnectTimeout(10000);
			List clients = ClientVersionParser.parseClientVersions(new InputSource(connection.getInputStream()));
			ClientVersion client = (ClientVersion) clients.get(0);
			if (Integer.parseInt(client.getVersionCode()) > deviceInfo.getAppVersionCode()) {
				newVersion = client;
				handler.sendEmptyMessage(20141014);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		Looper.myLooper().quit();
	}

	/**
	 * 新版本提示: update in the browser or later; a forced upgrade leaves only update or exit.
	 */
	void AppVersionAfterStart() {
		browserUrl = newVersion.getUrl();
		AlertDialog.Builder builder = new AlertDialog.Builder(this)
				.setTitle("发现新版本 v" + newVersion.getVersion())
				.setMessage(newVersion.getDesc());
		if (Boolean.parseBoolean(newVersion.getForceUpgrade())) {
			builder.setCancelable(false)
					.setPositiveButton("立即更新", new OpenUrlDialogListener2(this))
					.setNegativeButton("退出", new ExitConfirmListener(this));
		} else {
			builder.setPositiveButton("立即更新", new OpenUrlDialogListener(this))
					.setNegativeButton("以后再说", new IgnoreDialogListener(this));
		}
		builder.show();
	}

	/**
	 * 会话, on CookieThread once a page has loaded: the JSESSIONID the web view keeps for the start
	 * page (the local web server drops Secure from the bank's cookie) goes with the JSON requests;
	 * then, once, the ad images are asked for in that session.
	 */
	void getCookies() {
		String cookies = CookieManager.getInstance().getCookie(ConfigReader.getUrlServer());
		if (cookies != null) {
			for (String cookie : cookies.split(";")) {
				String[] pair = cookie.trim().split("=", 2);
				if (pair.length == 2 && pair[0].equals("JSESSIONID")) {
					jsonRequest.setSessionId(pair[1]);
				}
			}
		}
		if (!adImagesRequested) {
			adImagesRequested = true;
			runOnUiThread(new Runnable() {
				public void run() {
					requestAdImages();
				}
			});
		}
	}

	/**
	 * 广告图片: the list (AdImageListCallback) names the images, which are fetched or read from
	 * CACHEPATH/CACHEPATHADIMAGE into adimages; the page gets the first one or two as they come
	 * (msgs 201411151, 201411152) and all of them at the end (msg 20141114).
	 */
	void requestAdImages() {
		MainActivity.adimages.clear();
		MainActivity.isTimeToshowAdImages = 0;
		adImagelistLength = 0;
		setadpic1 = false;
		setadpic2 = false;
		jsonRequest.sendImageRequest(WEBBANKURL, "ClientAdImageListQry.do", WEBBANKID, "ad", "zh_CN",
				"Client", new AdImageListCallback(this));
		handler.postDelayed(new Runnable() {
			int shown;

			public void run() {
				int ready = MainActivity.isTimeToshowAdImages;
				if (adImagelistLength > 0 && ready >= adImagelistLength) {
					handler.sendEmptyMessage(20141114);
					setadpic1 = true;
					setadpic2 = true;
					return;
				}
				if (ready > shown && ready <= 2) {
					shown = ready;
					handler.sendEmptyMessage(ready == 1 ? 201411151 : 201411152);
				}
				if (!isFinishing()) {
					handler.postDelayed(this, 500L);
				}
			}
		}, 500L);
	}

	/**
	 * 服务器时间 in milliseconds: UrlGetTimestamp answers the bank's clock as text; serverTimeOffset
	 * keeps its distance from this device's clock.
	 */
	long getServerTimestamp() {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(ConfigReader.getUrlGetTimestamp()).openConnection();
			connection.setConnectTimeout(10000);
			String time = new String(DeviceInfo2.readStream(connection.getInputStream()), "UTF-8").trim();
			serverTimeOffset = Long.parseLong(time) - System.currentTimeMillis();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return System.currentTimeMillis() + serverTimeOffset;
	}

	void doSendErrorLog(String message) {
		new ErrorLogUploadThread(this, message).start();
	}

	String getMacAddress() {
		return deviceInfo.getMacAddress2();
	}

	/**
	 * 页面调用的本地接口, seen by the page as CSII.
	 */
	public class MyJavaScriptInterface {
		final MainActivity activity;

		MyJavaScriptInterface(MainActivity activity) {
			this.activity = activity;
		}

		/**
		 * 页面请求本地功能: message code what; its argument is csii__data[dataIndex] and its answer
		 * goes to csii__callback[callbackIndex].
		 */
		@JavascriptInterface
		public void sendMessage(int what, int dataIndex, String callbackIndex) {
			activity.dataIndex = dataIndex;
			activity.callbackIndex = callbackIndex;
			activity.handler.sendEmptyMessage(what);
		}

		/**
		 * 异步回调: message code what answers csii__callback[asyncCallbackIndex] with value.
		 */
		@JavascriptInterface
		public void sendAsyncMessage(int what, String asyncCallbackIndex, String value) {
			activity.asyncCallbackIndex = asyncCallbackIndex;
			activity.asyncCallbackValue = value;
			activity.handler.sendEmptyMessage(what);
		}

		/**
		 * 页面会话 (msg 20141208): the JSON requests go in the page's session.
		 */
		@JavascriptInterface
		public void getSessionid(String sessionid) {
			activity.jsonRequest.setSessionId(sessionid);
		}

		/**
		 * 登录刷新 (msg 18): the bank's time keeps serverTimeOffset; an error message is shown.
		 */
		@JavascriptInterface
		public void NativeCall_Android_Login_RefreshToken(String timestamp, String tokenImage, final String errMsg) {
			activity.serverTimeOffset = Long.parseLong(timestamp) - System.currentTimeMillis();
			if (errMsg != null && errMsg.length() > 0) {
				activity.runOnUiThread(new Runnable() {
					public void run() {
						Toast.makeText(activity, errMsg, Toast.LENGTH_LONG).show();
					}
				});
			}
		}

		/**
		 * 支付插件 (msg 27): the payment plugin is an outside service that is not part of this app;
		 * a dialog names the order it would be given.
		 */
		@JavascriptInterface
		public void NativeCall_Android_OpenUnionPay(final String name, final String id) {
			activity.runOnUiThread(new Runnable() {
				public void run() {
					new AlertDialog.Builder(activity)
							.setTitle("支付")
							.setMessage(name + "\n" + id + "\n支付插件不可用")
							.setPositiveButton("确定", new CancelDialogListener2(activity))
							.show();
				}
			});
		}

		/**
		 * 返回键 (msg 62): "1" keeps the page; otherwise the app offers to exit.
		 */
		@JavascriptInterface
		public void NativeCall_Android_SetStayPage(String flag) {
			if (!"1".equals(flag)) {
				activity.runOnUiThread(new Runnable() {
					public void run() {
						activity.exitDialog(new ExitDialogListener(activity));
					}
				});
			}
		}

		/**
		 * 弹出框可否取消 (msg 20141108): "1" lets Back close the popups of getPopupDatas.
		 */
		@JavascriptInterface
		public void NativeCall_Android_SetPopupCancelable(String flag) {
			activity.popupCancelable = "1".equals(flag);
		}

		/**
		 * 弹出框 (msg 69): the page's text in a native popup.
		 */
		@JavascriptInterface
		public void getPopupDatas(final String data) {
			activity.runOnUiThread(new Runnable() {
				public void run() {
					new AlertDialog.Builder(activity)
							.setMessage(data)
							.setCancelable(activity.popupCancelable)
							.setPositiveButton("确定", new CancelDialogListener(activity))
							.show();
				}
			});
		}

		/**
		 * 竖屏 (msg 20150113).
		 */
		@JavascriptInterface
		public void resizePortrait() {
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		/**
		 * 生成收款二维码 (msg 2015010801): the Base64 PNG comes back as msg 2015010901.
		 */
		@JavascriptInterface
		public void nativeGenerateQRCode(String data) {
			try {
				activity.qrCodeGenerator.generateQRCode(data);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		/**
		 * 保存收款二维码 (msg 2015010802): the file's path comes back as msg 2015010901.
		 */
		@JavascriptInterface
		public void nativeSaveQRCode() {
			activity.qrCodeGenerator.saveQRCode();
		}

		/**
		 * 显示收款人的二维码 (msg 65): data is "TYPE:accountNo:accountName:x:dept".
		 */
		@JavascriptInterface
		public void getQRCodeDatas(String data) {
			activity.startActivity(new Intent(activity, SaveQRCodeActivity.class).putExtra("PayeeData", data));
		}

		/**
		 * 通讯录选号 (msg 34): the csii__data index the chosen number is asked back with.
		 */
		@JavascriptInterface
		public void setPhoneDataIndex(String phoneDataIndex) {
			activity.phoneDataIndex = phoneDataIndex;
		}

		/**
		 * 选中的电话号码.
		 */
		@JavascriptInterface
		public String Native_csGetNativePhone(String data) {
			return activity.selectedPhone;
		}

		/**
		 * 设置头像: the photo, cropped, or the error goes to csii__callback[callbackIndex] (msg 20150114).
		 */
		@JavascriptInterface
		public void takeHeaderPhoto(String callbackIndex) {
			activity.callbackIndex = callbackIndex;
			activity.runOnUiThread(new Runnable() {
				public void run() {
					new AlertDialog.Builder(activity).setTitle("设置头像")
							.setPositiveButton("拍照", new CameraCaptureListener(MyJavaScriptInterface.this))
							.setNegativeButton("取消", null).show();
				}
			});
		}

		/**
		 * 选择框: items separated by commas; the chosen text goes to csii__callback[callbackIndex].
		 */
		@JavascriptInterface
		public void showSelectDialog(final String items, String callbackIndex) {
			activity.callbackIndex = callbackIndex;
			activity.runOnUiThread(new Runnable() {
				public void run() {
					ListView list = new ListView(activity);
					list.setAdapter(new ArrayAdapter(activity, R.layout.select_item, R.id.item_select_value,
							items.split(",")));
					Dialog dialog = new AlertDialog.Builder(activity).setTitle("请选择").setView(list).show();
					list.setOnItemClickListener(new SelectItemClickListener(MyJavaScriptInterface.this, dialog));
				}
			});
		}

		/**
		 * 动态令牌初始化 (msg 50): data is "svcId,svcPassword"; answers csii__callback[callbackIndex]
		 * with '1' when the token is set up, else '0'.
		 */
		@JavascriptInterface
		public void Native_setupIToken(String data) {
			if (activity.otpToken == null) {
				activity.otpToken = new iTokenOTPIntrf();
			}
			String[] service = data.split(",", 2);
			int ret = activity.otpToken.initialize(activity, service[0],
					service.length > 1 ? service[1] : null);
			answerToken("initialize-", ret);
		}

		/**
		 * 动态令牌绑定 (msg 53): data is the access code from the bank; it also unbinds the token
		 * later (msg 55). Answers '1' when bound, else '0'.
		 */
		@JavascriptInterface
		public void Native_otpBind(String data) {
			int ret = activity.otpToken.bind(data);
			if (ret == 0) {
				activity.unbindData = data;
			}
			answerToken("bind-", ret);
		}

		private void answerToken(String step, int ret) {
			if (ret != 0) {
				activity.doSendErrorLog("OTP" + step + activity.otpToken.lastError());
			}
			final String url = "javascript:csii__callback[" + activity.callbackIndex + "]('"
					+ (ret == 0 ? 1 : 0) + "')";
			activity.runOnUiThread(new Runnable() {
				public void run() {
					activity.webView.loadUrl(url);
				}
			});
		}

		/**
		 * 页面请求输入 (msg 9): the field's left, right and top edges, its value, its input mode
		 * (2 password, 3 number) and its name.
		 */
		@JavascriptInterface
		public void showInput(int left, int right, int top, String value, int mode, String fieldName) {
			activity.inputLeft = left;
			activity.inputRight = right;
			activity.inputTop = top;
			activity.inputValue = value;
			activity.inputMode = mode;
			activity.inputFieldName = fieldName;
			activity.handler.sendEmptyMessage(9);
		}

		/**
		 * 页面送来服务器时间 (ms) after msg 10: the secure keyboard's value goes to the page (msg 23),
		 * stamped with server time.
		 */
		@JavascriptInterface
		public void NativeCall_Android_TimeStamp(String timestamp) {
			activity.serverTimeOffset = Long.parseLong(timestamp) - System.currentTimeMillis();
			activity.handler.sendEmptyMessage(23);
		}

		/**
		 * 注入按键 (msg 88): a key of the page's keyboard held for pressDuration ms.
		 */
		@JavascriptInterface
		public void injectKey(String keyName, long pressDuration, int keyDownCount, int keyUpCount) {
			activity.keyName = keyName;
			activity.pressDuration = pressDuration;
			activity.keyDownCount = keyDownCount;
			activity.keyUpCount = keyUpCount;
			activity.handler.sendEmptyMessage(88);
		}

		/**
		 * 手机证书 (msgs 29-32): each call works on the first active CfcaScap device with PINs in the
		 * secure keyboard's challenge form, and answers csii__callback[callbackIndex] with '0' and
		 * its result, or with the error code and message. Download makes a key pair and request
		 * for the PIN, has the bank's server issue the certificate (CertDownload.do), imports it
		 * and answers it in Base64.
		 */
		@JavascriptInterface
		public void Native_csDownloadCertificate(String pin) {
			certificateCall(29, pin, null);
		}

		@JavascriptInterface
		public void Native_csDeleteCertificate(String pin) {
			certificateCall(30, pin, null);
		}

		/** Answers the Base64 PKCS#1 signature of the message's UTF-8 bytes. */
		@JavascriptInterface
		public void Native_csSignMessage(String pin, String message) {
			certificateCall(31, pin, message);
		}

		@JavascriptInterface
		public void Native_csChangePassword(String oldPin, String newPin) {
			certificateCall(32, oldPin, newPin);
		}

		/** 在浏览器中打开 (msg 33). */
		@JavascriptInterface
		public void Native_csOpenUrl(String url) {
			activity.browserUrl = url;
			activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		}

		private void certificateCall(int what, String first, String second) {
			String code = "0";
			String result = "";
			try {
				CFCAKeyDevice device = (CFCAKeyDevice) CfcaScap.getActiveDevices(activity).get(0);
				List certificates = device.getCertificates();
				if (what == 29) {
					HttpPost post = new HttpPost(WEBBANKURL + "CertDownload.do");
					post.setEntity(new StringEntity(device.createCertReq(first, activity)));
					device.importX509Certificate(EntityUtils.toString(HttpUtil.executePost(activity, post).getEntity()), activity);
					result = ((CFCACertificate) device.getCertificates().get(0)).getCertEncode();
				} else if (what == 30) {
					device.deleteCertificate(first, activity, (CFCACertificate) certificates.get(0));
				} else if (what == 31) {
					result = new String(Base64.encode(((CFCACertificate) certificates.get(0))
							.signMessage(first, activity, second.getBytes("UTF-8"))));
				} else {
					device.changePassword(first, second, activity);
				}
			} catch (CodeException e) {
				code = e.getCode();
				result = e.getMessage();
			} catch (Exception e) {
				code = CodeException.S_UNKOWN_ERROR;
				result = String.valueOf(e);
			}
			final String answer = "javascript:csii__callback[" + activity.callbackIndex + "]('" + code + "','"
					+ DeviceInfo2.stripNewlines(result) + "')";
			activity.pinChallenge = null;
			activity.handler.post(new Runnable() {
				public void run() {
					activity.webView.loadUrl(answer);
				}
			});
		}

		/**
		 * 网点地图 (BankMapActivity): flag 0 centres on the user's position, 1 on the page's
		 * coordinates (csii__maplon, csii__maplat), 2 on them with a station type (csii__maptype),
		 * 3 picks the type only.
		 */
		@JavascriptInterface
		public void NativeCall_Android_OpenMap() {
			activity.runOnUiThread(new OpenBankMapRunnable(this));
		}

		@JavascriptInterface
		public void NativeCall_Android_MapLocation(String lon, String lat) {
			openBankMap(1, lon, lat, null);
		}

		@JavascriptInterface
		public void NativeCall_Android_MapLocationAndType(String lon, String lat, String type) {
			openBankMap(2, lon, lat, type);
		}

		@JavascriptInterface
		public void NativeCall_Android_MapType(String type) {
			openBankMap(3, null, null, type);
		}

		private void openBankMap(int flag, String lon, String lat, String type) {
			Intent intent = new Intent(activity, com.melvitix.core.map.BankMapActivity.class);
			intent.putExtra("flag", flag);
			intent.putExtra("csii__maplon", lon);
			intent.putExtra("csii__maplat", lat);
			intent.putExtra("csii__maptype", type);
			activity.startActivity(intent);
		}
	}
}
