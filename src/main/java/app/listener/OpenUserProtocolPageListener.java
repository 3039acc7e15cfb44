/*
 * Click listener that opens remote_user_protocol.html in PrivacyWebActivity. The
 * UpdateDetailsActivity it holds is the context for the start.
 */
package app.listener;

import android.view.View;

import com.huawei.hwremotedesktop.activity.PrivacyWebActivity;
import com.huawei.hwremotedesktop.activity.UpdateDetailsActivity;

/**
 * 打开用户协议页面的监听器。
 */
public final class OpenUserProtocolPageListener implements View.OnClickListener {
    private final UpdateDetailsActivity activity;

    public OpenUserProtocolPageListener(UpdateDetailsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // The clicked view is ignored. Each click opens the same page.
        PrivacyWebActivity.startWebActivity(activity, "remote_user_protocol.html");
    }
}
