package app.text.links;

import android.text.Spannable;
import android.text.SpannableStringBuilder;

import app.util.DeviceUtils;

import base.env.AppEnvironment;

import com.huawei.hwremotedesktop.R;

/**
 * LinkText
 */
public class LinkText extends SpannableStringBuilder {
    public LinkClickListener listener;

    /**
     * Both colors are resolved when the object is built, so the application context must already
     * be available.
     */
    public int linkColor = AppEnvironment.windowHelper.getAppContext().getColor(
            R.color.emui_functional_blue
    );

    public int textColor = AppEnvironment.windowHelper.getAppContext().getColor(R.color.emui_text_primary);

    /**
     * constructor
     *
     * @param textSfc CharSequence
     */
    public LinkText(CharSequence textSfc) {
        super(textSfc);
    }

    /**
     * insert link method
     *
     * @param str string
     * @param link link
     * @param url string
     */
    public void insertLink(String str, LinkText link, String url) {
        int len = link.length();
        // checkSpanRange returns true for an invalid range, so the span is attached only when
        // 0..len is valid. An empty link has range 0..0, which is valid.
        if (!link.checkSpanRange(0, len)) {
            link.setSpan(new LinkSpan(link, url), 0, len, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        // Only the first occurrence of str is replaced; if str is absent, the text is unchanged
        // and the link is not inserted.
        replaceText(str, link);
    }

    /**
     * check span range
     *
     * @param start start index
     * @param end end index
     * @return true if the range is invalid
     */
    public final boolean checkSpanRange(int start, int end) {
        String msg = null;

        if (start < 0 || end < 0) {
            msg = "starts before 0";
        } else if (end < start) {
            msg = "has end before start";
        } else if (start > length() || end > length()) {
            msg = "ends beyond length";
        }
        if (msg != null) {
            DeviceUtils.logRdError("ClickSpannableString", msg);
            return true;
        }

        return false;
    }

    /**
     * replace the first occurrence of srcStr with newText
     *
     * @param srcStr text to replace
     * @param newText replacement
     */
    public final void replaceText(String srcStr, LinkText newText) {
        if (srcStr == null) {
            return;
        }

        // Searches the plain text, so spans play no part in matching.
        int startPos = toString().indexOf(srcStr);
        if (startPos < 0) {
            return;
        }

        try {
            // The builder's replace also copies the spans of newText, which carries the LinkSpan
            // into this text.
            replace(startPos, startPos + srcStr.length(), newText);
        } catch (IndexOutOfBoundsException e) {
            DeviceUtils.logRdError("ClickSpannableString", "replaceSpan index out of bounds");
        }
    }

    /**
     * set link text function
     *
     * @param link string
     * @param text charsequence
     */
    public void setLinkText(String link, CharSequence text) {
        // A null text leaves this text unchanged. Any spans already on text are kept because it is
        // wrapped in a LinkText.
        if (text == null) {
            return;
        }
        LinkText linkText = new LinkText(text);
        replaceText(link, linkText);
    }
}
