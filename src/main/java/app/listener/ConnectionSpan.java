package app.listener;

import android.text.style.ClickableSpan;
import android.view.View;

import com.huawei.hwremotedesktop.activity.PrivacyWebActivity;

/**
 * A `tag_connection` link of a terms page: calls the brand's service number, as the About page's
 * call card does.
 */
public final class ConnectionSpan extends ClickableSpan {
    private final PrivacyWebActivity activity;

    public ConnectionSpan(PrivacyWebActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View widget) {
        CallPhoneListener.dial(activity);
    }
}
