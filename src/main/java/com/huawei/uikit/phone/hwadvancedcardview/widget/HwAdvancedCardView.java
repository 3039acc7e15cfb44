/*
 * Card view that passes its constructor arguments unchanged to BaseAdvancedCardView and adds no
 * behaviour of its own.
 */
package com.huawei.uikit.phone.hwadvancedcardview.widget;

import android.content.Context;
import android.util.AttributeSet;

import lib.ui.kit.cardview.advanced.BaseAdvancedCardView;

public class HwAdvancedCardView extends BaseAdvancedCardView {
    public HwAdvancedCardView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }
}
