/*
 * Shows a soft keyboard drawn by native code on a GLSurfaceView along the bottom of the window,
 * with a masked text field above it. onCreate reads the launching intent's extras, sizes the
 * keyboard from the screen size and orientation, and creates a SAKbdJniLib session whose handle
 * links every later call and broadcast action. Each keyboard touch is sent to the native session,
 * and the returned flag decides vibration, closing and the per-handle update broadcast. After each
 * touch the text field is rebuilt as one mask character per plaintext character. A tap above the
 * keyboard area or the back key closes the activity, and activity_flag makes sure the close
 * broadcasts are sent only once.
 */
package com.sa.isecurity.plugin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.widget.LinearLayout;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class SAKbdActivity extends Activity {
	private LinearLayout rootLayout;
	private LinearLayout topLayout;
	private LinearLayout btmLayout;

	private Context sakbdContext;
	private SAEditTextNoKBD saEditText;
	private GLSurfaceView kbdView;
	/**
	 * Only the first character is used, appended once per plaintext character.
	 */
	private String maskStr;
	/**
	 * Base of the incoming command action; onStart appends "_" and the session handle to build the
	 * receiver's filter.
	 */
	String SAKBD_RECEIVED = "SAKBD.ACTION_EDIT.HANDLE";	
	/**
	 * Base of the outgoing update action, also suffixed with "_" and the handle so each broadcast
	 * names its own session.
	 */
	private String SAET_RECEIVED = "SAET.ACTION_EDIT.HANDLE";
	/**
	 * Returns null when the asset cannot be opened, and the caller then sets a null background.
	 */
	private static Drawable getDrawableFromAssets(Context c, String fileName) {
		AssetManager am = c.getAssets();
		Drawable d = null;
		try {
			InputStream is = am.open(fileName);
			d = Drawable.createFromStream(is, null);
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return d;
	}

	/**
	 * Result value from the native touch call that means "close"; sendUpdateInfo maps it to
	 * "CloseInfo".
	 */
	private final short SAKBD_ACTIVITY_CLOSE = 1;
	
	/**
	 * Starts true, and every close path checks it and then clears it, so finish and the close
	 * broadcasts happen at most once.
	 */
	boolean activity_flag = true;

	SAKbdJniLib sakbd;

	/**
	 * Broadcasts inside this package only. clickType is 1 with the tap coordinates for a tap
	 * outside the keyboard, and 0 with (0,0) for key or back closes; it is sent as a decimal
	 * string, e.g. "1".
	 */
	final void sendCloseInfo(int clickType, float x, float y) {
		Intent intent = new Intent();
		intent.setAction("com.sa.isecurity.plugin.sakbd");		
		intent.setPackage(getPackageName());
		intent.putExtra("SAKbdName", sakbd.kbd_name);
		intent.putExtra("SAKbdInfo", "CloseInfo");		
		intent.putExtra("SAKbdFlag", String.format("%d", clickType));
		intent.putExtra("SAKbdEventX", x);
		intent.putExtra("SAKbdEventY", y);
		sendBroadcast(intent);
	}
	/**
	 * Any displayFlag other than 1 is reported as "UpdateInfo".
	 */
	final void sendUpdateInfo(int displayFlag) {
		Intent intent = new Intent();
		intent.setAction(SAET_RECEIVED+"_"+sakbd.kbd_handle);
		intent.setPackage(getPackageName());
		intent.putExtra("SAKbdHandle", sakbd.kbd_handle);
		if (displayFlag == SAKBD_ACTIVITY_CLOSE)
			intent.putExtra("SAKbdInfo", "CloseInfo");
		else
			intent.putExtra("SAKbdInfo", "UpdateInfo");

		sendBroadcast(intent);
	}
	
	/**
	 * Clears the field, then appends maskStr's first character once per plaintext character, e.g.
	 * length 3 with "*" gives "***". The length is read from native on every loop test.
	 */
	final void setEditTextContent() {
		saEditText.setText("");
		for (int i = 0; i < sakbd.getPlaintextLen(); ++i) {
			saEditText.append(maskStr, 0, 1);
		}
	}

	/**
	 * Finds a resource id by reflection on <package>.R$<path> and drops the name from the first
	 * dot on, e.g. "bg.input.xml" becomes "bg". Any failure returns 0. The R fields are static, so
	 * the argument passed to field.get is ignored.
	 */
	public int getFileId(String path, String xmlName) {

		int num = 0;

		int index = xmlName.indexOf('.');

		if (index >= 0)
		{
			xmlName = xmlName.substring(0, index);
		}

		Class<?> clazz = null;
		try {
			clazz = Class.forName(sakbdContext.getPackageName() + ".R$" + path);
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
			return num;
		}
		Field field = null;
		try {
			System.out.println("path:" + sakbdContext.getPackageName() + ".R$" + path);
			System.out.println("xmlName:" +  xmlName);
			field = clazz.getField(xmlName);
		} catch (SecurityException e) {
			e.printStackTrace();
			return num;
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
			return num;
		}
		try {
			num = Integer.parseInt(field.get(field.getName()).toString());
		} catch (NumberFormatException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
		return num;
	}

	/**
	 * These callbacks run on the GL thread and forward to the native session. onSurfaceChanged
	 * passes whatever vertical holds at that moment.
	 */
	private GLSurfaceView.Renderer kbdRenderer = new GLSurfaceView.Renderer() {
		public void onDrawFrame(GL10 gl) {
			sakbd.setDrawFrame();
		}

		public void onSurfaceChanged(GL10 gl, int w, int h) {
			sakbd.setSurfaceChanged(w, h, vertical);
		}

		public void onSurfaceCreated(GL10 gl, EGLConfig config) {
			sakbd.setSurfaceCreated();
		}

	};
	private short softkbdView;
	private short softkbdType;
	private SAKbdReceiver commandReceiver;
	private int phoneWidth;
	int phoneHeight;
	/**
	 * 1 when width < height (portrait), otherwise 0; also passed to native on surface change.
	 */
	int vertical;
	/**
	 * Used for the keyboard layout height and for the outside-tap threshold in the root touch
	 * listener.
	 */
	int kbdHeight;
	Vibrator vibrator;
	boolean vibrator_flag;
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);
		final DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		phoneWidth = dm.widthPixels;
		phoneHeight = dm.heightPixels; 
		int inputHeight;
		if(phoneWidth < phoneHeight) {
			vertical = 1;
			if (softkbdType == 2) {
				inputHeight = phoneHeight / 11 * 4;
			} else {
				inputHeight = phoneHeight / 11 * 5;
			}
			if(softkbdView == SAEditTextAttrSet.SOFT_KBD_NO_EDITTEXT) {
				topLayout.setVisibility(android.view.View.INVISIBLE);
				rootLayout.setBackgroundColor(0);
			} else {
				topLayout.setVisibility(android.view.View.VISIBLE);
				rootLayout.setBackgroundColor(android.graphics.Color.argb(120, 0, 0, 0));
			}
		} else {
			vertical = 0;
			topLayout.setVisibility(android.view.View.VISIBLE);
			rootLayout.setBackgroundColor(android.graphics.Color.argb(120, 0, 0, 0));
			if (softkbdType == 2) {
				inputHeight = phoneHeight / 8 * 4;
			} else {
				inputHeight = phoneHeight / 8 * 5;
			}
		}			
		kbdHeight = inputHeight;
		LinearLayout.LayoutParams kbdVParam = new LinearLayout.LayoutParams(
				phoneWidth, inputHeight);
		// Only resizes the view; the resulting surface change sends the new size and orientation
		// to native.
		kbdView.setLayoutParams(kbdVParam);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		sakbdContext = this.getApplicationContext();
		rootLayout = new LinearLayout(this);
		rootLayout.setOrientation(LinearLayout.VERTICAL);
		rootLayout.setGravity(Gravity.BOTTOM);
		
		rootLayout.setBackgroundColor(0);
		
		setContentView(rootLayout);

		// Missing primitive extras read as 0 or false.
		Bundle bData = getIntent().getExtras();
		maskStr = bData.getString("maskStr");
		vibrator_flag = bData.getBoolean("kbdVibrator");
		softkbdView = bData.getShort("softkbdView");
		softkbdType = bData.getShort("softkbdType");

		topLayout = new LinearLayout(this);
		topLayout.setOrientation(LinearLayout.HORIZONTAL);
		topLayout.setBackgroundColor(0);

		btmLayout = new LinearLayout(this);
		btmLayout.setOrientation(LinearLayout.HORIZONTAL);
		btmLayout.setBackgroundColor(0);

		final DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		phoneWidth = dm.widthPixels;
		phoneHeight = dm.heightPixels;
		// Same sizing rule as onConfigurationChanged, except that landscape here always uses 4/8
		// whatever the type.
		if(phoneWidth < phoneHeight) {
			vertical = 1;
			if (softkbdType == 2) {
				kbdHeight = phoneHeight / 11 * 4;
			} else {
				kbdHeight = phoneHeight / 11 * 5;
			}
			
			if(softkbdView == SAEditTextAttrSet.SOFT_KBD_NO_EDITTEXT) {
				topLayout.setVisibility(android.view.View.INVISIBLE);
				rootLayout.setBackgroundColor(0);
			} else {
				topLayout.setVisibility(android.view.View.VISIBLE);
				rootLayout.setBackgroundColor(android.graphics.Color.argb(120, 0, 0, 0));
			}
		} else {
			vertical = 0;
			if(softkbdView == SAEditTextAttrSet.SOFT_KBD_NO_EDITTEXT) {
				topLayout.setVisibility(android.view.View.INVISIBLE);
				rootLayout.setBackgroundColor(0);
			} else {
				topLayout.setVisibility(android.view.View.VISIBLE);
				rootLayout.setBackgroundColor(android.graphics.Color.argb(120, 0, 0, 0));
			}
			kbdHeight = phoneHeight / 8 * 4;
		}
		
		saEditText = new SAEditTextNoKBD(this);
		saEditText.setGravity(Gravity.BOTTOM | Gravity.RIGHT);
		saEditText.setSingleLine();
		saEditText.setTextColor(bData.getInt("textColor"));
		LinearLayout.LayoutParams saEdtextParam = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		topLayout.addView(saEditText, saEdtextParam);
		topLayout.setGravity(Gravity.BOTTOM | Gravity.RIGHT);
		saEditText.setBackgroundDrawable(getDrawableFromAssets(sakbdContext,
				"bg_input.png"));
		// Only ACTION_UP counts. A tap below phoneHeight - kbdHeight - kbdHeight/5 is ignored, and
		// anything higher closes. Example: height 1100 and kbdHeight 500 give a threshold of 500,
		// so y=480 closes and y=520 does not.
		rootLayout.setOnTouchListener(new OnTouchListener() {			
			public boolean onTouch(View v, MotionEvent event) {

				if (event.getAction() == android.view.MotionEvent.ACTION_UP) {
					// kbdHeight/5 is integer division before the float conversion.
					float remainingHeight = kbdHeight / 5;
					if (event.getY()>(phoneHeight - kbdHeight - remainingHeight)){
						//do nothing
					}          		
					else if(activity_flag == true)  {
						finish();
						sendCloseInfo(1, event.getX(), event.getY());
						sendUpdateInfo(SAKBD_ACTIVITY_CLOSE);
						activity_flag = false; 
					}
				}
				return true;
			}
		});
		// The session handle created here is used in the action names, so it must exist before
		// onStart registers the receiver.
		sakbd = new SAKbdJniLib(bData.getString("saEditTextName"));

		// In landscape the native keyboard is forced to lowercase QWERTY letters.
		if ((vertical == 0) && (softkbdType != SAEditTextAttrSet.SOFT_KBD_QWERTY_ALPHA_LOWER))
		    sakbd.setKbdType(SAEditTextAttrSet.SOFT_KBD_QWERTY_ALPHA_LOWER);

		setEditTextContent();

		kbdView = new GLSurfaceView(this);
		kbdView.setBackgroundDrawable(null);
		kbdView.setRenderer(kbdRenderer);
		
		kbdView.setOnTouchListener(new OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
			    if ((event.getAction() == android.view.MotionEvent.ACTION_DOWN )				
			    		|| (event.getAction() == android.view.MotionEvent.ACTION_UP )
			    		|| (event.getAction() == android.view.MotionEvent.ACTION_MOVE)) {
			    	int disPlayFlag = sakbd.touchEvent(event.getAction(),
			    				event.getX(),
			    				event.getY());


					// Touches within 0.1 px of the left or top edge return early, but only after
					// native has already received them.
					if ((event.getY() < 0.1) || (event.getX() < 0.1)) {
			    		return true;
			    	}

					// Vibrates 80 ms on ACTION_DOWN when vibration is enabled or native reports a
					// change.
					if (vibrator_flag || disPlayFlag != -1) {						
						if (event.getAction() == android.view.MotionEvent.ACTION_DOWN) {
							vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
							vibrator.vibrate(80);
						}
					}	

			    	if (disPlayFlag == -1)
			    		return true;
				    // For a result of 1, the close broadcast and finish run once; the update
				    // broadcast below then still goes out as "CloseInfo".
				    if ((disPlayFlag == SAKBD_ACTIVITY_CLOSE)) {
				    	if(activity_flag == true)  {
				    		sendCloseInfo(0, 0, 0);
				    		finish();
				    		activity_flag = false; 
				    	}
					}
				    sendUpdateInfo(disPlayFlag);
					}
			    // Reached for every action, including ones not forwarded to the native session,
			    // and returns true so the rest of the touch reaches this view too.
			    setEditTextContent();
				return true;
			}
		});
		
		btmLayout.addView(kbdView, new LinearLayout.LayoutParams(
				phoneWidth, kbdHeight));
		// Created here, registered in onStart and unregistered in onDestroy.
		commandReceiver = new SAKbdReceiver(this);
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		rootLayout.addView(topLayout, layoutParams);
		rootLayout.addView(btmLayout, layoutParams);
	}

	@Override
	public void onDestroy() {
		// unregister the receiver then finishing this activity
		unregisterReceiver(commandReceiver);
		super.onDestroy();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returns true for every key, so no key reaches the default handling; only back closes.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (activity_flag == true)) {
			sendCloseInfo(0, 0, 0);
			sendUpdateInfo(SAKBD_ACTIVITY_CLOSE);
			activity_flag = false;
			finish();
			}
    	return true;
	}
	
	
	@Override
	protected void onPause() {
		super.onPause();
		// GLSurfaceView needs the activity's pause and resume forwarded so its render thread stops
		// and restarts.
		kbdView.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		kbdView.onResume();
	}

	@Override
	public void onStart() {
		// register the broadcast receiver
		super.onStart();	
		IntentFilter filter = new IntentFilter();
		filter.addAction(SAKBD_RECEIVED+"_"+sakbd.kbd_handle);
		// Senders must hold <package>.permission.SAKBD to reach this receiver.
		registerReceiver(commandReceiver, filter, getPackageName() + ".permission.SAKBD", null);
	}

}
