/*
 * A ListView meant to sit inside a scrolling parent: it swallows drag gestures so the list never
 * scrolls itself, and it measures to the full height of its rows.
 */
package com.huawei.hwremotedesktop.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

/**
 * 屏蔽对ListView的滑动操作
 *
 */
public class ListViewForScrollView extends ListView {
    public int downX;
    public int downY;
    public int moveX;
    public int moveY;

    public ListViewForScrollView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (event == null) {
            return true;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = (int) event.getRawX();
                downY = (int) event.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                moveX = (int) event.getRawX();
                moveY = (int) event.getRawY();
                // A move of one pixel or more from the down point on either axis is reported as
                // consumed without reaching ListView, so only taps pass through. A null event is
                // also reported as consumed.
                if (Math.abs(moveX - downX) >= 1 || Math.abs(moveY - downY) >= 1) {
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
                break;
            default:
                break;
        }
        return super.dispatchTouchEvent(event);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The top two bits of a MeasureSpec hold the mode, so shifting by 2 gives the largest size
        // that fits. With AT_MOST, ListView measures every row and reports their total height.
        int expandSpec = MeasureSpec.makeMeasureSpec(
                Integer.MAX_VALUE >> 2,
                MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, expandSpec);
    }
}
