/*
 * Calls MainActivity.getCookies on whichever thread runs it.
 */
package com.melvitix.mobilebank;

final class CookieThread implements Runnable
{
    final MainActivity activity;

    CookieThread(MainActivity activity1)
    {
        activity = activity1;
    }

    public final void run()
    {
        activity.getCookies();
    }
}
