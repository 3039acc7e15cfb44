/*
 * Check box that can place its text at the top instead of centring it vertically. The constructor
 * reads a top-alignment flag from attributes styled by hwCheckBoxStyle. Each draw sets the gravity
 * from that flag before the superclass draws.
 */
package com.huawei.uikit.phone.hwcheckbox.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.util.AttributeSet;

import column.widget.WidgetAttrs;

import com.huawei.hwremotedesktop.R;

public class HwCheckBox extends com.huawei.uikit.hwcheckbox.widget.HwCheckBox {
    private static final int TEXT_GRAVITY_CENTER_VERTICAl = 16;
    private static final int TEXT_GRAVITY_TOP = 48;
    private static final int TEXT_GRAVITY_START = 8388611;
    /**
     * Read once in the constructor; a later change takes effect at the next draw.
     */
    public boolean topAligned;

    public HwCheckBox(Context context, AttributeSet attributeSet) {
        super(context, attributeSet, R.attr.hwCheckBoxStyle);
        TypedArray mAttrArray = getContext().obtainStyledAttributes(attributeSet, WidgetAttrs.ids, R.attr.hwCheckBoxStyle, 0);
        this.topAligned = mAttrArray.getBoolean(0, false);
        mAttrArray.getBoolean(1, true);
        mAttrArray.recycle();
    }

    @Override
    public void onDraw(Canvas canvas) {
        int i;
        if (this.topAligned) {
            i = TEXT_GRAVITY_TOP;
        } else {
            i = TEXT_GRAVITY_CENTER_VERTICAl;
        }
        // Gravity is set again on every draw, so any gravity set elsewhere is replaced by top or
        // centre-vertical combined with start.
        setGravity(i | TEXT_GRAVITY_START);
        super.onDraw(canvas);
    }
}
