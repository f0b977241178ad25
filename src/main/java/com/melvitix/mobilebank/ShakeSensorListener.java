/*
 * Watches sensor readings and calls the page's changeSkin() script in the WebView when both
 * thresholds are exceeded.
 */
package com.melvitix.mobilebank;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

final class ShakeSensorListener implements SensorEventListener
{
    final MainActivity activity;

    ShakeSensorListener(MainActivity mainactivity)
    {
        activity = mainactivity;
    }

    public final void onAccuracyChanged(Sensor sensor, int i)
    {
    }

    public final void onSensorChanged(SensorEvent sensorevent)
    {
        // Both tests are strict. For example, values[0]=6.5 and values[2]=8 trigger the call, and
        // every later qualifying event triggers it again.
        if(sensorevent.values[0] > 6.0F && sensorevent.values[2] > 7.0F)
            activity.webView.loadUrl("javascript:changeSkin()");
    }
}
