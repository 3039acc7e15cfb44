/*
 * Subclass that adds nothing: it passes context and attributes straight to the base HwTextView.
 */
package com.huawei.uikit.phone.hwtextview.widget;

import android.content.Context;
import android.util.AttributeSet;

public class HwTextView extends com.huawei.uikit.hwtextview.widget.HwTextView {
    public HwTextView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }
}
