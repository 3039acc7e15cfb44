package app.connect.callback;

import app.text.links.UrlCallback;

/**
 * callback when get url
 */
public final class UrlForwarder implements UrlCallback {
    public final ConnectModelImpl task;

    public UrlForwarder(ConnectModelImpl task) {
        this.task = task;
    }

    @Override
    public final void onUrlReady(String url) {
        // siteUrlCallback is read when the URL arrives; if it is null, the URL is dropped.
        UrlCallback siteUrlCallback = task.siteUrlCallback;
        if (siteUrlCallback != null) {
            siteUrlCallback.onUrlReady(url);
        }
    }
}
