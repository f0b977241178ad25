/*
 * Long-click listener that returns true, marking every long press as handled so the view runs no
 * default long-press action.
 */
package com.melvitix.mobilebank;

import android.view.View;

final class ConsumeLongClickListener implements View.OnLongClickListener {
    final MainActivity activity;

    ConsumeLongClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final boolean onLongClick(View v) {
        return true;
    }
}
