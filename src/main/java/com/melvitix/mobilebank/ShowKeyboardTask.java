/*
 * Timer task that toggles the soft keyboard, then sends message 11 to the activity's handler.
 */
package com.melvitix.mobilebank;

import android.content.Context;
import android.view.inputmethod.InputMethodManager;

import java.util.TimerTask;

final class ShowKeyboardTask extends TimerTask
{
    final MainActivity activity;

    ShowKeyboardTask(MainActivity activity1)
    {
        activity = activity1;
    }

    public final void run()
    {
        ((InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, InputMethodManager.HIDE_NOT_ALWAYS);
        activity.handler.sendEmptyMessage(11);
    }
}
