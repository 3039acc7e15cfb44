/*
 * Click listener that finishes the UpdateDetailsActivity it holds. The clicked view is not
 * consulted.
 */
package app.listener;

import android.view.View;

import com.huawei.hwremotedesktop.activity.UpdateDetailsActivity;

/**
 * UpdateDetailsActivity点击后关闭页面的监听器。
 */
public final class UpdateDetailsFinishListener implements View.OnClickListener {
    private final UpdateDetailsActivity activity;

    public UpdateDetailsFinishListener(UpdateDetailsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.finish();
    }
}
