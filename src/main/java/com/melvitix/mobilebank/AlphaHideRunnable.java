/*
 * Hides a BankInformationActivity's overlayView when run, so the same instance can be posted again
 * and again.
 */
package com.melvitix.mobilebank;

import android.view.View;

final class AlphaHideRunnable implements Runnable
{
    final BankInformationActivity activity;
    AlphaHideRunnable(BankInformationActivity activity1)
    {
        activity = activity1;
    }
    public final void run()
    {
        // Hides the letter overlay.
        activity.overlayView.setVisibility(View.GONE);
    }
}
