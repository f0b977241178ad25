/*
 * Dialog button handler that calls MainActivity.finishMain on click, whatever dialog or button
 * fired it.
 */
package com.melvitix.mobilebank;

import android.content.DialogInterface;

final class ExitConfirmListener implements android.content.DialogInterface.OnClickListener
{
    final MainActivity activity;

    ExitConfirmListener(MainActivity mainactivity)
    {
        activity = mainactivity;
    }

    public final void onClick(DialogInterface dialoginterface, int i)
    {
        activity.finishMain();
    }
}
