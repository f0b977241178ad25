/*
 * Dialog button listener that cancels its dialog on click; the stored activity reference is not
 * used.
 */
package com.melvitix.mobilebank;

import android.content.DialogInterface;

final class CancelDialogListener3 implements DialogInterface.OnClickListener {
    final MainActivity activity;

    CancelDialogListener3(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int whichButton) {
        dialog.cancel();
    }
}
