package com.melvitix.mobilebank;

final class AlphaHideRunnable implements Runnable
{
    final BankInformationActivity activity;
    private AlphaHideRunnable(BankInformationActivity activity1)
    {
        activity = activity1;
    }
    
    AlphaHideRunnable(BankInformationActivity activity1, byte byte0)
    {
    	this(activity1);
    }
    public final void run()
    {
        // 8 is View.GONE, which hides the letter overlay.
        activity.overlayView.setVisibility(8);
    }
}
