/*
 * Wraps one native keyboard session. The constructor creates the session from a name and keeps its
 * integer handle, and each public method passes that handle to a matching private native method
 * and returns its result unchanged. The native library is loaded once, when the class is first
 * initialised. The activity reads the public handle to build broadcast action names and the name
 * for close broadcasts.
 */
package com.sa.isecurity.plugin;

public class SAKbdJniLib {

	static {
        // Runs once at class initialisation; if the library cannot be found, System.loadLibrary
        // throws UnsatisfiedLinkError and the class cannot be used.
        System.loadLibrary("iSecurityCCFCCB-CJCCB");
	}

	/**
	 * -1 until the constructor stores the native result; both fields are public and can be changed
	 * by callers.
	 */
	public int kbd_handle = -1;
	public String kbd_name = null;

	/**
	 * The handle is stored before the name, and every later call on this instance uses it.
	 */
	public SAKbdJniLib(String name) {
		kbd_handle = createNativeSession(name);
		kbd_name = name;
	}

	/**
	 * Releases the native session but leaves kbd_handle unchanged, so later calls still pass the
	 * old value.
	 */
	public void destroy() {
		destroyNativeSession(kbd_handle);
	}

	private native int createNativeSession(String name);
	private native void destroyNativeSession(int hdl);

	public int getNativeHandle() { return kbd_handle; }

	public long getVersion() { return getNativeVersion(kbd_handle); }

	private native long getNativeVersion(int hdl);

	public void setAccepts(String s) { setNativeAccepts(kbd_handle, s); }

	private native void setNativeAccepts(int hdl, String s);

	public void setMaxLength(short v) { setNativeMaxLength(kbd_handle, v); }

	private native void setNativeMaxLength(int hdl, short v);

	public void setMinLength(short v) { setNativeMinLength(kbd_handle, v); }

	private native void setNativeMinLength(int hdl, short v);

	public void setCalcFactor(String s) { setNativeKbdFactor(kbd_handle, s); }

	private native void setNativeKbdFactor(int hdl, String s);

	public void setKbdType(short v) { setNativeKbdType(kbd_handle, v); }

	private native void setNativeKbdType(int hdl, short v);

	public void setKbdStyle(short v) { setNativeKbdStyle(kbd_handle, v); }

	private native void setNativeKbdStyle(int hdl, short v);

	public void setKbdRandom(boolean b) { setNativeKbdRandom(kbd_handle, b); }

	private native void setNativeKbdRandom(int hdl, boolean b);

	public void setKbdVibrator(boolean b) { setNativeKbdVibrator(kbd_handle, b); }

	private native void setNativeKbdVibrator(int hdl, boolean b);

	public void setMode(short v) { setNativeMode(kbd_handle, v); }

	private native void setNativeMode(int hdl, short v);

	/**
	 * Passes the native verification result through as a short.
	 */
	public short verify() { return getNativeVerify(kbd_handle); }

	private native short getNativeVerify(int hdl);

	public void setContentType(int v) { setNativeContentType(kbd_handle, v); }

	private native void setNativeContentType(int hdl, int v);

	public java.lang.String lastError() { return getNativeLastError(kbd_handle); }

	private native java.lang.String getNativeLastError(int hdl);

	public char getComplexDegree() { return getNativeDegree(kbd_handle); }

	private native char getNativeDegree(int hdl);

	/**
	 * The activity calls this on every touch to decide how many mask characters to show.
	 */
	public short getPlaintextLen() { return getNativeContentLen(kbd_handle); }

	private native short getNativeContentLen(int hdl);

	/**
	 * The magic string is passed to native unchanged, and the returned string comes straight back.
	 */
	public String getCiphertext(String magic) { return getNativeContent(kbd_handle, magic); }

	private native String getNativeContent(int hdl, java.lang.String s);

	public String getPinCiphertext(String magic) { return getNativePinContent(kbd_handle, magic); }

	private native String getNativePinContent(int hdl, java.lang.String s);

	public int clearPlaintext() { return clearNativePlaintext(kbd_handle); }

	private native int clearNativePlaintext(int hdl);

	public byte[] getEncryptedPinCode() { return getNativeEncryptedPinCode(kbd_handle); }

	private native byte[] getNativeEncryptedPinCode(int hdl);

	public void setChallengeCode(byte[] v) { setNativeChallengeCode(kbd_handle, v); }

	private native void setNativeChallengeCode(int hdl, byte[] v);

	public void setDrawFrame() { setNativeDrawFrame(kbd_handle); }

	private native void setNativeDrawFrame(int hdl);

	private native void setNativeDrawPopFrame(int hdl);

	/**
	 * v is the orientation flag, which the activity sets to 1 for portrait and 0 for landscape.
	 */
	public void setSurfaceChanged(int w, int h, int v){ setNativeSurfaceChanged(kbd_handle, w, h, v); }

	private native void setNativeSurfaceChanged(int hdl, int w, int h, int v);

	public void setSurfaceCreated(){ setNativeSurfaceCreated(kbd_handle); }

	private native void setNativeSurfaceCreated(int hdl);

	private native void setNativeSurfacePopChanged(int hdl, int w, int h);

	private native void setNativeSurfacePopCreated(int hdl);

	/**
	 * The activity treats -1 as "no update" and 1 as "close", and broadcasts any other value as an
	 * update.
	 */
	public int touchEvent(int action, float x, float y) { return setNativeTouchPos(kbd_handle, action, x, y); }

	private native int setNativeTouchPos(int hdl, int action, float x, float y);

	/**
	 * Returns native's boolean result for the hex modulus string.
	 */
	public boolean publicKeyModulus(String hex_modulus) { return setNativePublicKeyModulus(kbd_handle, hex_modulus); }

	private native boolean setNativePublicKeyModulus(int hdl, String hex_modulus);

	/**
	 * Returns native's boolean result for the Base64 DER string.
	 */
	public boolean publicKeyDER(String base64_der) { return setNativePublicKeyDER(kbd_handle, base64_der); }

	private native boolean setNativePublicKeyDER(int hdl, String base64_der);
}
