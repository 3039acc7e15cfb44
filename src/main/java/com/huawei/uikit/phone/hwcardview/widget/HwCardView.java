/*
 * Phone-package card view that forwards its constructor arguments unchanged to the shared
 * HwCardView.
 */
package com.huawei.uikit.phone.hwcardview.widget;

import android.content.Context;
import android.util.AttributeSet;

public class HwCardView extends com.huawei.uikit.hwcardview.widget.HwCardView {
    public HwCardView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }
}
