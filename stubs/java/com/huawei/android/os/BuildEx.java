package com.huawei.android.os;

import android.os.SystemProperties;

/**
 * Stand-in for the device framework extension of the same name (not to be had here): the EMUI API
 * level of the device, read from its system property (0 on a stock device).
 */
public class BuildEx {
    public static class VERSION {
        public static final int EMUI_SDK_INT = SystemProperties.getInt("ro.build.hw_emui_api_level", 0);
    }
}
