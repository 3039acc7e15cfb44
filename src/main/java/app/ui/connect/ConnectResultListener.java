package app.ui.connect;

import app.text.links.UrlCallback;

import com.huawei.hwremotedesktop.activity.connect.ConnectActivity;

public final class ConnectResultListener implements UrlCallback {

    public final ConnectActivity activity;

    public final boolean privacyDialogPending;

    public ConnectResultListener(ConnectActivity activity, boolean privacyDialogPending) {
        this.activity = activity;
        this.privacyDialogPending = privacyDialogPending;
    }

    @Override
    public final void onUrlReady(String url) {
        // While the privacy dialog is pending the callback does nothing. Otherwise the cached code
        // is filled in.
        if (!privacyDialogPending) {
            activity.fillCodeFromCache();
        }
    }
}
