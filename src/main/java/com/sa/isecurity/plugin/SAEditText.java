/*
 * An EditText that keeps the system input method hidden and opens SAKbdActivity instead. The typed
 * plaintext lives in a SAKbdJniLib object, and the field shows one mask string per character.
 * initialize must run first: it builds the native wrapper, copies the attribute set into fields
 * and the native side, and sets initial. Until then, touches do nothing and accessors return 0,
 * -1, false or null. Opening the keyboard sends the attributes as Intent extras and registers an
 * SAEditTextReceiver, which calls back onSetContentWithMask and onCloseActivity. onDestroy
 * unregisters that receiver and destroys the native object.
 */
package com.sa.isecurity.plugin;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

public class SAEditText extends EditText {
	/**
	 * Prefix of the action sent to the keyboard activity; closeSAKbd appends "_" and the native
	 * handle, so the action names one keyboard instance.
	 */
	private String SAKBD_RECEIVED = "SAKBD.ACTION_EDIT.HANDLE";
	/**
	 * Package-visible because SAEditTextReceiver builds the same "_" plus kbd_handle action from
	 * it; onStartActivity and the receiver must produce identical strings.
	 */
	String SAET_RECEIVED = "SAET.ACTION_EDIT.HANDLE";

	private Context saETContext;
	private SAEditTextReceiver infoReceiver = null;

	/**
	 * Created only in initialize and null until then; the public methods reach it only when
	 * initial is true.
	 */
	SAKbdJniLib sakbd = null;
	
	private String saEditTextName = null;
	private String maskStr = "*";
	private int textColor = Color.BLACK;
	private boolean vibrator = false;
	/**
	 * Set true only as the last step of initialize and cleared by onDestroy; it gates touch
	 * handling and every public accessor.
	 */
	private boolean initial = false;
	/**
	 * Package-visible because the receiver reads it to decide whether an update broadcast re-masks
	 * the text.
	 */
	short softkbdView = SAEditTextAttrSet.SOFT_KBD_NO_EDITTEXT;
	private short softkbdType = SAEditTextAttrSet.SOFT_KBD_QWERTY_ALPHA_LOWER;
	private boolean clearWhenOpenKbd = true;
	
	public SAEditText(Context context) {
		super(context);
		saETContext = context;
	}

	public SAEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		saETContext = context;
	}

	public SAEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		saETContext = context;
	}

	/**
	 * Empty body, so no context menu (for example copy or paste) is built for this field.
	 */
	@Override
	protected void onCreateContextMenu(ContextMenu menu) {
		
	}
	
	@Override
	public void onFocusChanged(boolean focused, int direction,
			Rect previouslyFocusedRect) {
		super.onFocusChanged(focused, direction, previouslyFocusedRect);
		// consume focus and not pop up system soft input panel Inputmethod
		if(focused) {
			//hide system inputpanel
			InputMethodManager imm = (InputMethodManager) saETContext.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(getWindowToken(), 0);

			setCursorVisible(true);
		} else {
			InputMethodManager imm = (InputMethodManager) saETContext.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			setCursorVisible(false);
		}
	}

	/**
	 * Back, Home, Menu and Search return false so they propagate; every other key returns true
	 * without calling super, so hardware keys never edit the text.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
		case KeyEvent.KEYCODE_HOME:
		case KeyEvent.KEYCODE_MENU:
		case KeyEvent.KEYCODE_SEARCH:
			return false;
		default: break;
		}
		
		return true;
	}	

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Before initialize every touch is swallowed by returning true, with no effect.
		if (initial) {
			switch(event.getAction()) {
			// The extras are built before the launch. The plaintext is cleared before re-masking
			// so the field shows empty. The receiver is registered once, because onStartActivity
			// skips registration when one already exists.
			case MotionEvent.ACTION_UP: {
				/* open softkbd */
				Intent it = new Intent(saETContext, SAKbdActivity.class);

				Bundle bdl = createKbdAttrSet();
				it.putExtras(bdl);
				saETContext.startActivity(it);
				
				if (clearWhenOpenKbd) {
					sakbd.clearPlaintext();
				}
				onSetContentWithMask();
				
				onStartActivity();
			} break;

			default: break;
			}

			// super still moves focus and cursor; afterwards the selection is forced to the end
			// and the system panel hidden again in case super showed it.
			super.onTouchEvent(event);
			setSelection(length());
			InputMethodManager imm = (InputMethodManager) saETContext.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
		return true;
	}
	
	// create the attribute set of the soft keyboard
	private Bundle createKbdAttrSet() {
		Bundle bdl = new Bundle();

		bdl.putString("saEditTextName", saEditTextName);
		bdl.putBoolean("kbdVibrator", vibrator);
		
		bdl.putString("maskStr", maskStr);
		bdl.putInt("textColor", textColor);
		
		bdl.putShort("softkbdView", softkbdView);
		bdl.putShort("softkbdType", softkbdType);
		
		return bdl;
	}
	
	private void hideSystemInput() {
		// Forwards to onTouchEvent, which always returns true, so every touch is consumed here.
		setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// consume touch event and hide system softinput pane
				return v.onTouchEvent(event);
			}
		});
	}
	
	@Override
	public void setHighlightColor(int color) {
		super.setHighlightColor(color);
	}
	
	/**
	 * Returns false for null and true without changes if already initialized, so a second call
	 * with other attributes is ignored.
	 */
	public boolean initialize(SAEditTextAttrSet attrSet) {
		if (null == attrSet) {
			return false;
		}
		if (initial) {
			return true;
		}
		
		// Must exist before the setters below and before onSetContentWithMask reads its plaintext
		// length.
		sakbd = new SAKbdJniLib(attrSet.name);
		setSingleLine();
		setTextColor(attrSet.textColor);

		sakbd.setKbdType(attrSet.softkbdType);
		sakbd.setKbdStyle(attrSet.softkbdStype);
		sakbd.setAccepts(attrSet.accepts);
		sakbd.setMaxLength(attrSet.maxLength);
		sakbd.setMinLength(attrSet.minLength);
		sakbd.setKbdRandom(attrSet.kbdRandom);

		sakbd.setContentType(attrSet.contentType);
		
		saEditTextName = attrSet.name;
		textColor = attrSet.textColor;
		vibrator = attrSet.kbdVibrator;
		softkbdView = attrSet.softkbdView;
		softkbdType = attrSet.softkbdType;
		clearWhenOpenKbd = attrSet.clearWhenOpenKbd;
		
		// Turns the single mask char into a one-character String, e.g. '*' gives "*", repeated
		// once per plaintext character.
		maskStr = String.format("%c", attrSet.maskChar);
		
		onSetContentWithMask();
		hideSystemInput();
		initial = true;

		return initial;
	}
	
	/**
	 * The receiver is dropped first; the native object is destroyed only if initialized.
	 * Afterwards the accessors return defaults until initialize creates a new SAKbdJniLib.
	 */
	public void onDestroy() {
		if (infoReceiver != null)
			saETContext.unregisterReceiver(infoReceiver);
		infoReceiver = null;
		
		if (initial)
			sakbd.destroy();
		initial = false;
	}
	
	/**
	 * Only drops the receiver; the native plaintext and the masked text remain readable.
	 */
	final void onCloseActivity() {
		/* unregister broadcastReceiver */
		if (infoReceiver != null)
			saETContext.unregisterReceiver(infoReceiver);
		infoReceiver = null;
	}
	
	/**
	 * Appends maskStr once per plaintext character: a length of 3 with "*" gives "***", then the
	 * cursor goes to the end.
	 */
	final void onSetContentWithMask() {
		String maskedStr = "";
		for (int i=0; i<sakbd.getPlaintextLen(); i++) {
			maskedStr += maskStr;
		}
			
		setText(maskedStr);
		setSelection(length());
	}
	
	private void onStartActivity() {
		if (null == infoReceiver) {
			String saKbdClose = SAET_RECEIVED + "_" + sakbd.kbd_handle;
			infoReceiver = new SAEditTextReceiver(this);
			IntentFilter filter = new IntentFilter();
			filter.addAction(saKbdClose);

			// Registered with permission packageName + ".permission.SAKBD", so only senders
			// holding it are delivered to this receiver.
			saETContext.registerReceiver(infoReceiver, filter, saETContext.getPackageName() + ".permission.SAKBD", null);
		}
	}
	
	// open the soft keyboard
	public void openSAKbd() {
		// Same launch as the touch path, but the plaintext is never cleared here, whatever
		// clearWhenOpenKbd says.
		if (initial) {
			/* open softkbd */
			Intent it = new Intent(saETContext, SAKbdActivity.class);

			Bundle bdl = createKbdAttrSet();
			it.putExtras(bdl);
			saETContext.startActivity(it);
			
			onSetContentWithMask();
			
			onStartActivity();
		}
	}
	
	// closed the keyboard actively
	public void closeSAKbd() {
		if (initial) {
			Intent intent = new Intent();
			intent.setAction(SAKBD_RECEIVED + "_" + sakbd.kbd_handle);
			
			intent.putExtra("SAKbdHandle", sakbd.kbd_handle);
			intent.putExtra("SAKbdCommand", "close");
			
			saETContext.sendBroadcast(intent);
			// The receiver is released right after sending, without waiting for a CloseInfo
			// broadcast.
			onCloseActivity();
		}
	}
	
	// clear the content in the view
	public void clear() {
		// Clears both the native plaintext and the displayed mask, keeping their lengths in step.
		if (initial) {
			sakbd.clearPlaintext();
			setText("");
		}
	}
	
	/**
	 *  get the version of the SAKbd
	 */
	public long getVersion() {
		// Like the getters below, returns a neutral value when not initialized: 0 here.
		if (initial) {
			return sakbd.getVersion();
		}
		return 0;
	}
	
	/**
	 * get the length of the plaintext.
	 * 
	 * @return length of plaintext
	 */
	public short getLength() {
		if (initial) {
			return sakbd.getPlaintextLen();
		}
		return 0;
	}
	
	public String getValue(String vendorName) {
		if(initial) {
			return sakbd.getCiphertext(vendorName);
		}
		return null;
	}
	
	public byte[] getEncryptedPinCode() {
		if(initial) {
			return sakbd.getEncryptedPinCode();
		}
		return null;
		
	}
	
	public String getPinValue(String vendorName) {
		if(initial) {
			return sakbd.getPinCiphertext(vendorName);
		}
		return null;
	}
	
	/**
	 * get last error message
	 * 
	 * @return string of error message
	 */
	public String lastError() {
		if(initial) {
			return sakbd.lastError();
		}
		return null;
	}
	
	/**
	 * get complex degree of inputed password
	 * 
	 * @return Complex degree
	 */
	public char getComplexDegree() {
		if(initial) {
			return sakbd.getComplexDegree();
		}
		return 0;
	}
	
	/**
	 * verify the inputed password
	 * 
	 * @return -1 if not initialized
	 */
	public short verify() {
		if(initial) {
			return sakbd.verify();
		}
		// -1 marks the not-initialized case; any other value comes from the native verify.
		return -1;
	}

	/**
	 * set keyboard type
	 * 
	 * @param type: SOFT_KBD_QWERTY_ALPHA_LOWER/SOFT_KBD_QWERTY_ALPHA_UPPER/SOFT_KBD_NUMBER
	 */
	public void setSoftkbdType(short type) {
		// Like the setters below, silently does nothing before initialize and updates only the
		// native object.
		if (initial) {
			sakbd.setKbdType(type);
		}
	}
	
	/**
	 * set the style of the keyboard
	 */
	public void setSoftkbdStype(short stype) {
		if (initial) {
			sakbd.setKbdStyle(stype);
		}
		
	}
	
	public void setMaxLength(short len) {
		if (initial) {
			sakbd.setMaxLength(len);
		}
	}
	
	public void setMinLength(short len) {
		if (initial) {
			sakbd.setMinLength(len);
		}
	}
	
	public void setContentType(int contentType) {
		if (initial) {
			sakbd.setContentType(contentType);
		}
	}
	
	/**
	 * set password regular expression 
	 * 
	 * @param str: valid character range
	 */
	public void setAccepts(String str) {
		if (initial) {
			sakbd.setAccepts(str);
		}
	}
	
	/**
	 * get SAEditText's public key in DER encoding
	 * 
	 * @param filePath in String
	 * @return true/false
	 */
	public boolean publicKeyDER(String filePath) {
		if (initial) {
			return sakbd.publicKeyDER(filePath);
		}
		return false;
	}
	
	/**
	 * get SAEditText's public key modules 
	 * @param filePath in String
	 * @return true/false
	 */
	public boolean publicKeyModulus(String filePath) {
		if (initial) {
			return sakbd.publicKeyModulus(filePath);
		}
		return false;
	}
	
	/**
	 * set challenge code
	 */
	public void setChallengeCode(byte[] code) {
		if (initial)
			sakbd.setChallengeCode(code);
	}
	
	/**
	 * 
	 * @param mode must in {WORK_MODE_FOR_DEVELOPMENT/ WORK_MODE_FOR_TEST/ WORK_MODE_FOR_PRODUCT}
	 */
	public void setMode(short mode) {
		if (initial) {
			sakbd.setMode(mode);
		}
	}
	
	/**
	 * set internal calculation factor
	 */
	public void setCalcFactor(String calc) {
		if (initial) {
			sakbd.setCalcFactor(calc);
		}
	}
}
