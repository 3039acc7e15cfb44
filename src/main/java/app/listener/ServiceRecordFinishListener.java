/*
 * Click listener that finishes the ServiceRecordActivity it holds. The clicked view is not
 * consulted.
 */
package app.listener;

import android.view.View;

import com.huawei.hwremotedesktop.activity.ServiceRecordActivity;

/**
 * ServiceRecordActivity点击后关闭页面的监听器。
 */
public final class ServiceRecordFinishListener implements View.OnClickListener {
    private final ServiceRecordActivity activity;

    public ServiceRecordFinishListener(ServiceRecordActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.finish();
    }
}
