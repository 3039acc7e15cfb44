package com.huawei.android.view;

import android.view.WindowManager;

/**
 * Stand-in for the device framework extension of the same name (not to be had here). A stock window
 * has no maker flags: they are kept beside the layout params and nothing reads them.
 */
public class WindowManagerEx {
    public static class LayoutParamsEx {
        private final WindowManager.LayoutParams params;

        private int hwFlags;

        public LayoutParamsEx(WindowManager.LayoutParams params) {
            this.params = params;
        }

        public void addHwFlags(int flags) {
            hwFlags |= flags;
        }
    }
}
