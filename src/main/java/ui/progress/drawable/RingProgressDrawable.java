/*
 * Draws circular progress in one of two styles chosen by style: 1 paints a progress arc over a
 * track arc, and 2 paints a ring of 120 tick lines. Bounds changes inset arcBounds by half the
 * stroke width. State changes resolve both colors again and redraw only when one changed. Any
 * other style value draws nothing.
 */
package ui.progress.drawable;

import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

/**
 * The Ring Template
 *
 */
public class RingProgressDrawable extends Drawable {
    public Paint arcPaint;

    public Paint linePaint;

    public RectF arcBounds;

    public int strokeWidth;

    public int trackColor;

    public int progressColor;

    public float progress;

    public ColorStateList trackColors;

    public ColorStateList progressColors;

    public int style;

    public int lineLength;

    public RingProgressDrawable() {
        this.arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.arcPaint.setStrokeCap(Paint.Cap.ROUND);
        this.arcPaint.setStyle(Paint.Style.STROKE);
        this.linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.linePaint.setStrokeCap(Paint.Cap.ROUND);
        this.arcBounds = new RectF();
    }

    /**
     * Resolves each color list against the current drawable state, keeping the old color as the
     * fallback, and returns true only if either color changed; a null list leaves its color as it
     * is.
     */
    public final boolean updateColors() {
        boolean invalidate = false;
        int[] state = getState();
        if (progressColors != null) {
            int previousColor = progressColor;
            progressColor = progressColors.getColorForState(state, progressColor);
            invalidate = progressColor != previousColor;
        }
        if (trackColors != null) {
            int previousColor = trackColor;
            trackColor = trackColors.getColorForState(state, trackColor);
            invalidate = invalidate || trackColor != previousColor;
        }
        if (invalidate) {
            invalidateSelf();
        }
        return invalidate;
    }

    @Override
    public void draw(Canvas canvas) {
        if (arcBounds == null) {
            return;
        }
        canvas.save();
        switch (style) {
            case 1:
                // progress arc drawn over the track arc
                if (arcPaint != null) {
                    // Progress is a fraction of a full turn: 0.25 gives a 90° sweep, so the
                    // progress arc runs clockwise from -90° (the top) and the track fills the
                    // other 270°, starting where the progress arc ends.
                    float sweepAngle = progress * 360F;
                    arcPaint.setColor(trackColor);
                    canvas.drawArc(arcBounds, -90F + sweepAngle, 360F - sweepAngle, false, arcPaint);
                    arcPaint.setColor(progressColor);
                    canvas.drawArc(arcBounds, -90F, sweepAngle, false, arcPaint);
                }
                break;
            case 2:
                // ring of 120 tick lines, the first ones in the progress color
                if (linePaint != null) {
                    // Each tick stands for 1/120 of the ring; progress 0.25 rounds to 30 ticks in
                    // the progress color and 90 in the track color.
                    int lines = Math.round(progress * 120);
                    float centScreenX = ((arcBounds.left + arcBounds.right) * 0.5F);
                    float centScreenY = ((arcBounds.top + arcBounds.bottom) * 0.5F);
                    for (int i = 0; i < 120; ++i) {
                        linePaint.setColor(i < lines ? progressColor : trackColor);
                        // Draws a vertical tick at the centre x near the canvas top, then turns
                        // the canvas 3° about the centre; 120 turns make 360°, and restore undoes
                        // them.
                        canvas.drawLine(centScreenX, strokeWidth + 0.5f * lineLength, centScreenX, 0.5f * lineLength, linePaint);
                        canvas.rotate(3F, centScreenX, centScreenY);
                    }
                }
                break;
            default:
                break;
        }
        canvas.restore();
    }

    @Override
    public void setAlpha(int alpha) {
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public void onBoundsChange(Rect copyRect) {
        super.onBoundsChange(copyRect);
        // Insets by half the stroke so a stroke centred on arcBounds stays inside the drawable's
        // bounds.
        arcBounds.left = copyRect.left + 0.5F * strokeWidth;
        arcBounds.top = copyRect.top + 0.5F * strokeWidth;
        arcBounds.right = copyRect.right - 0.5F * strokeWidth;
        arcBounds.bottom = copyRect.bottom - 0.5F * strokeWidth;
    }

    @Override
    public boolean onStateChange(int[] state) {
        return updateColors();
    }
}
