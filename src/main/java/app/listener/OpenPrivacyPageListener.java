/*
 * Click listener that opens remote_privacy.html in PrivacyWebActivity. The UpdateDetailsActivity
 * it holds is the context for the start.
 */
package app.listener;

import android.view.View;

import com.huawei.hwremotedesktop.activity.PrivacyWebActivity;
import com.huawei.hwremotedesktop.activity.UpdateDetailsActivity;

/**
 * 打开隐私声明页面的监听器。
 */
public final class OpenPrivacyPageListener implements View.OnClickListener {
    private final UpdateDetailsActivity activity;

    public OpenPrivacyPageListener(UpdateDetailsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // The clicked view is ignored. Each click opens the same page.
        PrivacyWebActivity.startWebActivity(activity, "remote_privacy.html");
    }
}
