/*
 * Click handler that ends the PrivacyWebActivity it was built with.
 */
package app.listener;

import android.view.View;

import com.huawei.hwremotedesktop.activity.PrivacyWebActivity;

/**
 * The back icon of the terms page.
 */
public final class NavigationBackListener implements View.OnClickListener {
    private final PrivacyWebActivity activity;

    public NavigationBackListener(PrivacyWebActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // Finishes at once. Unlike PolicyWebBackListener, there is no web history to step back
        // through first.
        activity.finish();
    }
}
