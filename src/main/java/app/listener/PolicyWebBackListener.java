package app.listener;

import android.view.View;

import com.huawei.hwremotedesktop.activity.PrivacyPolicyWebActivity;

/**
 * The back icon of the web page: steps back in the page history first, like the back key.
 */
public final class PolicyWebBackListener implements View.OnClickListener {
    private final PrivacyPolicyWebActivity activity;

    public PolicyWebBackListener(PrivacyPolicyWebActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        if (activity.webView != null && activity.webView.canGoBack()) {
            activity.webView.goBack();
        } else {
            activity.finish();
        }
    }
}
