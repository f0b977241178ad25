package com.talridex.device;

import com.melvitix.core.model.DeviceInfo2;

/**
 * Information about the device the engine runs on.
 */
public final class DeviceInfo {

    /**
     * Get the API level of the platform.
     *
     * @return The API level, e.g. 4 for Android 1.6.
     */
    public static int getApiLevel() {
        return DeviceInfo2.getSdkVersion();
    }
}
