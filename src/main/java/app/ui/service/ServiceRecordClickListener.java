/*
 * Opens the detail screen for one service record when its row is clicked: the adapter's host
 * activity starts ServiceDetailActivity with the record serialized to JSON under the
 * "ServiceRecordBean" extra.
 */
package app.ui.service;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import app.device.DeviceUtils;
import app.device.RepeatClickGuard;

import com.huawei.hwremotedesktop.activity.ServiceDetailActivity;
import com.huawei.hwremotedesktop.activity.ServiceRecordActivity;
import com.huawei.hwremotedesktop.bean.ServiceRecordBean;

public final class ServiceRecordClickListener implements View.OnClickListener {

    public final ServiceRecordAdapter adapter;

    public final ServiceRecordBean record;

    public ServiceRecordClickListener(ServiceRecordAdapter adapter, ServiceRecordBean record) {
        this.adapter = adapter;
        this.record = record;
    }

    @Override
    public final void onClick(View view) {
        // The host is read at click time, and while it is null clicks do nothing.
        RecordHost<ServiceRecordBean> host = adapter.host;
        if (host != null) {
            // The host must be a ServiceRecordActivity, or this cast throws ClassCastException.
            Activity activity = (ServiceRecordActivity) host;
            // A click that RepeatClickGuard reports as a repeat neither reports nor navigates.
            if (!RepeatClickGuard.isRepeatClick()) {
                DeviceUtils.reportJson(22, null, null);
                Intent intent = new Intent(activity, ServiceDetailActivity.class);
                intent.putExtra("ServiceRecordBean", record.toJsonString());
                activity.startActivity(intent);
            }
        }
    }
}
