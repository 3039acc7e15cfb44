package app.listener;

import com.huawei.hwremotedesktop.activity.AboutActivity;

import app.ui.floatwindow.FloatStateCallback;

/**
 * AboutActivity的回调实现。
 */
public final class AboutCallbackImpl implements FloatStateCallback {
    private final AboutActivity activity;

    /**
     * No FloatStateCallback method is overridden, so every callback keeps its interface behaviour.
     */
    public AboutCallbackImpl(AboutActivity activity) {
        this.activity = activity;
    }
}
