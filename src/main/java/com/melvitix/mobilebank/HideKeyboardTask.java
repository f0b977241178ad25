/*
 * Timer task that sends message 13 to the activity's handler, then hides the soft keyboard
 * attached to inputView's window.
 */
package com.melvitix.mobilebank;

import android.content.Context;
import android.view.inputmethod.InputMethodManager;

import java.util.TimerTask;

final class HideKeyboardTask extends TimerTask
{
    final MainActivity activity;

    HideKeyboardTask(MainActivity activity1)
    {
        activity = activity1;
    }

    public final void run()
    {
        // The message is handled on the handler's own thread, while the hide call runs on the
        // timer thread.
        activity.handler.sendEmptyMessage(13);
        InputMethodManager inputmethodmanager = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        inputmethodmanager.hideSoftInputFromWindow(activity.inputView.getWindowToken(), 0);
    }
}
