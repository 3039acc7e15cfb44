/*
 * Clickable span that passes its URL to the owning LinkText's listener on click, and draws the
 * link in that LinkText's color without underline or shadow.
 */
package app.text.links;

import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

/**
 * LinkSpan
 */
public class LinkSpan extends ClickableSpan {
    public final LinkText text;

    public final String url;

    /**
     * LinkSpan constructor
     *
     * @param text text
     * @param url url
     */
    public LinkSpan(LinkText text, String url) {
        this.text = text;
        this.url = url;
    }

    @Override
    public void onClick(View view) {
        // The listener is read at click time, so one set later still gets clicks; null ignores
        // them.
        LinkClickListener listener = text.listener;
        if (listener != null) {
            listener.onLinkClick(url);
        }
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        super.updateDrawState(ds);
        ds.setUnderlineText(false);
        ds.setColor(text.linkColor);
        ds.clearShadowLayer();
    }
}
