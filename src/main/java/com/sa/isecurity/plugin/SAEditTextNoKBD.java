package com.sa.isecurity.plugin;

import android.content.Context;
import android.view.ContextMenu;
import android.widget.EditText;

/**
 * The mask shown above the keyboard in SAKbdActivity: it displays the masked text only and
 * never asks for the system keyboard.
 */
class SAEditTextNoKBD extends EditText {

	SAEditTextNoKBD(Context context) {
		super(context);
	}

	@Override
	public boolean onCheckIsTextEditor() {
		return false;
	}

	@Override
	protected void onCreateContextMenu(ContextMenu menu) {

	}
}
