package com.huawei.uikit.phone.hwcolumnlayout.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import column.split.ColumnSplitManager;

/**
 * LinearLayout as wide as the columns its column type spans on the grid of the width its parent
 * offers (ColumnSplitManager).
 */
public class HwColumnLinearLayout extends LinearLayout {
    public final ColumnSplitManager columnManager;

    public HwColumnLinearLayout(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        this.columnManager = new ColumnSplitManager(context);
    }

    /**
     * Takes a mode of ColumnSplitManager, e.g. 0 content, 1 buttons.
     */
    public void setColumnType(int columnType) {
        columnManager.setMode(columnType);
        requestLayout();
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(columnManager.getColumnWidthSpec(getContext(), widthMeasureSpec), heightMeasureSpec);
    }
}
