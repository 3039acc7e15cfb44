package lib.ui.kit.column.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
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
        int size = MeasureSpec.getSize(widthMeasureSpec);
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int width = columnManager.calculateColumns(getContext(), size, metrics.heightPixels, metrics.density);
        // An unbounded width (size 0) keeps its spec.
        if (width > 0 && width < size) {
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
