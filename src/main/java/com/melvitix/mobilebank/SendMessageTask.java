package com.melvitix.mobilebank;

import java.util.TimerTask;

/**
 * Timer task that posts empty message 11 to the activity's handler, so the handling runs on the
 * handler's thread rather than the timer's.
 */
final class SendMessageTask extends TimerTask {
    final MainActivity activity;

    SendMessageTask(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.handler.sendEmptyMessage(11);
    }
}
