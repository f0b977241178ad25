/*
 * Dialog button that starts an ACTION_VIEW intent for activity.browserUrl, read when clicked, and
 * then finishes through finishMain.
 */
package com.melvitix.mobilebank;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

final class OpenUrlDialogListener2 implements DialogInterface.OnClickListener {
    final MainActivity activity;

    OpenUrlDialogListener2(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int whichButton) {
        Intent intent2 = new Intent("android.intent.action.VIEW", Uri.parse(activity.browserUrl));
        activity.startActivity(intent2);
        activity.finishMain();
    }
}
