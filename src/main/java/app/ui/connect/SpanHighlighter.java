package app.ui.connect;

import app.text.links.LinkSpan;
import app.text.links.LinkText;

import com.huawei.hwremotedesktop.activity.connect.ConnectActivity;

import java.util.function.BiConsumer;

public final class SpanHighlighter implements BiConsumer<Integer, String> {

    public final ConnectActivity activity;

    public final LinkText text;

    public SpanHighlighter(ConnectActivity activity, LinkText text) {
        this.activity = activity;
        this.text = text;
    }

    @Override
    public final void accept(Integer resId, String urlPlaceholder) {
        String label = activity.getString(resId);
        // Only the first occurrence of the localized label is linked. A label not found in the
        // text is skipped.
        int start = text.toString().indexOf(label);
        if (start >= 0) {
            int end = label.length() + start;
            // An existing span on the same range is kept, so repeated calls do not stack links.
            if (!text.checkSpanRange(start, end)) {
                // 33: Spanned.SPAN_INCLUSIVE_EXCLUSIVE
                text.setSpan(new LinkSpan(text, urlPlaceholder), start, end, 33);
            }
        }
    }
}
