/*
 * Thread that injects one key press, down then up, with the given key code through
 * Instrumentation. It runs off the main thread because sendKeyDownUpSync may not be called from
 * it, and failures are only printed.
 */
package com.melvitix.mobilebank;

import android.app.Instrumentation;

final class KeySendThread extends Thread {
    final MainActivity activity;
    private final int keyCode;

    KeySendThread(MainActivity activity, int keyCode) {
        this.activity = activity;
        this.keyCode = keyCode;
    }

    @Override
    public final void run() {
        try {
            new Instrumentation().sendKeyDownUpSync(this.keyCode);
        } catch (Exception e) {
            System.out.println("Exception when sendKeyDownUpSync/////" + e.toString());
        }
    }
}
