/*
 * Records the keyboard height from layout shrinks: a drop from 1200 to 800 px stores 400, and
 * growth keeps the last value.
 */
package com.melvitix.mobilebank;

import com.melvitix.core.view.SizeChangeListener;

final class KeyboardHeightListener implements SizeChangeListener {
    final MainActivity activity;

    KeyboardHeightListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onSizeChanged(int h, int oldh) {
        if (h < oldh) {
            activity.keyboardHeight = Math.abs(h - oldh);
        }
    }
}
