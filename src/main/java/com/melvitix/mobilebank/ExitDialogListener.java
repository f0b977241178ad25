/*
 * Exit button handler: queues message 21 on the activity's handler first, then calls finishMain to
 * close the main activity.
 */
package com.melvitix.mobilebank;

import android.content.DialogInterface;

final class ExitDialogListener implements DialogInterface.OnClickListener {
    final MainActivity activity;

    ExitDialogListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int whichButton) {
        activity.handler.sendEmptyMessage(21);
        activity.finishMain();
    }
}
