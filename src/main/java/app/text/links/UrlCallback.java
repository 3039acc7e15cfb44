package app.text.links;

/**
 * UrlCallback
 */
public interface UrlCallback {
    /**
     * get url success callback
     *
     * @param url String
     */
    void onUrlReady(String url);
}
