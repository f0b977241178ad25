/*
 * Dialog button: the value of activity.browserUrl at click time is opened with ACTION_VIEW, after
 * which finishMain closes the main activity.
 */
package com.melvitix.mobilebank;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

final class OpenUrlDialogListener3 implements DialogInterface.OnClickListener {
    final MainActivity activity;

    OpenUrlDialogListener3(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int whichButton) {
        Intent intent3 = new Intent("android.intent.action.VIEW", Uri.parse(activity.browserUrl));
        activity.startActivity(intent3);
        activity.finishMain();
    }
}
