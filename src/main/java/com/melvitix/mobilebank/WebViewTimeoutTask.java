/*
 * Timer task for a page-load timeout: it sends message 1 to the activity's handler and then shuts
 * down activity.timer.
 */
package com.melvitix.mobilebank;

import java.util.TimerTask;

final class WebViewTimeoutTask extends TimerTask
{
    final MainActivity activity;

    WebViewTimeoutTask(MainActivity mainactivity)
    {
        activity = mainactivity;
    }

    public final void run()
    {
        System.out.println("webview加载超时了aaaaaaaaa");
        activity.handler.sendEmptyMessage(1);
        if(activity.timer != null)
        {
            // cancel() stops later scheduled tasks while this one finishes, and purge() drops
            // cancelled tasks from the timer's queue.
            activity.timer.cancel();
            activity.timer.purge();
        }
    }
}
