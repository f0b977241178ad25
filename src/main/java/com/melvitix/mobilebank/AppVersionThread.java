/*
 * Gives its thread a Looper, calls MainActivity.AppVersion only when versionChecked is false, then
 * runs that looper.
 */
package com.melvitix.mobilebank;

import android.os.Looper;

final class AppVersionThread implements Runnable
{
    final MainActivity activity;
    
    AppVersionThread(MainActivity activity1)
    {
        activity = activity1;
    }

    public final void run()
    {
        Looper.prepare();
        if(!activity.versionChecked)
            activity.AppVersion();
        Looper.loop();
    }
}
