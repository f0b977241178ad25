/*
 * Dialog button that opens the system APN settings screen and then calls finishMain; the settings
 * screen is started before the finish.
 */
package com.melvitix.mobilebank;

import android.content.DialogInterface;
import android.content.Intent;

final class OpenApnSettingsListener implements DialogInterface.OnClickListener {
    final MainActivity activity;

    OpenApnSettingsListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int whichButton) {
        activity.startActivity(new Intent("android.settings.APN_SETTINGS"));
        activity.finishMain();
    }
}
