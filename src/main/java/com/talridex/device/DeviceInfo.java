package com.talridex.device;

import android.os.Build;

/**
 * Information about the device the engine runs on.
 */
public final class DeviceInfo {

    /**
     * Get the API level of the platform. <br>
     * Reads Build.VERSION.SDK, which also exists below API level 4.
     *
     * @return The API level, e.g. 4 for Android 1.6.
     */
    public static int getApiLevel() {
        return Integer.parseInt(Build.VERSION.SDK);
    }
}
