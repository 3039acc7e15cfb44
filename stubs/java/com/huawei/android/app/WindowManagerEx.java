package com.huawei.android.app;

import android.content.res.Resources;

/**
 * Stand-in for the device framework extension of the same name (not to be had here): the screen
 * height left to apps, from the platform's display metrics.
 */
public class WindowManagerEx {
    public static int getRestrictedScreenHeight() {
        return Resources.getSystem().getDisplayMetrics().heightPixels;
    }
}
