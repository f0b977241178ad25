/*
 * Dialog button listener that does nothing when clicked; it holds the activity without using it.
 */
package com.melvitix.mobilebank;

import android.content.DialogInterface;

final class NoOpDialogListener2 implements DialogInterface.OnClickListener {
    final MainActivity activity;

    NoOpDialogListener2(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int whichButton) {
    }
}
