/*
 * Click listener that finishes the ServiceDetailActivity it holds. The clicked view is not
 * consulted.
 */
package app.listener;

import android.view.View;

import com.huawei.hwremotedesktop.activity.ServiceDetailActivity;

/**
 * ServiceDetailActivity点击后关闭页面的监听器。
 */
public final class ServiceDetailFinishListener implements View.OnClickListener {
    private final ServiceDetailActivity activity;

    public ServiceDetailFinishListener(ServiceDetailActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.finish();
    }
}
