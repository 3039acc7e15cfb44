/*
 * Tapping the span opens remote_privacy_policy.html in PrivacyPolicyWebActivity through
 * TermsUtils.openWebPage.
 */
package app.listener;

import android.text.style.ClickableSpan;
import android.view.View;

import app.device.TermsUtils;

import com.huawei.hwremotedesktop.activity.PrivacyPolicyWebActivity;
import com.huawei.hwremotedesktop.activity.PrivacyWebActivity;

/**
 * A `tag_collection_information` link of a terms page: opens the collection-information page.
 */
public final class CollectionInfoSpan extends ClickableSpan {
    private final PrivacyWebActivity activity;

    public CollectionInfoSpan(PrivacyWebActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View widget) {
        // The tapped widget is ignored, and the page starts from the held terms activity. It is
        // the same file that CollectionInfoListener opens from the About page.
        TermsUtils.openWebPage(activity, PrivacyPolicyWebActivity.class, "remote_privacy_policy.html");
    }
}
