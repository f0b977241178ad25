/*
 * Dialog button that opens activity.browserUrl through an ACTION_VIEW intent and then calls
 * finishMain. The URL is read at click time, not when the listener is built.
 */
package com.melvitix.mobilebank;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

final class OpenUrlDialogListener implements DialogInterface.OnClickListener {
    final MainActivity activity;

    OpenUrlDialogListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int whichButton) {
        Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(activity.browserUrl));
        activity.startActivity(intent);
        activity.finishMain();
    }
}
