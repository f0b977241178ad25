/*
 * Handles a letter chosen on an index bar. It looks the letter up in indexMap, which
 * BankInfoAdapter fills. It then scrolls the bank list to that letter's first row and briefly
 * shows the letter in the overlay.
 */
package com.melvitix.mobilebank;

import android.view.View;
import com.melvitix.core.view.StringCallback;

final class AlphaScrollListener implements StringCallback
{
    final BankInformationActivity activity;

    AlphaScrollListener(BankInformationActivity activity1)
    {
        activity = activity1;
    }

    @Override
    public final void onMessage(String s)
    {
        int position;
        // Letters with no bank are ignored, leaving the list position and overlay as they were.
        if(null != activity.indexMap.get(s))
        {
            position = ((Integer)activity.indexMap.get(s)).intValue();
            activity.bankListView.setSelection(position);
            // BankInfoAdapter fills sectionLetters at exactly the indices it stores in indexMap,
            // so this entry holds the letter itself.
            activity.overlayView.setText(activity.sectionLetters[position]);
            activity.overlayView.setVisibility(View.VISIBLE);
            // Removing the pending overlayHider first restarts the 1500 ms delay each time a
            // letter is touched.
            activity.messageHandler.removeCallbacks(activity.overlayHider);
            activity.messageHandler.postDelayed(activity.overlayHider, 1500L);
        }
    }
}
