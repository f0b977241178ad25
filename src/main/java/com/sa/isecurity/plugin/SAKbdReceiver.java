package com.sa.isecurity.plugin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * SAKbdReceiver receives the commands the SAEditText sends to its open keyboard
 * (SAEditText.closeSAKbd): "close" closes the keyboard as the back key does.
 */
class SAKbdReceiver extends BroadcastReceiver {

	final SAKbdActivity activity;

	SAKbdReceiver(SAKbdActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// Intents for another native handle are ignored.
		if (intent.getIntExtra("SAKbdHandle", -1) != activity.sakbd.getNativeHandle()) {
			return;
		}
		if ("close".equals(intent.getStringExtra("SAKbdCommand")) && activity.activity_flag == true) {
			activity.sendCloseInfo(0, 0, 0);
			activity.sendUpdateInfo(1);
			activity.activity_flag = false;
			activity.finish();
		}
	}
}
