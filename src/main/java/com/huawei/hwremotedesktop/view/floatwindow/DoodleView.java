/*
 * Canvas overlay that redraws a list of stored doodle strokes, each with its own paint; clear
 * empties the list and requests a redraw.
 */
package com.huawei.hwremotedesktop.view.floatwindow;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import app.ui.floatwindow.DrawPath;

import java.util.ArrayList;
import java.util.List;

public class DoodleView extends View {
    public List<DrawPath> paths;

    public Path path;

    public Paint paint;

    public float lastX;

    public float lastY;

    public float startX;

    public float startY;

    public DoodleView(Context context, AttributeSet attrs) {
        super(context, attrs,0);
        paths = new ArrayList<DrawPath>(10);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (paths == null || paths.isEmpty()) {
            return;
        }
        // Strokes are drawn in list order, so later entries paint over earlier ones. Entries
        // without a path are skipped.
        for (DrawPath drawPath : paths) {
            if (drawPath.path == null) {
                continue;
            }
            canvas.drawPath(drawPath.path, drawPath.paint);
        }
    }

    /**
     * clear the doodles
     */
    public void clear() {
        // Invalidates only when there was something to remove, so an empty list causes no redraw.
        if (paths != null && paths.size() > 0) {
            paths.clear();
            invalidate();
        }
    }
}
