/*
 * Runnable that starts BankMapActivity from the JavaScript interface's activity, passing extra
 * "flag" as 0. As a Runnable it can be posted to a thread rather than run inline.
 */
package com.melvitix.mobilebank;

import android.content.Intent;

import com.melvitix.core.map.BankMapActivity;

final class OpenBankMapRunnable implements Runnable {
    final MainActivity.MyJavaScriptInterface jsInterface;

    OpenBankMapRunnable(MainActivity.MyJavaScriptInterface jsInterface) {
        this.jsInterface = jsInterface;
    }

    @Override
    public final void run() {
        Intent intent = new Intent(jsInterface.activity, BankMapActivity.class);
        intent.putExtra("flag", 0);
        jsInterface.activity.startActivity(intent);
    }
}
