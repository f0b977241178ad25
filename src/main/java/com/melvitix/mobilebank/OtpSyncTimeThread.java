/*
 * Syncs the OTP token to server time in whole seconds, then registers a new ITokenCallback on the
 * activity; a failed sync is logged but does not stop the registration.
 */
package com.melvitix.mobilebank;

final class OtpSyncTimeThread extends Thread {

	OtpSyncTimeThread(MainActivityHandler mainActivityHandler) {
		this.handler = mainActivityHandler;
	}

	public final void run() {
		// Converts milliseconds to seconds by integer division, so 12999 ms gives 12.
		int time = (int) (this.handler.activity.getServerTimestamp() / 1000);
		
		if (this.handler.activity.otpToken.syncServTime(time) != 0) {
			this.handler.activity.doSendErrorLog("OTP" + "-syncServTime"
					+ this.handler.activity.otpToken.lastError());
		}
		this.handler.activity.otpCallback = new ITokenCallback(this.handler.activity);
		this.handler.activity.otpToken.registerServiceCallback(this.handler.activity.otpCallback);
	}

	private final MainActivityHandler handler;
}
