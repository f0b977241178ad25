/*
 * Handles the keyboard's Done action by hiding the custom keyboardLayout, sending message 10 to
 * the handler and closing the system keyboard.
 */
package com.melvitix.mobilebank;

import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

final class ImeActionListener implements android.widget.TextView.OnEditorActionListener
{
    final MainActivity activity;

    ImeActionListener(MainActivity activity1)
    {
        activity = activity1;
    }

    public final boolean onEditorAction(TextView textview, int i, KeyEvent keyevent)
    {
        // Unlike ImeConditionalActionListener, this always sends message 10
        // and hides the system keyboard.
        if(i == EditorInfo.IME_ACTION_DONE)
        {
            activity.keyboardLayout.setVisibility(View.GONE);
            activity.handler.sendEmptyMessage(10);
            activity.HideSystemKeyboard();
        }
        // Returning false leaves the action unconsumed, so the TextView still applies its default
        // Done handling.
        return false;
    }
}
