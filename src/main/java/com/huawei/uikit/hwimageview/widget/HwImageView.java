/*
 * An ImageView subclass that adds nothing; the inflation constructor only forwards context and
 * attributes to ImageView.
 */
package com.huawei.uikit.hwimageview.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class HwImageView extends ImageView {
    public HwImageView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }
}
