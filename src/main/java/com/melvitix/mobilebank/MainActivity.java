package com.melvitix.mobilebank;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.activity.QRCodeGenerator;
import com.google.zxing.activity.SaveQRCodeActivity;
import com.melvitix.config.ConfigReader;
import com.melvitix.core.model.DeviceInfo2;
import com.melvitix.core.view.ResizeLayout;
import com.melvitix.core.webserver.WebService;
import com.melvitix.http.ApiRequester;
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
	DeviceInfo2 util;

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
		((ResizeLayout) rootLayout).setSizeListener(new ScrollRangeListener(this));
		new SoftKeyboardStateHelper(rootLayout, new SoftKeyboardListener(this));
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
			list.setOnItemClickListener(new BankItemClickListener(this));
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
				clip.putExtra("width", util.getScreenWidth());
				clip.putExtra("height", util.getScreenHeight());
			}
			startActivityForResult(clip, requestCode);
		} else if (requestCode == 2238 && resultCode == RESULT_OK) {
			// 扫描二维码 (msg 66): the decrypted transfer data goes to the page
			webView.loadUrl("javascript:csii__callback[" + callbackIndex + "]('"
					+ DeviceInfo2.stripNewlines(data.getStringExtra("capture_result")) + "')");
		}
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

	/**
	 * 安全键盘: the password field's session (its name is the one MainBroadcastReceiver matches)
	 * encrypts for the bank server; msg 11 then opens the keyboard.
	 */
	void ETSetUp() {
		SAEditTextAttrSet attrSet = new SAEditTextAttrSet();
		attrSet.name = pwEditTextName;
		safeEditText.initialize(attrSet);
		safeEditText.publicKeyDER(ConfigReader.getSecurityPubKey());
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
