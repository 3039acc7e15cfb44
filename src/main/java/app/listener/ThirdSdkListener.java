/*
 * Click handler that opens remote_third_sdk.html in PrivacyPolicyWebActivity through
 * TermsUtils.openWebPage, started from the About page.
 */
package app.listener;

import android.view.View;

import app.device.TermsUtils;

import com.huawei.hwremotedesktop.activity.AboutActivity;
import com.huawei.hwremotedesktop.activity.PrivacyPolicyWebActivity;

/**
 * The third-party SDK card of the About page.
 */
public final class ThirdSdkListener implements View.OnClickListener {
    private final AboutActivity activity;

    public ThirdSdkListener(AboutActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // ThirdSdkSpan opens the same file from terms page links, so keep the names in step.
        TermsUtils.openWebPage(activity, PrivacyPolicyWebActivity.class, "remote_third_sdk.html");
    }
}
