package app.text.links;

/**
 * link click callback
 */
public interface LinkClickListener {
    /**
     * on link click
     *
     * @param url string
     */
    void onLinkClick(String url);
}
