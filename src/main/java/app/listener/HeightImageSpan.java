package app.listener;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.style.ImageSpan;

/**
 * An image span of a given height: a `height_N` tag of a terms page becomes a gap of that many
 * pixels.
 */
public final class HeightImageSpan extends ImageSpan {
    public HeightImageSpan(Context context, Drawable drawable, int height) {
        super(drawable, ImageSpan.ALIGN_BOTTOM);
        drawable.setBounds(0, 0, 0, height);
    }
}
