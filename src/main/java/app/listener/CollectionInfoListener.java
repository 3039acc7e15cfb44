/*
 * Click handler that opens remote_privacy_policy.html in PrivacyPolicyWebActivity through
 * TermsUtils.openWebPage, started from the About page.
 */
package app.listener;

import android.view.View;

import app.device.TermsUtils;

import com.huawei.hwremotedesktop.activity.AboutActivity;
import com.huawei.hwremotedesktop.activity.PrivacyPolicyWebActivity;

/**
 * The collection-information card of the About page.
 */
public final class CollectionInfoListener implements View.OnClickListener {
    private final AboutActivity activity;

    public CollectionInfoListener(AboutActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // CollectionInfoSpan opens the same file name, so keep the two in step.
        TermsUtils.openWebPage(activity, PrivacyPolicyWebActivity.class, "remote_privacy_policy.html");
    }
}
