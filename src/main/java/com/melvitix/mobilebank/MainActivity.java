package com.melvitix.mobilebank;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.melvitix.config.ConfigReader;
import com.melvitix.core.model.DeviceInfo2;
import com.melvitix.core.webserver.WebService;
import com.melvitix.http.ApiRequester;
import com.melvitix.keyevent.KeyInjector;
import com.melvitix.model.KeyValueBean;
import com.melvitix.util.SelfBackgroundStore;
import com.sa.isecurity.plugin.SAEditText;
import com.sa.itoken.iTokenCBInterface;
import com.sa.itoken.iTokenOTPIntrf;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

/**
 * 主页面: the bank's web pages in a web view, loaded through the local web server (WebService),
 * with the page bridge CSII and native input over the page's fields. MainActivityHandler does
 * the work its messages ask for.
 */
public class MainActivity extends Activity {

	// 银行服务器地址和银行号 (JSON requests)
	public static String WEBBANKURL = ConfigReader.getUrlServerIp() + "/pmbweb1/";
	public static String WEBBANKID = "";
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
	DeviceInfo2 util;

	// 页面输入框 (system keyboard and safe keyboard)
	EditText inputEditText;
	SAEditText safeEditText;
	String inputFieldName = "";
	String inputValue = "";
	int inputMode;
	String safeKeyboardFlag = "0";
	int inputLeft;
	int inputRight;
	int inputTop;
	View inputOverlay;
	boolean inputFinished;
	boolean pendingClick;
	float touchX;
	float touchY;
	boolean touched;
	int scrollOffset;
	int scrollDistance;
	boolean safeKeyboardReady;
	int keyboardHeight;
	View keyboardLayout;
	View keyboardPanel;
	int keyboardType;
	int keyboardMode;
	String keyboardFlag = "0";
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
	String[] hotbankids;
	SelfBackgroundStore selfBgStore;

	// 通讯录电话选择
	List phoneList;
	String selectedPhone;
	Dialog phoneDialog;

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
		versionText = (TextView) findViewById(R.id.versionText);
		copyrightText = (TextView) findViewById(R.id.copyrightText);

		util = new DeviceInfo2(this);
		CACHEPATH = getCacheDir().getPath();
		jsonRequest = new ApiRequester(this);
		selfBgStore = new SelfBackgroundStore(this);
		keyInjector = new KeyInjector();
		handler = new MainActivityHandler(this);
		mainHandler = handler;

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
		if (timer != null) {
			timer.cancel();
		}
		super.onDestroy();
	}

	/**
	 * 启动本地web服务; its webserver_action broadcast brings msg 22 and initWebView().
	 */
	void startAfterWelcome() {
		startService(new Intent(this, WebService.class));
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
		webView.loadUrl(ConfigReader.getUrlServer());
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

	void ETSetUp() {
	}

	void ShowSystemKeyboard() {
	}

	void HideSystemKeyboard() {
	}

	void AppVersion() {
		versionChecked = true;
	}

	void AppVersionAfterStart() {
	}

	void getCookies() {
	}

	/**
	 * 服务器时间 in milliseconds.
	 */
	long getServerTimestamp() {
		return System.currentTimeMillis() + serverTimeOffset;
	}

	void doSendErrorLog(String message) {
		new ErrorLogUploadThread(this, message).start();
	}

	String getMacAddress() {
		return util.getMacAddress2();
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
