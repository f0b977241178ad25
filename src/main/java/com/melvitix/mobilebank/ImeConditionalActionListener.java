/*
 * Handles the Done action. It always hides keyboardLayout, but sends message 10 and closes the
 * system keyboard only outside safe-keyboard mode, meaning inputMode 2 with safeKeyboardFlag "1".
 */
package com.melvitix.mobilebank;

import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

final class ImeConditionalActionListener implements android.widget.TextView.OnEditorActionListener
{
    final MainActivity activity;

    ImeConditionalActionListener(MainActivity activity1)
    {
        activity = activity1;
    }

    public final boolean onEditorAction(TextView textview, int i, KeyEvent keyevent)
    {
        if(i == EditorInfo.IME_ACTION_DONE)
        {
            activity.keyboardLayout.setVisibility(View.GONE);
            // Short-circuit evaluation means safeKeyboardFlag is read only when inputMode is 2.
            // For example, inputMode 2 with flag "0" still sends message 10.
            if(activity.inputMode != 2 || !activity.safeKeyboardFlag.equals("1"))
            {
                activity.handler.sendEmptyMessage(10);
                activity.HideSystemKeyboard();
            }
        }
        return false;
    }
}
