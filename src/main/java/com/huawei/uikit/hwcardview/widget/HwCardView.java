/*
 * The colour, radius and padding setters each write straight into the shared background drawable
 * or into the view's own padding.
 */
package com.huawei.uikit.hwcardview.widget;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Frame on a filled background with rounded corners; its children are clipped to the corners.
 */
public class HwCardView extends FrameLayout {
    /**
     * A single drawable is both the background and the outline source, so setColor and
     * setCornerRadius change the fill and, through setClipToOutline, the clipping shape together.
     */
    public final GradientDrawable cardBackground = new GradientDrawable();

    public HwCardView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        setBackground(cardBackground);
        // Without this, the corner radius would round only the fill, and children would draw over
        // the corners.
        setClipToOutline(true);
    }

    public void setCardBackgroundColor(int color) {
        cardBackground.setColor(color);
    }

    public void setRadius(float radius) {
        cardBackground.setCornerRadius(radius);
    }

    /**
     * This is ordinary view padding, so it insets the children inside the card.
     */
    public void setContentPadding(int left, int top, int right, int bottom) {
        setPadding(left, top, right, bottom);
    }
}
