/*
 * Records where a touch starts, marks a click as pending, and closes the keyboards on that first
 * press.
 */
package com.melvitix.mobilebank;

import android.view.MotionEvent;
import android.view.View;

import com.melvitix.core.model.DeviceInfo2;

final class TouchGestureListener implements android.view.View.OnTouchListener
{
    final MainActivity activity;

    TouchGestureListener(MainActivity activity1)
    {
        activity = activity1;
    }

    public final boolean onTouch(View view, MotionEvent motionevent)
    {
        // Only the initial press is recorded.
        if(motionevent.getAction() == MotionEvent.ACTION_DOWN)
        {
            activity.touchX = motionevent.getX();
            activity.touchY = motionevent.getY();
            activity.pendingClick = true;
            // Below SDK 15, message 10 is always sent, and safe-keyboard mode sends 13 instead of
            // hiding the system keyboard. From SDK 15 on, safe-keyboard mode skips both steps.
            if(DeviceInfo2.getSdkVersion() < 15)
            {
                activity.handler.sendEmptyMessage(10);
                if(activity.inputMode == 2 && activity.safeKeyboardFlag.equals("1"))
                    activity.handler.sendEmptyMessage(13);
                else
                    activity.HideSystemKeyboard();
                activity.keyboardLayout.setVisibility(View.GONE);
            } else
            {
                if(activity.inputMode != 2 || !activity.safeKeyboardFlag.equals("1"))
                {
                    activity.handler.sendEmptyMessage(10);
                    activity.HideSystemKeyboard();
                }
                activity.keyboardLayout.setVisibility(View.GONE);
            }
        }
        // Every event is consumed, including moves and releases, so the view's own touch handling
        // never runs.
        return true;
    }
}
