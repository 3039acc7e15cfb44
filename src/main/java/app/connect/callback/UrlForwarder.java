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
        // dataSource is read when the URL arrives; if it is null, the URL is dropped.
        UrlCallback dataSource = task.dataSource;
        if (dataSource != null) {
            dataSource.onUrlReady(url);
        }
    }
}
