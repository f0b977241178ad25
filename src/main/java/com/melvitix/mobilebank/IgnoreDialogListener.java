/*
 * Dialog button listener that takes no action on click; its stored activity is never read.
 */
package com.melvitix.mobilebank;

import android.content.DialogInterface;

final class IgnoreDialogListener implements DialogInterface.OnClickListener {
    final MainActivity activity;

    IgnoreDialogListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int whichButton) {
    }
}
