package app.ui.connect;

import app.text.links.UrlCallback;

import com.huawei.hwremotedesktop.activity.connect.ConnectActivity;

public final class ConnectResultListener implements UrlCallback {

    public final ConnectActivity activity;

    public final boolean reconnect;

    public ConnectResultListener(ConnectActivity activity, boolean reconnect) {
        this.activity = activity;
        this.reconnect = reconnect;
    }

    @Override
    public final void onUrlReady(String url) {
        // During a reconnect the callback does nothing. Otherwise the link click is forwarded to
        // the activity.
        if (!reconnect) {
            activity.fillCodeFromCache();
        }
    }
}
