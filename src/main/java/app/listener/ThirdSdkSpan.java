/*
 * Tapping the span opens remote_third_sdk.html in PrivacyPolicyWebActivity through
 * TermsUtils.openWebPage.
 */
package app.listener;

import android.text.style.ClickableSpan;
import android.view.View;

import app.device.TermsUtils;

import com.huawei.hwremotedesktop.activity.PrivacyPolicyWebActivity;
import com.huawei.hwremotedesktop.activity.PrivacyWebActivity;

/**
 * A `tag_third_sdk` link of a terms page: opens the third-party SDK page.
 */
public final class ThirdSdkSpan extends ClickableSpan {
    private final PrivacyWebActivity activity;

    public ThirdSdkSpan(PrivacyWebActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View widget) {
        // The tapped widget is ignored, and the page starts from the held terms activity. It is
        // the same file that ThirdSdkListener opens from the About page.
        TermsUtils.openWebPage(activity, PrivacyPolicyWebActivity.class, "remote_third_sdk.html");
    }
}
