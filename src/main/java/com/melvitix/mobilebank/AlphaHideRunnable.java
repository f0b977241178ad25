package com.melvitix.mobilebank;

final class AlphaHideRunnable implements Runnable
{
    final BankInformationActivity activity;
    AlphaHideRunnable(BankInformationActivity activity1)
    {
        activity = activity1;
    }
    public final void run()
    {
        // 8 is View.GONE, which hides the letter overlay.
        activity.overlayView.setVisibility(8);
    }
}
