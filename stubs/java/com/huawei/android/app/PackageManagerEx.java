package com.huawei.android.app;

import android.app.ActivityThread;

/**
 * Stand-in for the device framework extension of the same name (not to be had here): asks the
 * platform's package manager for the feature.
 */
public class PackageManagerEx {
    public static boolean hasHwSystemFeature(String name) {
        return ActivityThread.currentApplication() != null
                && ActivityThread.currentApplication().getPackageManager().hasSystemFeature(name);
    }
}
