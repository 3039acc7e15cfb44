/*
 * Wraps an AboutActivity as a FloatViewManager.FloatStateCallback and keeps the activity in a
 * public final field for callers to read.
 */
package app.listener;

import com.huawei.hwremotedesktop.activity.AboutActivity;

import app.ui.floatwindow.FloatViewManager;

/**
 * AboutActivity的回调实现。
 */
public final class AboutCallbackImpl implements FloatViewManager.FloatStateCallback {
    public final AboutActivity activity;

    public AboutCallbackImpl(AboutActivity activity) {
        this.activity = activity;
    }
}
