package app.listener;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.text.style.ClickableSpan;
import android.view.View;

import app.util.DeviceUtils;

import com.huawei.hwremotedesktop.activity.PrivacyWebActivity;

/**
 * A `tag_content_connection` link of a terms page: the tagged text is an address (web or mail)
 * that a tap opens.
 */
public final class ContentConnectionSpan extends ClickableSpan {
    private final PrivacyWebActivity activity;

    private final String content;

    public ContentConnectionSpan(PrivacyWebActivity activity, String content) {
        this.activity = activity;
        this.content = content;
    }

    @Override
    public void onClick(View widget) {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(content.trim())));
        } catch (ActivityNotFoundException exception) {
            DeviceUtils.logRdError("PrivacyWebActivity", "no app opens the address");
        }
    }
}
