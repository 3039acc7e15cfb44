package lib.ui.kit.column.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import column.split.ColumnSplitManager;

/**
 * RelativeLayout as wide as the columns its column type spans on the grid of the width its parent
 * offers (ColumnSplitManager).
 */
public class BaseColumnRelativeLayout extends RelativeLayout {
    public final ColumnSplitManager columnManager;

    public BaseColumnRelativeLayout(Context context, AttributeSet attributeSet) {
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
