package com.melvitix.mobilebank;

import android.view.KeyEvent;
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
        // 6 is IME_ACTION_DONE. Unlike ImeConditionalActionListener, this always sends message 10
        // and hides the system keyboard.
        if(i == 6)
        {
            activity.keyboardLayout.setVisibility(8);
            activity.handler.sendEmptyMessage(10);
            activity.HideSystemKeyboard();
        }
        return false;
    }
}
