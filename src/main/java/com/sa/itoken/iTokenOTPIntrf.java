/*
 * Wraps a native OTP token library that is loaded when the class initializes. initialize stores
 * the host activity, hands this instance and the service id to iTokenOTPActivity, starts the
 * native token and caches base64-encoded digit PNGs from assets. Most other public methods forward
 * to native methods, and the request builders strip line breaks from the native output. OTP digits
 * are returned either as the cached per-digit base64 strings or as one composed base64 PNG with a
 * remaining-time icon, so both need initialize to have run first. callStartServiceCB forwards an
 * argument, decreased by one, to the last registered callback.
 */
package com.sa.itoken;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class iTokenOTPIntrf {
	/**
	 * Number of OTP digits used; getOTPValue and getValueUsingBase64 read charAt(0) to charAt(5),
	 * so the native value needs at least six characters.
	 */
	final int valueNumber = 6;

	/**
	 * Static so the static callStartServiceCB can reach it; shared by all instances, and the last
	 * registration wins.
	 */
	private static  iTokenCBInterface otpcb = null;
	private int init_flag = 0;
	private Activity mainActivity = null;
	final String[] imageName =
				{"n0.png","n1.png","n2.png","n3.png","n4.png",
						"n5.png","n6.png","n7.png","n8.png","n9.png"};
	final String [] imageTimeName = {"t0.png","t1.png","t2.png","t3.png","t4.png","t5.png"};
	static private Bitmap[] imageBitmap;
	private int imageNumber = 10;
	/**
	 * Static cache filled by initialize, indexed by digit value 0 to 9, each entry the base64 text
	 * of the matching asset PNG.
	 */
	static private String [] imageValue;

	static {
		System.loadLibrary("iTokenOTP");
	}
	
	public int showTokenValueUI() {
		// 3 is returned when not initialized or no activity is set
		int ret = 3;
		// init_flag becomes 1 only when initNativeOTP returned 0.
		if(init_flag != 0 && mainActivity!=null){
		    Intent i = new Intent(mainActivity, 
		    		iTokenOTPActivity.class);  		
		    ret = 0;
		    mainActivity.startActivity(i);
		}
		return ret;
	}
	
	public int getSN(StringBuffer sn) {
		// Cleared first so the native code writes into an empty buffer.
		sn.setLength(0);
		return getNativeSN(sn);		
	}
	
	public int getTimeStep() {
		return getNativeTimeStep();
	}

	/**
	 * Copies the stream one byte at a time until read returns -1; returns null if an IOException
	 * occurs.
	 */
	public byte[] inputStreamToByte(InputStream is) {   
        ByteArrayOutputStream bytestream = new ByteArrayOutputStream();   
        int ch;
        byte imgdata[] = null;
        try {   
            while ((ch = is.read()) != -1) {   
                 bytestream.write(ch);
            }   
            imgdata = bytestream.toByteArray();   
            bytestream.close();   
        } catch (IOException e) {   
            e.printStackTrace();   
        }   
        return imgdata;   
	}

	private String getPngUsingBase64(String filename){
		final AssetManager am = mainActivity.getAssets();
		//Using the filename to open file from assets
		InputStream is = null;
		try {
			is = am.open(filename);
		}catch(Exception e){
		}
		byte[] bytes = inputStreamToByte(is);
		// Base64.DEFAULT wraps lines, so the returned text can contain line breaks.
		return Base64.encodeToString(bytes ,Base64.DEFAULT);
	}

	public String getValueUsingBase64(int width, int height) {
		// The width is split into seven equal cells, one time icon plus six digits, with a margin
		// of one eighth of a cell on each side; width 700 gives cells of 100 and indent 12, and
		// height 160 gives indent_h 20.
		int indent = width/7/8;
		int indent_h = height/8;
	
		final AssetManager am = mainActivity.getAssets();
		//Using the filename to open file from assets

		String otpValue = getNativeOTPValue();
		
		if(otpValue == null)
			return null;

		int time_value = getNativeOTPRemainTime();
		// Tens of the remaining time pick the icon t0 to t5, so 37 gives t3.png; a value of 60
		// would give 6 and is clamped to the last icon.
		time_value /= 10;
		if(time_value==6) time_value = 5;
		Bitmap bmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bmap);
		Rect src = new Rect();
		Rect dst = new Rect();
		
		Bitmap[] digitBitmaps = new Bitmap[valueNumber];
		InputStream is = null;
		for(int i=0; i < valueNumber; i++) {
			Character value = otpValue.charAt(i);
			// Each OTP character is parsed as a digit and selects the asset n<digit>.png.
			int j = Integer.parseInt(value.toString());
			
			try {
				is = am.open(imageName[j]);
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			digitBitmaps[i] = BitmapFactory.decodeStream(is);

	        src.left = 0;
	        src.top = 0;
	        src.right = digitBitmaps[i].getWidth();
	        src.bottom = digitBitmaps[i].getHeight();

	        // Digit i fills cell i+1 minus the margins; with width 700 and i 0 this gives left 112
	        // and right 188.
	        dst.left = (int)(width * ((i+1)/(float)7)) + indent;
	        dst.top = indent_h;
	        dst.right = (int)(width * ((i+2)/(float)7)) - indent;
	        dst.bottom = height - indent_h;
	        	        
            canvas.drawBitmap(digitBitmaps[i], src, dst, null);
		}
		
		Bitmap timebitmap = null;
		try {
			is = am.open(imageTimeName[time_value]);
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		timebitmap = BitmapFactory.decodeStream(is);

        src.left = 0;
        src.top = 0;
        src.right = timebitmap.getWidth();
        src.bottom = timebitmap.getHeight();

        dst.left = indent;
        dst.top = indent_h;
        // The time icon fills cell 0, left of the digits.
        dst.right = (int)(width * (1.0f/7)) - indent;
        dst.bottom = height - indent_h;

        canvas.drawBitmap(timebitmap, src, dst, null);
	
        canvas.save(Canvas.ALL_SAVE_FLAG);
        canvas.restore();
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value 100 has no effect; the bytes are then
        // base64-encoded and returned as a String.
        bmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
        byte[] bytes = Base64.encode(baos.toByteArray(),Base64.DEFAULT);
        
		return new String(bytes);
	}
	
	public String[] getOTPValue() {
		String[] otpImgArr = new String[valueNumber];		
		String value;

		value = getNativeOTPValue();
		if(value == null)
			otpImgArr = null;
		else {
			for(int i = 0; i < valueNumber; i++)
				otpImgArr[i] = imageValue[(value.charAt(i) - '0')];
		}
		return otpImgArr;
	}
	
	public String getOTPType(){
		return getNativeOTPType();
	}
	
	public int getVersion() {
		return getNativeVersion();
	}
		
	public String getVendor() {
		return getNativeVendor();
	}
	
	public String lastError() {
		return getNativeLastError();
	}
	
	public boolean isBinded() {
		return (isNativeBinded() != 0);
	}

	public int syncServTime(int time) {
		return syncNativeServTime(time);
	}
	
	public int bind(String accessCode) {
		return nativeBind(accessCode);		
	}
	
	public int unbind() {
		return nativeUnbindNoParam();
	}
	
	public int unbind(String accessCode) {
		return nativeUnbind(accessCode);		
	}	
	
	public int createBindingRequest(StringBuffer bindingRequest) {
		int ret;

		bindingRequest.setLength(0);
		StringBuffer TxReq = new StringBuffer();
		
		ret = createNativeBindRequest(TxReq);
		// Removes every CR and LF so the caller gets the native request as a single line; the
		// native return code is passed through unchanged.
		bindingRequest.append(TxReq.toString().replaceAll("\n|\r", ""));
		
		return ret;
	}
	
	public int createUnbindingRequest(StringBuffer unbindingRequest) {
		int ret;
		
		unbindingRequest.setLength(0);
		StringBuffer TxReq = new StringBuffer();
		
		ret = createNativeUnbindRequest(TxReq);
		
		unbindingRequest.append(TxReq.toString().replaceAll("\n|\r", ""));
		return ret;
	}
	
	public int registerServiceCallback(iTokenCBInterface cb) {
		// Native registration happens before the Java callback is stored, and 0 is always
		// returned.
		regNativeOTPCB();
		otpcb = cb;		
		return 0;
	}
	
	public void unregisterServiceCallback() {
		unregNativeOTPCB();
	}

	public int initialize(Activity activity, String svcId, 
			String svcPassword) {
		int ret;
		
		mainActivity = activity;
		// the token screen (showTokenValueUI) shows this token
		iTokenOTPActivity.token = this;
		iTokenOTPActivity.serviceName = svcId;
		mainActivity.getSystemService(Context.TELEPHONY_SERVICE);

		ret = initNativeOTP(svcId, svcPassword,
					null);
		// Only a zero result marks the object initialized, but the digit images below are loaded
		// whatever ret is.
		if(ret == 0)
			init_flag = 1;

		imageValue = new String[imageNumber];

		imageValue[0] = getPngUsingBase64("0.png");
		imageValue[1] = getPngUsingBase64("1.png");
		imageValue[2] = getPngUsingBase64("2.png");
		imageValue[3] = getPngUsingBase64("3.png");
		imageValue[4] = getPngUsingBase64("4.png");
		imageValue[5] = getPngUsingBase64("5.png");
		imageValue[6] = getPngUsingBase64("6.png");
		imageValue[7] = getPngUsingBase64("7.png");
		imageValue[8] = getPngUsingBase64("8.png");
		imageValue[9] = getPngUsingBase64("9.png");
				
		return ret;
	}
	
	public int uninitialize() {
		return uninitNativeOTP();
	}
	
	public static void callStartServiceCB(String SvcId, int arg)
	{			
		if(otpcb != null) {						
			// The callback receives arg minus one, so an arg of 1 arrives as 0; nothing happens
			// when no callback is registered.
			otpcb.cb(arg-1);
		}	
	}

	private native int initNativeOTP(String svcId, String svcPassword,
			String context);

	private native int uninitNativeOTP();

	private native int getNativeOTPRemainTime();
	private native int getNativeVersion();	
	private native String getNativeVendor();
	native String getNativeOTPValue();
	private native String getNativeOTPType();
	private native int getNativeSN(StringBuffer sn);
	private native int getNativeTimeStep();
	private native String getNativeLastError();
	private native int isNativeBinded();
	private native int syncNativeServTime(int time);
	private native int nativeUnbind(String accessCode);
	private native int nativeUnbindNoParam();
	private native int nativeBind(String accessCode);	
	private native int createNativeBindRequest(StringBuffer bindingRequest);
	private native int createNativeUnbindRequest(StringBuffer unbindingRequest);
	private native int regNativeOTPCB();
	private native int unregNativeOTPCB();
}
