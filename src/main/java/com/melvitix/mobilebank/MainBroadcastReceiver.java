/*
 * Routes four broadcast actions to the activity. A keyboard close notice for the password field
 * hides the keyboard panel and posts messages to the handler. The web server action posts message
 * 22. A web view scroll hides the panel and, unless inputMode is 2 with safeKeyboardFlag "1", also
 * hides the system keyboard. The OTP broadcast passes its value to the page's pending JavaScript
 * callback. Any other action is ignored.
 */
package com.melvitix.mobilebank;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;

final class MainBroadcastReceiver extends BroadcastReceiver {
    final MainActivity activity;

    MainBroadcastReceiver(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        String action_flag = intent.getAction();
        if (action_flag.equals(activity.keyboardAction)) {
            // Only a CloseInfo notice naming this activity's password field is handled; notices
            // for other fields return without effect.
            if ("CloseInfo".equals(intent.getStringExtra("SAKbdInfo")) && activity.pwEditTextName.equals(intent.getStringExtra("SAKbdName"))) {
                activity.handler.sendEmptyMessage(10);
                if ("1".equals(intent.getStringExtra("SAKbdFlag"))) {
                    // The touch coordinates are stored only when SAKbdFlag is "1".
                    activity.keyboardEventX = intent.getExtras().getFloat("SAKbdEventX");
                    activity.keyboardEventY = intent.getExtras().getFloat("SAKbdEventY");
                }
                activity.keyboardPanel.setVisibility(View.GONE);
                // With inputMode 2 and safeKeyboardFlag "1", it also sets keyboardClosed and posts
                // message 13.
                if (activity.inputMode == 2 && activity.safeKeyboardFlag.equals("1")) {
                    activity.keyboardClosed = true;
                    activity.handler.sendEmptyMessage(13);
                    return;
                }
                return;
            }
            return;
        } else if (action_flag.equals(activity.webServer_action)) {
            activity.handler.sendEmptyMessage(22);
            return;
        } else if (action_flag.equals(MainActivity.webView_scroll_action)) {
            activity.keyboardPanel.setVisibility(View.GONE);
            // The scroll case is the opposite: message 10 and hiding the system keyboard happen
            // only when that mode is off.
            if (activity.inputMode != 2 || !activity.safeKeyboardFlag.equals("1")) {
                activity.handler.sendEmptyMessage(10);
                activity.HideSystemKeyboard();
                return;
            }
            return;
        } else if (action_flag.equals("com.sa.itoken.otp")) {
            String otp = intent.getStringExtra("OTPValue");
            // The OTP is passed to callback slot activity.callbackIndex as a literal built by
            // toJsStringLiteral.
            activity.webView.loadUrl("javascript:csii__callback[" + activity.callbackIndex + "](" + toJsStringLiteral(otp) + ")");
            return;
        } else {
            return;
        }
    }

    private static String toJsStringLiteral(String value) {
        String text = String.valueOf(value);
        StringBuilder sb = new StringBuilder(text.length() + 2).append('\'');
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if ((c >= '0' && c <= '9') || (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')) {
                sb.append(c);
            } else {
                sb.append(String.format("\\u%04x", (int) c));
            }
        }
        return sb.append('\'').toString();
    }
}
