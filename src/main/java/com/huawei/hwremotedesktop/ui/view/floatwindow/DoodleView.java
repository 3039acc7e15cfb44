/*
 * Draws freehand strokes from lists of points and keeps them on screen until cleared. Each
 * drawPositions call turns one list into a new Path, smoothed with quadratic curves through
 * midpoints. The path is paired with the shared stroke paint and appended to strokes, and onDraw
 * replays every stored path. The fields currentPath, lastX and lastY carry state between points
 * and are reset at the first point of each list.
 */
package com.huawei.hwremotedesktop.ui.view.floatwindow;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import base.common.core.helper.widget.floating.DrawPath;

import com.huawei.hwremotedesktop.R;
import com.huawei.hwremotedesktop.bean.PositionBean;

import java.util.ArrayList;
import java.util.List;

/**
 * the doodle view
 */
public class DoodleView extends View {
    /**
     * Path built by the latest drawPositions call; the newest DrawPath in strokes references this
     * same object.
     */
    public Path currentPath;

    /**
     * Grows by one entry per non-empty drawPositions call until clear; every entry points at the
     * one strokePaint, so changing that paint changes how all strokes draw.
     */
    public List<DrawPath> strokes = new ArrayList<>();

    public Paint strokePaint = new Paint();

    /**
     * Previous input point, used as the control point of the next quadratic segment.
     */
    public float lastX;

    public float lastY;

    public float startX;

    public float startY;

    public DoodleView(Context context) {
        this(context, null, 0);
    }

    public DoodleView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DoodleView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        strokePaint.setAntiAlias(true);
        // Stroke width of 10 pixels.
        strokePaint.setStrokeWidth(10);
        strokePaint.setStyle(Paint.Style.STROKE);
        Context context1 = getContext();
        strokePaint.setColor(context1.getApplicationContext().getColor(R.color.emui_badge_red));
    }

    /**
     * draw the positions as one smoothed stroke
     *
     * @param positions points of the stroke
     */
    public void drawPositions(List<PositionBean> positions) {
        if (positions == null || positions.size() == 0) {
            return;
        }
        int size = positions.size();
        // Example: points (0,0), (10,0), (20,10) give moveTo(0,0), then quadTo(0,0, 5,0), then
        // lineTo(20,10); a single point gives only a moveTo.
        for (int i = 0; i < size; i++) {
            if (i == 0) {
                startX = positions.get(i).getXp();
                startY = positions.get(i).getYp();
                currentPath = new Path();
                currentPath.moveTo(startX, startY);
                DrawPath stroke = new DrawPath();
                stroke.paint = strokePaint;
                stroke.path = currentPath;
                strokes.add(stroke);
                lastX = startX;
                lastY = startY;
            } else if (i == size - 1) {
                float x = positions.get(i).getXp();
                float y = positions.get(i).getYp();
                currentPath.lineTo(x, y);
            } else {
                float x = positions.get(i).getXp();
                float y = positions.get(i).getYp();
                // The curve bends toward the previous point and ends at the midpoint between it
                // and the current point, so the line passes near, not through, interior points.
                currentPath.quadTo(lastX, lastY, (x + lastX) / 2f, (y + lastY) / 2f);
                lastX = x;
                lastY = y;
            }
            // invalidate only schedules a redraw; the path is drawn by onDraw later.
            invalidate();
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (strokes == null || strokes.isEmpty()) {
            return;
        }
        for (DrawPath stroke : strokes) {
            // Entries without a path are skipped instead of passed to drawPath.
            if (stroke.path == null) {
                continue;
            }
            canvas.drawPath(stroke.path, stroke.paint);
        }
    }

    /**
     * clear the doodles
     */
    public void clear() {
        // Redraws only when there was something to remove.
        if (strokes != null && strokes.size() > 0) {
            strokes.clear();
            invalidate();
        }

    }
}
