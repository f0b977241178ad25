package com.melvitix.mobilebank;

import java.util.TimerTask;

/**
 * Timer task that calls the page's gs_pushmsg() function through a javascript: URL each time the
 * timer fires.
 */
final class PushMessageTask extends TimerTask {
    final MainActivity activity;

    PushMessageTask(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.webView.loadUrl("javascript:gs_pushmsg()");
    }
}
