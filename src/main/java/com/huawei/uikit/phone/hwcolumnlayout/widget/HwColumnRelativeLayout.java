/*
 * Relative layout that only forwards its constructor arguments to BaseColumnRelativeLayout.
 */
package com.huawei.uikit.phone.hwcolumnlayout.widget;

import android.content.Context;
import android.util.AttributeSet;

import lib.ui.kit.column.layout.BaseColumnRelativeLayout;

public class HwColumnRelativeLayout extends BaseColumnRelativeLayout {
    public HwColumnRelativeLayout(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }
}
