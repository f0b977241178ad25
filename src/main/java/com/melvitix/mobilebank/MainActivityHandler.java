/*
 * Turns message codes posted to the activity's mainHandler into work on MainActivity's views,
 * preferences and WebView, and runs each one on the handler's looper thread. Most codes take their
 * inputs from fields of the shared activity, such as callbackIndex, dataIndex, inputMode and the
 * input rectangle, rather than from the Message, so a sender must set those fields before posting.
 * Results for the page go out as javascript: URLs through webView.loadUrl. Each URL either calls
 * csii__callback at an index or asks the page, through androidGetValue, to make a named native
 * call. Text input uses a group of codes: 9 shows a native field over the page, 11 and 12 move it
 * and the page clear of the keyboard, 10 and 23 send the value back, and 13 resets input state and
 * may replay a click through code 3.
 */
package com.melvitix.mobilebank;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CacheManager;
import android.widget.RelativeLayout;

import com.melvitix.config.ConfigReader;
import com.melvitix.core.model.DeviceInfo2;
import com.melvitix.util.ImageUtils;
import com.google.zxing.activity.CaptureActivity;

import java.io.File;
import java.util.Timer;

import org.json.JSONException;
import org.json.JSONObject;

final class MainActivityHandler extends Handler {

	MainActivityHandler(MainActivity mainActivity) {
		this.activity = mainActivity;
	}

	/**
	 * Dispatches on msg.what, and a code with no case is ignored because the switch has no
	 * default. Only codes 88, 20150114, 2015010901 and 2015032504 read msg.arg1 or msg.obj.
	 */
	public final void handleMessage(Message msg) {
		switch (msg.what) {
		
		// Ends the loading state by hiding the progress bar and removing the loading view from the
		// root layout.
		case 0:
			this.activity.setProgressBarVisibility(false);
			this.activity.rootLayout.removeView(this.activity.loadingView);
			break;
		case 1:
			this.activity.dialog("通讯失败，请检查网络连接！");
			break;
		// Hides the welcome view. When firstStartState is 1 it first queues code 4, which clears
		// the isFirstStart preference, and then calls startAfterWelcome.
		case 2:
			if (this.activity.firstStartState == 1) {
				this.activity.mainHandler.sendEmptyMessage(4);
				this.activity.startAfterWelcome();
			}
			this.activity.welcomeView.setVisibility(View.GONE);
			break;
		
		case 3:
			// replay the pending click, then send a click outside the page
			if (this.activity.touchX != 0 && this.activity.touchY != 0) {
				MotionEvent downEvent = MotionEvent.obtain(SystemClock.uptimeMillis(),
						SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, this.activity.touchX, this.activity.touchY + this.activity.scrollOffset, 0);
				this.activity.dispatchTouchEvent(downEvent);
				MotionEvent upEvent = MotionEvent.obtain(SystemClock.uptimeMillis(),
						SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, this.activity.touchX, this.activity.touchY + this.activity.scrollOffset, 0);
				this.activity.dispatchTouchEvent(upEvent);
			}
			// The reset click lands at (-100, -scrollOffset-100), outside the WebView, with its up
			// time 100 ms after its down time. All pending-click fields are then cleared, so a
			// later code 3 sends only the reset click.
			long eventTime = SystemClock.uptimeMillis();
			long upTime = SystemClock.uptimeMillis() + 100;
			MotionEvent resetDownEvent = MotionEvent.obtain(eventTime, upTime, MotionEvent.ACTION_DOWN, -100,
					-this.activity.scrollOffset - 100, 0);
			MotionEvent resetUpEvent = MotionEvent.obtain(eventTime, upTime, MotionEvent.ACTION_UP, -100,
					-this.activity.scrollOffset - 100, 0);
			this.activity.webView.dispatchTouchEvent(resetDownEvent);
			this.activity.webView.dispatchTouchEvent(resetUpEvent);
			this.activity.touchX = 0;
			this.activity.touchY = 0;
			this.activity.scrollOffset = 0;
			this.activity.pendingClick = false;
			break;
		case 4:
			// Writes isFirstStart as false synchronously with commit, so the flag is stored before
			// the handler returns.
			SharedPreferences.Editor editor = this.activity.preferences.edit();
			editor.putBoolean("isFirstStart", false);
			editor.commit();
			break;
		case 9:
			this.activity.webView.loadUrl("javascript:csii__inputNull()");
			// The native field sits inside the web input's rectangle, inset 10 px from its left
			// and top and 10 px narrower. For example, inputLeft 40, inputRight 300 and inputTop
			// 100 give width 250 placed at (50, 110).
			RelativeLayout.LayoutParams inputParams = new RelativeLayout.LayoutParams(
					this.activity.inputRight - this.activity.inputLeft - 10, RelativeLayout.LayoutParams.WRAP_CONTENT);
			inputParams.leftMargin = this.activity.inputLeft + 10;
			inputParams.topMargin = this.activity.inputTop + 10;
			
			// The secure field is used only when inputMode is 2 and safeKeyboardFlag is "1". Every
			// other case uses the plain EditText, with a decimal number keyboard for mode 3 and
			// text for the rest.
			if ((this.activity.inputMode == 2)
					&& (this.activity.safeKeyboardFlag.equals("1"))) {
				this.activity.safeEditText.setLayoutParams(inputParams);
				this.activity.safeEditText.setVisibility(View.VISIBLE);
				this.activity.safeEditText.requestFocus();
				this.activity.safeEditText.setCursorVisible(false);
				this.activity.safeEditText.clear();
				this.activity.ETSetUp();
			} else {
				this.activity.inputEditText.setLayoutParams(inputParams);
				if (this.activity.inputMode == 3) {
					this.activity.inputEditText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
				} else {
					this.activity.inputEditText.setInputType(InputType.TYPE_CLASS_TEXT);
				}
				this.activity.inputEditText.setVisibility(View.VISIBLE);
				this.activity.inputEditText.requestFocus();
				// Copies the page's current value in and puts the cursor at its end before the
				// system keyboard opens.
				this.activity.inputEditText.setText(this.activity.inputValue);
				this.activity.inputEditText.setSelection(this.activity.inputValue.length());
				this.activity.ShowSystemKeyboard();
			}
			break;
		// Sends the typed text back with csii__InputContent(value, field), both escaped by
		// jsString, then clears the field name and hides the plain field. In secure mode the field
		// stays, and only the page's timestamp call is requested.
		case 10:

			if (this.activity.inputMode == 2) {
				if (this.activity.safeKeyboardFlag.equals("1")) {
					this.activity.webView
							.loadUrl("javascript:androidGetValue(\"CSII.NativeCall_Android_TimeStamp(csii__timestamp)\")");
				} else {
					this.activity.webView.loadUrl("javascript:csii__InputContent('"
							+ jsString(this.activity.inputEditText.getText()) + "','"
							+ jsString(this.activity.inputFieldName) + "')");
					this.activity.inputFieldName = "";
					this.activity.inputEditText.setText("");
					this.activity.inputEditText.setVisibility(View.GONE);
				}
			} else {
				this.activity.webView.loadUrl("javascript:csii__InputContent('"
						+ jsString(this.activity.inputEditText.getText())
						+ "','" + jsString(this.activity.inputFieldName) + "')");
				this.activity.inputFieldName = "";
				this.activity.inputEditText.setText("");
				this.activity.inputEditText.setVisibility(View.GONE);
			}
			break;
		case 11:
			this.activity.inputOverlay.setVisibility(View.VISIBLE);
			RelativeLayout.LayoutParams keyboardParams = new RelativeLayout.LayoutParams(
					this.activity.inputRight - this.activity.inputLeft - 10, RelativeLayout.LayoutParams.WRAP_CONTENT);
			keyboardParams.leftMargin = this.activity.inputLeft + 10;
			Rect rect = new Rect();
			this.activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
			int frameTop = rect.top;
			int screenHeight = this.activity.deviceInfo.getScreenHeight();
			int visibleHeight = screenHeight - frameTop;
			// Estimates the secure keyboard height from the screen width, using integer math
			// evaluated left to right: a width of 480 gives 5*38400=192000, then /10=19200, then
			// /48=400.
			int keyboardHeight = 5 * (80 * this.activity.deviceInfo.getScreenWidth()) / 10 / 48;
			if ((this.activity.inputMode == 2)
					&& (this.activity.safeKeyboardFlag.equals("1"))) {
				// If the input would fall under the secure keyboard, the field is pinned just
				// above it and the page scrolls. With screen height 800, frame top 25 (visible
				// 775) and keyboard 400, an inputTop of 500 exceeds 345, so topMargin is 325 and
				// scrollDistance is 500-255=245, which is also kept in scrollOffset for code 3.
				if (this.activity.inputTop > visibleHeight - 30 - keyboardHeight) {
					keyboardParams.topMargin = visibleHeight - 50 - keyboardHeight;
					this.activity.scrollDistance = this.activity.inputTop - (visibleHeight - 60 - 60 - keyboardHeight);
					this.activity.scrollOffset = this.activity.scrollDistance;
				} else {
					keyboardParams.topMargin = this.activity.inputTop + 10;
				}
			} else if (this.activity.inputTop > visibleHeight / 5 * 3) {
				keyboardParams.topMargin = visibleHeight / 5 * 2 + 10;
				this.activity.scrollDistance = this.activity.inputTop - visibleHeight / 5 * 2;
			} else {
				keyboardParams.topMargin = this.activity.inputTop + 10;
			}
			if ((this.activity.inputMode == 2)
					&& (this.activity.safeKeyboardFlag.equals("1"))) {
				this.activity.safeEditText.setLayoutParams(keyboardParams);
			} else {
				this.activity.inputEditText.setLayoutParams(keyboardParams);
				this.activity.inputEditText.requestFocus();
			}
			this.activity.webView.scrollTo(0, this.activity.scrollDistance);
			// scrollDistance is reset after use, so a stale value does not carry into a later code
			// 11 or 12.
			this.activity.scrollDistance = 0;
			if ((this.activity.inputMode == 2)
					&& (this.activity.safeKeyboardFlag.equals("1"))) {
				// Opens the secure keyboard and schedules SafeKeyboardReadyTask on a new Timer
				// after 1000 ms, so the task runs on the Timer's thread and not this handler's.
				this.activity.safeEditText.openSAKbd();
				(new Timer()).schedule(new SafeKeyboardReadyTask(this), 1000L);
			}
			break;
		// Instead of scrolling, shifts the whole WebView up with a negative top margin, then
		// toggles the soft keyboard. With screen height 800, an inputTop of 500 exceeds 320, so
		// scrollDistance is 500-160=340 and topMargin is -350; the extra 10 px applies only when
		// there is a shift.
		case 12:
			this.activity.inputOverlay.setVisibility(View.VISIBLE);
			int fullHeight = this.activity.deviceInfo.getScreenHeight();
			if (this.activity.inputTop > fullHeight / 5 * 2) {
				this.activity.scrollDistance = this.activity.inputTop - 1 * fullHeight / 5;
			}
			RelativeLayout.LayoutParams webViewParams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
			if (this.activity.scrollDistance == 0) {
				webViewParams.topMargin = 0 - this.activity.scrollDistance;
			} else {
				webViewParams.topMargin = 0 - this.activity.scrollDistance - 10;
			}
			webViewParams.leftMargin = 0;
			this.activity.webView.setLayoutParams(webViewParams);
			this.activity.scrollDistance = 0;
			((InputMethodManager) this.activity.getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, InputMethodManager.HIDE_NOT_ALWAYS);
			break;
		case 13:
			// Ends input by resetting inputMode to 0, marking input finished and scrolling the
			// page to the top. It queues code 3 if a click was held back during input.
			this.activity.inputMode = 0;
			this.activity.inputFinished = true;
			this.activity.webView.scrollTo(0, 0);
			if (this.activity.pendingClick) {
				this.activity.mainHandler.sendEmptyMessage(3);
			}
			return;
		case 17:
			// Writes device fields into page variables through androidSetValue. csii__deviceimei
			// and csii__deviceid both get getDeviceId2.
			this.activity.webView.loadUrl("javascript:androidSetValue(\"csii__devicevendor='"
					+ this.activity.deviceInfo.getPlatform() + "'\")");
			this.activity.webView.loadUrl("javascript:androidSetValue(\"csii__devicescreen='"
					+ this.activity.deviceInfo.getScreenSize() + "'\")");
			this.activity.webView.loadUrl("javascript:androidSetValue(\"csii__devicename='"
					+ this.activity.deviceInfo.getModel() + "'\")");
			this.activity.webView.loadUrl("javascript:androidSetValue(\"csii__macaddress='"
					+ this.activity.getMacAddress() + "'\")");
			this.activity.webView.loadUrl("javascript:androidSetValue(\"csii__deviceimei='"
					+ this.activity.deviceInfo.getDeviceId2() + "'\")");
			this.activity.webView.loadUrl("javascript:androidSetValue(\"csii__deviceid='"
					+ this.activity.deviceInfo.getDeviceId2() + "'\")");
			break;
		case 18:
			// Asks the page to make the refresh-token native call with its timestamp, token image
			// and error-message variables.
			this.activity.webView
					.loadUrl("javascript:androidGetValue(\"CSII.NativeCall_Android_Login_RefreshToken(csii__timestamp,csii__tokenimage,csii__errmsg)\")");
			break;
		case 21:
			// Clears the WebView cache and history when a WebView exists. It then deletes the
			// entries directly inside the cache base directory, the directory itself and the
			// webviewCache.db database; deletion goes only one level deep.
			if (this.activity.webView != null) {
				this.activity.webView.clearCache(true);
				this.activity.webView.clearHistory();
			}

			File cacheDir = CacheManager.getCacheFileBaseDir();
			if (cacheDir != null && cacheDir.exists() && cacheDir.isDirectory()) {
				File[] children = cacheDir.listFiles();
				for (File child : children) {
					child.delete();
				}
				cacheDir.delete();
			}
			this.activity.deleteDatabase("webviewCache.db");
			break;
		case 22:
			// Rebuilds the WebView through initWebView.
			this.activity.initWebView();
			break;
		case 23:
			// Sends the display text to the field itself and the encrypted value to a companion
			// field named after it, for example "pwd" and "pwd_encrypted". The encryption
			// timestamp is local time plus serverTimeOffset, kept as a string in encryptTimestamp.
			String cipherVal = this.activity.inputFieldName + "_encrypted";
			this.activity.encryptTimestamp = System.currentTimeMillis()
					+ this.activity.serverTimeOffset + "";
			this.activity.webView.loadUrl("javascript:csii__InputContent('"
					+ jsString(this.activity.safeEditText.getText()) + "','"
					+ jsString(this.activity.inputFieldName)
					+ "')");
			// A field whose name starts with "pin" gets getPinValue's result, written after a
			// first call to the same companion field. Any other name gets getValue.
			if (this.activity.inputFieldName.startsWith("pin")) {
				this.activity.webView.loadUrl("javascript:csii__InputContent('"
						+ null + "','" + jsString(cipherVal) + "')");
				this.activity.webView.loadUrl("javascript:csii__InputContent('"
						+ jsString(this.activity.safeEditText.getPinValue(this.activity.encryptTimestamp)) + "','"
						+ jsString(cipherVal) + "')");
			} else {
				this.activity.webView.loadUrl("javascript:csii__InputContent('"
						+ jsString(this.activity.safeEditText.getValue(this.activity.encryptTimestamp)) + "','"
						+ jsString(cipherVal) + "')");
			}
			// Clears the field name and the secure field and hides it, so the next code 9 starts
			// empty.
			this.activity.inputFieldName = "";
			this.activity.safeEditText.clear();
			this.activity.safeEditText.setText("");
			this.activity.safeEditText.setVisibility(View.GONE);
			break;
		case 24:
			// Codes 24 to 27 ask the page to make map or UnionPay native calls with the listed
			// page variables.
			this.activity.webView
					.loadUrl("javascript:androidGetValue(\"CSII.NativeCall_Android_MapLocation(csii__maplon,csii__maplat)\")");
			break;
		case 25:
			this.activity.webView
					.loadUrl("javascript:androidGetValue(\"CSII.NativeCall_Android_MapLocationAndType(csii__maplon,csii__maplat,csii__maptype)\")");
			break;
		case 26:
			this.activity.webView
					.loadUrl("javascript:androidGetValue(\"CSII.NativeCall_Android_MapType(csii__maptype)\")");
			break;
		case 27:
			this.activity.webView
					.loadUrl("javascript:androidGetValue(\"CSII.NativeCall_Android_OpenUnionPay(csii__unionpay_name,csii__unionpay_id)\")");
			break;
		
		case 28:
			int isSePay;
			// Answers callbackIndex with '1' when sePayList has any entry and '0' when it is
			// empty.
			if (this.activity.sePayList.size() > 0) {
				isSePay = 1;
			} else {
				isSePay = 0;
			}
			
			this.activity.webView.loadUrl("javascript:csii__callback["
					+ this.activity.callbackIndex + "]('" + isSePay + "')");
			break;
		case 29:
			// Codes 29 to 33 pass csii__data[dataIndex] to a named native call through the page.
			// Codes 31 and 32 pass two consecutive entries; for example, dataIndex 4 sends
			// csii__data[4] and csii__data[5].
			this.activity.webView
					.loadUrl("javascript:androidGetValue(\"CSII.Native_csDownloadCertificate(csii__data["
							+ this.activity.dataIndex + "])\")");
			break;
		case 30:
			this.activity.webView
					.loadUrl("javascript:androidGetValue(\"CSII.Native_csDeleteCertificate(csii__data["
							+ this.activity.dataIndex + "])\")");
			break;
		case 31:
			this.activity.webView
					.loadUrl("javascript:androidGetValue(\"CSII.Native_csSignMessage(csii__data["
							+ this.activity.dataIndex
							+ "],csii__data["
							+ (this.activity.dataIndex + 1) + "])\")");
			break;
		case 32:
			this.activity.webView
					.loadUrl("javascript:androidGetValue(\"CSII.Native_csChangePassword(csii__data["
							+ this.activity.dataIndex
							+ "],csii__data["
							+ (this.activity.dataIndex + 1) + "])\")");
			break;
		case 33:
			this.activity.webView
					.loadUrl("javascript:androidGetValue(\"CSII.Native_csOpenUrl(csii__data["
							+ this.activity.dataIndex + "])\")");
			break;

		case 34:
			// Opens the contacts picker, whose result comes back to the activity with request code
			// 2.
			Intent intent = new Intent(Intent.ACTION_PICK,
					ContactsContract.Contacts.CONTENT_URI);
			this.activity.startActivityForResult(intent, 0x2);
			break;

		
		case 50:
			this.activity.webView
					.loadUrl("javascript:androidGetValue(\"CSII.Native_setupIToken(csii__data["
							+ this.activity.dataIndex + "])\")");
			break;
		
		case 51:
			int isOtpBind;
			if (this.activity.otpToken.isBinded()) {
				isOtpBind = 1;
			} else {
				isOtpBind = 0;
			}
			this.activity.webView.loadUrl("javascript:csii__callback["
					+ this.activity.callbackIndex + "]('" + isOtpBind + "')");
			break;
		
		case 52:
			// Builds an OTP binding request into a buffer. A nonzero return is logged with
			// lastError, but the buffer is still sent to the callback, passed through
			// DeviceInfo2.stripNewlines.
			StringBuffer bindRequest = new StringBuffer();
			int bindRe = this.activity.otpToken
					.createBindingRequest(bindRequest);
			if (bindRe != 0) {
				this.activity.doSendErrorLog("OTP"
						+ "createBindingRequest-"
						+ this.activity.otpToken.lastError());
			}
			String bindInfo = "javascript:csii__callback["
					+ this.activity.callbackIndex + "]('" + DeviceInfo2.stripNewlines(bindRequest.toString()) + "')";
			this.activity.webView.loadUrl(bindInfo);
			break;
		
		case 53:
			this.activity.webView
					.loadUrl("javascript:androidGetValue(\"CSII.Native_otpBind(csii__data["
							+ this.activity.dataIndex + "])\")");
			
			break;
		
		case 54:
			// Works like code 52 for an unbinding request, with the buffer inserted as it is.
			StringBuffer unbindRequest = new StringBuffer();
			int unbindRe = this.activity.otpToken
					.createUnbindingRequest(unbindRequest);
			if (unbindRe != 0) {
				this.activity.doSendErrorLog("OTP"
						+ "createUnbindingRequest-"
						+ this.activity.otpToken.lastError());
			}
			String unbindInfo = "javascript:csii__callback["
					+ this.activity.callbackIndex + "]('" + unbindRequest.toString()
					+ "')";
			this.activity.webView.loadUrl(unbindInfo);
			break;
		
		case 55:
			// Unbinds with activity.unbindData, logs any failure, and reports '1' for a zero
			// result and '0' for any other.
			int unbindValue = this.activity.otpToken
					.unbind(this.activity.unbindData);
			if (unbindValue != 0) {
				this.activity.doSendErrorLog("OTP"
						+ "-unbind"
						+ this.activity.otpToken.lastError());
			}
			if (unbindValue == 0) {
				this.activity.webView.loadUrl("javascript:csii__callback["
						+ this.activity.callbackIndex + "]('1')");
			} else {
				this.activity.webView.loadUrl("javascript:csii__callback["
						+ this.activity.callbackIndex + "]('0')");
			}
			break;
		
		case 56:
			if (this.activity.otpToken.showTokenValueUI() != 0) {
				this.activity.doSendErrorLog("OTP"
						+ "showTokenValueUI-"
						+ this.activity.otpToken.lastError());
			}
			break;
		
		case 57:
			// Reports serial, vendor, OTP type and version as a JSON object inserted without
			// quotes, so the callback receives an object. A failed getSN is logged and the buffer
			// is sent as it is. If building the object throws, json stays null and the callback
			// gets null.
			StringBuffer serials = new StringBuffer();
			if (this.activity.otpToken.getSN(serials) != 0) {
				this.activity.doSendErrorLog("OTP"
						+ "getSN-"
						+ this.activity.otpToken.lastError());
			}
			String vendor = this.activity.otpToken.getVendor();
			String type = this.activity.otpToken.getOTPType();
			String version = this.activity.otpToken.getVersion()
					+ "";

			JSONObject json = null;
			try {
				json = new JSONObject();
				json.put("sn", serials.toString());
				json.put("vendor", vendor);
				json.put("otptype", type);
				json.put("version", version);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			this.activity.webView.loadUrl("javascript:csii__callback["
					+ this.activity.callbackIndex + "](" + json + ")");
			break;
		
		case 58:
			// Delivers a value set elsewhere to asyncCallbackIndex rather than callbackIndex.
			this.activity.webView.loadUrl("javascript:csii__callback["
					+ this.activity.asyncCallbackIndex + "]('"
					+ this.activity.asyncCallbackValue + "')");
			break;
		case 59:
			// Runs the time sync on an OtpSyncTimeThread, off this thread, and only when an OTP
			// token exists.
			if (this.activity.otpToken != null) {
				new OtpSyncTimeThread(this).start();
				
			}
			break;

		case 60:
			// Sends six OTP values as separate arguments, so getOTPValue must return at least six
			// entries.
			String[] otpValues = this.activity.otpToken.getOTPValue();
			String otpScript = "javascript:csii__callback["
					+ this.activity.callbackIndex + "]('"
					+ DeviceInfo2.stripNewlines(otpValues[0]) + "','"
					+ DeviceInfo2.stripNewlines(otpValues[1]) + "','"
					+ DeviceInfo2.stripNewlines(otpValues[2]) + "','"
					+ DeviceInfo2.stripNewlines(otpValues[3]) + "','"
					+ DeviceInfo2.stripNewlines(otpValues[4]) + "','"
					+ DeviceInfo2.stripNewlines(otpValues[5]) + "')";
			this.activity.webView.loadUrl(otpScript);
			break;
		
		case 61:
			if (this.activity.otpToken != null) {
				this.activity.otpToken.unregisterServiceCallback();
			
			}
			break;
		case 62:
			this.activity.webView
					.loadUrl("javascript:androidGetValue(\"CSII.NativeCall_Android_SetStayPage(csii__backButton_flag)\")");
			break;
		case 63:
			this.activity.webView
					.loadUrl("javascript:csii__callback["
							+ this.activity.asyncCallbackIndex + "]('dsadasdasd')");
			break;
		case 65:
			this.activity.webView
					.loadUrl("javascript:androidGetValue(\"CSII.getQRCodeDatas(csii__data["
							+ this.activity.dataIndex + "])\")");
			break;
		case 66:
			// Opens the QR scanner, whose result returns with request code 2238.
			Intent intent2 = new Intent(this.activity,
					CaptureActivity.class);
			this.activity.startActivityForResult(intent2, 2238);
			break;

		case 69:
			this.activity.webView
					.loadUrl("javascript:androidGetValue(\"CSII.getPopupDatas(csii__data["
							+ this.activity.dataIndex + "])\")");
			break;
		case 88:
			// Acts only when arg1 is not 1 and pressDuration exceeds 300. It injects "" when the
			// key-down and key-up counts differ and "del" when they match, then schedules
			// InjectDeleteKeyTask or InjectKeyTask respectively on a new Timer 300 ms later.
			if (msg.arg1 != 1) {
				if (this.activity.pressDuration > 300) {
					if (this.activity.keyDownCount != this.activity.keyUpCount) {
						this.activity.keyInjector.injectKey("");
						(new Timer()).schedule(new InjectDeleteKeyTask(this), 300L);
					} else {
						this.activity.keyInjector.injectKey("del");
						(new Timer()).schedule(new InjectKeyTask(this), 300L);
					}
				}
			}
			break;
		case 20141014:
			this.activity.AppVersionAfterStart();
			break;
		case 20141108:
			this.activity.webView
					.loadUrl("javascript:androidGetValue(\"CSII.NativeCall_Android_SetPopupCancelable(csii__backButton_pop)\")");
			break;
		case 20141114:
			// Passes up to three ad image paths to onPicSaveCallback and fills missing ones with
			// empty strings. A list with zero entries or more than three sends all three empty.
			String firstImage = "";
			String secondImage = "";
			String thirdImage = "";
			if (MainActivity.adimages.size() == 3) {
				firstImage = (String) MainActivity.adimages.get(0);
				secondImage = (String) MainActivity.adimages.get(1);
				thirdImage = (String) MainActivity.adimages.get(2);
			} else if (MainActivity.adimages.size() == 2) {
				firstImage = (String) MainActivity.adimages.get(0);
				secondImage = (String) MainActivity.adimages.get(1);
			} else if (MainActivity.adimages.size() == 1) {
				firstImage = (String) MainActivity.adimages.get(0);
			}
			this.activity.webView.loadUrl("javascript:onPicSaveCallback('"
					+ firstImage + "','" + secondImage + "','" + thirdImage + "')");
			break;
		case 20141116:
			String appVersion = new DeviceInfo2(this.activity).getAppVersionName();
			this.activity.versionText.setText("程序版本: v" + appVersion);
			this.activity.copyrightText.setText("©"
					+ ConfigReader.getCopyRightYear()
					+ " "
					+ ConfigReader.getChineseBankName() + " 版权所有");
			String copyrightScript = "javascript:csii__curversion='" + appVersion
					+ "';csii__copyright='©" + ConfigReader.getCopyRightYear()
					+ " " + ConfigReader.getChineseBankName()
					+ " 版权所有';";
			this.activity.webView.loadUrl(copyrightScript);
			String bgImagePath = this.activity.selfBgStore.load().getValue();
			this.activity.webView.loadUrl("javascript:androidSetValue(\"csii__selfBackgroundImage='"
					+ DeviceInfo2.stripNewlines(bgImagePath) + "'\")");
			boolean hasBgImage = "true".equals(this.activity.selfBgStore.load().getFlag());
			this.activity.webView.loadUrl("javascript:androidSetValue(\"csii__hasSelfBackgroundImage='"
					+ hasBgImage + "'\")");
			this.activity.mainHandler.sendEmptyMessage(17);
			this.activity.webView.loadUrl("javascript:csii__callback["
					+ this.activity.callbackIndex + "]('ok')");
			break;
		
		case 20141208:
			// Asks the page for its session id, then sends ClientBankListQry.do with a
			// BankListCallback to receive the reply.
			this.activity.webView
					.loadUrl("javascript:androidGetValue(\"CSII.getSessionid(csii__sessionid)\")");
			this.activity.jsonRequest.sendRequest(MainActivity.WEBBANKURL,
					"ClientBankListQry.do", MainActivity.WEBBANKID, "zh_CN",
					"Client", new BankListCallback(this));
			break;
		
		case 20150113:
			this.activity.webView
					.loadUrl("javascript:androidGetValue(\"CSII.resizePortrait()\")");
			break;
		
		case 20150114:
			// Reports arg1 as the result code and obj as the message to callbackIndex, so obj must
			// be non-null. SelfBgPickerClickListener posts arg1 -1 here when no SD card is
			// mounted.
			int resultCode = msg.arg1;
			String msgs = msg.obj.toString();
			String photoScript = "javascript:csii__callback["
					+ this.activity.callbackIndex + "]('" + resultCode + "','"
					+ DeviceInfo2.stripNewlines(msgs) + "')";
			this.activity.webView.loadUrl(photoScript);
			break;
		
		case 20150324:
			// Offers the self-background choices from R.array.ItemArray1, and
			// SelfBgPickerClickListener handles positions 0, 1 and 2.
			new AlertDialog.Builder(this.activity)
					.setTitle("请选择操作方式")
					.setItems(
							this.activity.getResources().getStringArray(
									R.array.ItemArray1),
							new SelfBgPickerClickListener(this)).show();
			break;
		case 2015010801:
			this.activity.webView
					.loadUrl("javascript:androidGetValue(\"CSII.nativeGenerateQRCode(csii__data["
							+ this.activity.dataIndex + "])\")");
			break;
		case 2015010802:
			this.activity.webView
					.loadUrl("javascript:androidGetValue(\"CSII.nativeSaveQRCode()\")");
			break;
		case 2015010901:
			// Uses the same reply shape as code 20150114, here for QR-code results.
			String resultMessage = msg.obj.toString();
			String qrCodeScript = "javascript:csii__callback["
					+ this.activity.callbackIndex + "]('" + msg.arg1 + "','"
					+ DeviceInfo2.stripNewlines(resultMessage) + "')";
			this.activity.webView.loadUrl(qrCodeScript);
			break;
		
		case 2015032504:
			// An arg1 of 0 means obj holds a saved image path, which is stored with flag "true",
			// pushed to the page and echoed as 'select'. An arg1 of -1 reports 'error' with obj as
			// the message, and any other value does nothing.
			if (msg.arg1 == 0) {
				String savePath = DeviceInfo2
						.stripNewlines(msg.obj.toString());
				this.activity.selfBgStore.save(savePath, "true");

				String img = "javascript:csii__selfBackgroundImage='"
						+ savePath + "';csii__hasSelfBackgroundImage='"
						+ "true" + "';";

				this.activity.webView.loadUrl(img);

				String msg1 = "javascript:csii__callback["
						+ this.activity.callbackIndex + "]('select','"
						+ DeviceInfo2.stripNewlines(msg.obj.toString())
						+ "')";
				this.activity.webView.loadUrl(msg1);
			} else if (msg.arg1 == -1) {
				String msg2 = "javascript:csii__callback["
						+ this.activity.callbackIndex + "]('error','"
						+ DeviceInfo2.stripNewlines(msg.obj.toString())
						+ "')";
				this.activity.webView.loadUrl(msg2);
			}
			break;
		case 201411151:
			// Sends the first ad image alone unless setadpic1 is set, so adimages must hold at
			// least one entry. Code 201411152 works the same way with two entries and setadpic2.
			if (this.activity.setadpic1 == false) {
				String firstPic = ((String) MainActivity.adimages.get(0));
				this.activity.webView.loadUrl("javascript:onPicSaveCallback('"
						+ firstPic + "','','')");
			}
			break;
		case 201411152:
			if (this.activity.setadpic2 == false) {
				String firstPic = ((String) MainActivity.adimages.get(0));
				String secondPic = (String) MainActivity.adimages.get(1);
				this.activity.webView
						.loadUrl("javascript:onPicSaveCallback('" + firstPic + "','"
								+ secondPic + "','')");
			}
			break;
		case 201510214:
			// Answers '0' when Wi-Fi is connected and '1' otherwise.
			boolean wifiConnected = ImageUtils.isWifiConnected(this.activity);
			if (wifiConnected) {
				String wifiScript = "javascript:csii__callback["
						+ this.activity.callbackIndex + "]('0')";
				this.activity.webView.loadUrl(wifiScript);
			} else {
				String wifiScript = "javascript:csii__callback["
						+ this.activity.callbackIndex + "]('1')";
				this.activity.webView.loadUrl(wifiScript);

			}
			break;
		}
	}

	

	private static String jsString(Object value) {
		String text = String.valueOf(value);
		StringBuilder sb = new StringBuilder(text.length() + 16);
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
			case '\\':
				sb.append("\\\\");
				break;
			case '\'':
				sb.append("\\'");
				break;
			case '"':
				sb.append("\\\"");
				break;
			case '%':
				sb.append("\\x25");
				break;
			case '<':
				sb.append("\\x3c");
				break;
			default:
				if (c < 0x20 || c == 0x2028 || c == 0x2029) {
					sb.append(String.format("\\u%04x", (int) c));
				} else {
					sb.append(c);
				}
			}
		}
		return sb.toString();
	}

	/**
	 * The activity whose fields carry most message inputs; every case uses it, and the helper
	 * classes reach it through this field.
	 */
	final MainActivity activity;

}
