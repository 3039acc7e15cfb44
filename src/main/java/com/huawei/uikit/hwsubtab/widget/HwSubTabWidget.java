/*
 * A LinearLayout that adds no behaviour of its own; its only constructor forwards context and
 * attributes to LinearLayout.
 */
package com.huawei.uikit.hwsubtab.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * A row of sub tabs.
 */
public class HwSubTabWidget extends LinearLayout {
    public HwSubTabWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
