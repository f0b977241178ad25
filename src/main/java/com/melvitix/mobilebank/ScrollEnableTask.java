package com.melvitix.mobilebank;

import java.util.TimerTask;

final class ScrollEnableTask extends TimerTask {

	ScrollEnableTask(MainActivityHandler mainActivityHandler) {
		this.handler = mainActivityHandler;
	}

	public final void run() {
		this.handler.activity.safeKeyboardReady = true;
	}

	
	
	private final MainActivityHandler handler;

}
