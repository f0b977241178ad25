/*
 * Blocks touches on a view while MainActivity.touchEnabled is false.
 */
package com.melvitix.mobilebank;

import android.view.MotionEvent;
import android.view.View;

final class TouchBlockListener implements android.view.View.OnTouchListener
{
    final MainActivity activity;

    TouchBlockListener(MainActivity activity1)
    {
        activity = activity1;
    }

    public final boolean onTouch(View view, MotionEvent motionevent)
    {
        // Returning true consumes the event, so the view's own handling is skipped.
        return !activity.touchEnabled;
    }
}
