/*
 * A timer task that, when run on the timer's thread, marks the handler's activity as ready for the
 * safe keyboard.
 */
package com.melvitix.mobilebank;

import java.util.TimerTask;

final class SafeKeyboardReadyTask extends TimerTask {

	SafeKeyboardReadyTask(MainActivityHandler mainActivityHandler) {
		this.handler = mainActivityHandler;
	}

	public final void run() {
		this.handler.activity.safeKeyboardReady = true;
	}

	
	
	private final MainActivityHandler handler;

}
