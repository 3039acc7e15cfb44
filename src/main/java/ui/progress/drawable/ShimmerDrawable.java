/*
 * Animates a translucent highlight band that slides left to right across the first level-fraction
 * of the bounds and redraws itself every frame. setBounds calls setRange, which sizes the band and
 * its speed from the width and the level. start moves state from 2 to 0 and schedules the first
 * invalidate. Each draw then moves the band by the elapsed time, wraps it past maxOffset and
 * schedules the next frame. A stop request takes effect only at a wrap.
 */
package ui.progress.drawable;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

public class ShimmerDrawable extends Drawable {
    /**
     * 2 means idle, and draw then paints nothing; start sets 0 while the band is running.
     */
    public int state = 2;

    public long lastFrameTime;

    public int highlightColor;

    public Paint paint;

    public boolean looping;

    public float width;

    public float offset;

    public float maxOffset;

    public float speed;

    public float bandWidth;

    public boolean stopRequested;

    public Runnable invalidateTask;

    public ShimmerDrawable() {
        this.highlightColor = 0x66FFFFFF;
        this.looping = true;
        this.speed = 0.0F;
        this.stopRequested = false;
        this.invalidateTask = new Runnable() {
            @Override
            public void run() {
                invalidateSelf();
            }
        };
        this.paint = new Paint();
        this.paint.setAntiAlias(true);
        this.paint.setStyle(Paint.Style.FILL);
        this.width = 0.0F;
        this.bandWidth = 0.0F;
        this.state = 2;
    }

    /**
     * Example: bounds 0..1000 at level 5000 give maxOffset 500, bandWidth 300 and speed
     * (300+500)/2000 = 0.4 px per ms, so the band travels from -300 to 500 in about 2000 ms.
     */
    public final void setRange(float left, float right) {
        this.width = (float) (right - left);
        this.maxOffset = this.width * (float) this.getLevel() / 10000.0F;
        this.bandWidth = this.width * 0.3F;
        this.speed = (this.bandWidth + this.maxOffset) / 2000.0F;
        this.offset = -this.bandWidth;
        this.updateShader();
    }

    public void start() {
        if (this.state == 0) {
            return;
        }
        this.stopRequested = false;
        this.lastFrameTime = System.currentTimeMillis();
        this.scheduleSelf(this.invalidateTask, 0L);
        this.state = 0;
    }

    @Override
    public void draw(Canvas canvas) {
        if (this.state == 2) {
            this.stopRequested = false;
            return;
        }
        this.speed = (this.bandWidth + this.maxOffset) / 2000.0F;
        if (this.looping) {
            this.looping = false;
        }
        long nowTime = System.currentTimeMillis();
        long deltaTime = nowTime - this.lastFrameTime;
        this.lastFrameTime = nowTime;
        // Clamps a backward wall-clock jump so the band never moves left.
        if (deltaTime < 0L) {
            deltaTime = 0L;
        }
        float offset = this.offset + this.speed * (float) deltaTime;

        if (Float.compare(offset, this.maxOffset) > 0) {
            if ((int) this.maxOffset != 0) {
                // Wraps the band back behind the start: with maxOffset 500 and a 300 band, offset
                // 510 becomes 10 - 300 = -290. A maxOffset below 1 skips the wrap but still sets
                // looping.
                offset %= (int) this.maxOffset;
                offset -= this.bandWidth;
            }
            this.looping = true;
        }
        this.offset = offset;
        canvas.save();
        canvas.translate(offset, 0.0F);
        Rect rect = this.getBounds();
        float availableOffset;
        // Shortens the band so it never paints past maxOffset; at offset 400 with maxOffset 500,
        // only 100 px are drawn.
        if (Float.compare(offset + this.bandWidth, this.maxOffset) > 0) {
            availableOffset = this.maxOffset - offset;
        } else {
            availableOffset = this.bandWidth;
        }
        if (Float.compare(offset, 0.0F) < 0) {
            // After the translate, rect.left - offset is the original left edge, so any part of
            // the band left of the bounds is clipped away.
            canvas.clipRect(rect.left - offset, rect.top, rect.left - offset + availableOffset,
                    rect.bottom);
        }
        canvas.drawRect(rect.left, rect.top, rect.left + availableOffset, rect.bottom, this.paint);
        canvas.restore();
        this.scheduleSelf(this.invalidateTask, 0L);
        if (this.stopRequested && this.looping) {
            this.stopRequested = false;
            this.offset = -this.bandWidth;
            this.state = 2;
        }
    }

    public final void updateShader() {
        int fullColor = this.highlightColor;
        // Clears the alpha byte, so the band fades from transparent to full highlight at 93% of
        // its width and back to transparent at its end.
        int zeroColor = this.highlightColor & 16777215;
        LinearGradient shader = new LinearGradient(0.0F, 0.0F, this.bandWidth, 0.0F,
                new int[]{zeroColor, fullColor, zeroColor}, new float[]{0.0F, 0.93F, 1.0F},
                Shader.TileMode.CLAMP);
        this.paint.setShader(shader);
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
    public boolean onLevelChange(int level) {
        this.maxOffset = this.width * (float) level / 10000.0F;
        // Returns false, so a level change alone asks for no redraw; the next frame uses the new
        // maxOffset.
        return false;
    }


    @Override
    public void setBounds(int left, int top, int right, int bottom) {
        super.setBounds(left, top, right, bottom);
        this.setRange((float) left, (float) right);
    }

    @Override
    public void setBounds(Rect bounds) {
        super.setBounds(bounds);
        this.setRange((float) bounds.left, (float) bounds.right);
    }
}
