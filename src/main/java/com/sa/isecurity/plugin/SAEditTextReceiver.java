package com.sa.isecurity.plugin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * SAEditTextReceiver will be added to complete the service of the 
 * SAEditText and SAKbdActivity.
 */
class SAEditTextReceiver extends BroadcastReceiver {

	int kbdHandle;
	String saKbdInfo; // Information from saKbd

	final SAEditText editText;

	String receiverHandle;
	// add for information from saKbd
	String updateInfo;
	String closeInfo;

	/**
	 * Same action string that SAEditText.onStartActivity registers, built from SAET_RECEIVED and
	 * kbd_handle.
	 */
	SAEditTextReceiver(SAEditText et) {
		editText = et;
		receiverHandle = editText.SAET_RECEIVED + "_"
				+ editText.sakbd.kbd_handle;
		updateInfo = "UpdateInfo";
		closeInfo = "CloseInfo";
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getAction().equals(receiverHandle)) {
			// An intent without a handle gets -1. Intents for another native handle are ignored.
			kbdHandle = intent.getIntExtra("SAKbdHandle", -1);
			if (kbdHandle != editText.sakbd.getNativeHandle()) {

				return;
			}
			// SAKbdInfo for information received
			saKbdInfo = intent.getStringExtra("SAKbdInfo");
			if (saKbdInfo != null) {
				// add for information updateInfo
				if (saKbdInfo.toLowerCase().compareTo(updateInfo.toLowerCase()) == 0
						&& editText.softkbdView == SAEditTextAttrSet.SOFT_KBD_NO_EDITTEXT) {
					editText.onSetContentWithMask();
				} else if (saKbdInfo.toLowerCase().compareTo(closeInfo.toLowerCase()) == 0) {
					editText.onCloseActivity();
					editText.onSetContentWithMask();
				}
			}
		}
	}
}
