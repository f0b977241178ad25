/*
 * Soft keyboard state listener. Opening is ignored; closing hides the keyboard panel and then
 * posts messages 10 and 13 to the activity's handler, in that order.
 */
package com.melvitix.mobilebank;

import android.view.View;

final class SoftKeyboardListener implements SoftKeyboardStateHelper.SoftKeyboardStateListener {
    final MainActivity activity;

    SoftKeyboardListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onSoftKeyboardOpened(int height) {
    }

    @Override
    public final void onSoftKeyboardClosed() {
        activity.keyboardPanel.setVisibility(View.GONE);
        activity.handler.sendEmptyMessage(10);
        activity.handler.sendEmptyMessage(13);
    }
}
