package com.melvitix.mobilebank;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import cfca.mobile.exception.CodeException;
import cfca.mobile.scap.CFCACertificate;
import cfca.mobile.scap.CFCAKeyDevice;
import cfca.mobile.scap.CfcaScap;

import com.google.zxing.activity.QRCodeGenerator;
import com.google.zxing.activity.SaveQRCodeActivity;
import com.melvitix.config.ConfigReader;
import com.melvitix.core.model.DeviceInfo2;
import com.melvitix.core.webserver.WebService;
import com.melvitix.http.ApiRequester;
import com.melvitix.http.HttpUtil;
import com.melvitix.keyevent.KeyInjector;
import com.melvitix.model.KeyValueBean;
import com.melvitix.util.SelfBackgroundStore;
import com.sa.isecurity.plugin.SAEditText;
import com.sa.itoken.iTokenCBInterface;
import com.sa.itoken.iTokenOTPIntrf;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;
import org.bouncycastle.util.encoders.Base64;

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

	// 二维码
	QRCodeGenerator qrCodeGenerator;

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

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 扫描二维码 (msg 66): the decrypted transfer data goes to the page
		if (requestCode == 2238 && resultCode == RESULT_OK) {
			webView.loadUrl("javascript:csii__callback[" + callbackIndex + "]('"
					+ DeviceInfo2.stripNewlines(data.getStringExtra("capture_result")) + "')");
		}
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
			activity.handler.post(new Runnable() {
				public void run() {
					activity.webView.loadUrl(answer);
				}
			});
		}
	}
}
