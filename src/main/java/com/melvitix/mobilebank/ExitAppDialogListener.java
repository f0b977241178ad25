/*
 * Exit button handler that posts message 21 to the activity's handler, then calls finishMain; the
 * message is queued before the finish begins.
 */
package com.melvitix.mobilebank;

import android.content.DialogInterface;

final class ExitAppDialogListener implements DialogInterface.OnClickListener {
    final MainActivity activity;

    ExitAppDialogListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int whichButton) {
        activity.handler.sendEmptyMessage(21);
        activity.finishMain();
    }
}
