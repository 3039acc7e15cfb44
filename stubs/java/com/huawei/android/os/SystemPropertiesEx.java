package com.huawei.android.os;

import android.os.SystemProperties;

/**
 * Stand-in for the device framework extension of the same name (not to be had here): reads system
 * properties through the platform's SystemProperties.
 */
public class SystemPropertiesEx {
    public static String get(String key) {
        return SystemProperties.get(key);
    }

    public static String get(String key, String def) {
        return SystemProperties.get(key, def);
    }

    public static boolean getBoolean(String key, boolean def) {
        return SystemProperties.getBoolean(key, def);
    }
}
