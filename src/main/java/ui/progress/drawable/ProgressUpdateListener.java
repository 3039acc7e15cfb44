/*
 * Pushes each animated value from a ValueAnimator into a loading drawable as its progress, so the
 * drawable follows the animation frame by frame.
 */
package ui.progress.drawable;

import android.animation.ValueAnimator;

import com.huawei.uikit.hwprogressbar.graphics.drawable.HwLoadingDrawableImpl;

/**
 * the listener that to update the progress value of
 * loading progress relative drawable
 *
 */
public class ProgressUpdateListener implements ValueAnimator.AnimatorUpdateListener {
    public final HwLoadingDrawableImpl drawable;

    public ProgressUpdateListener(HwLoadingDrawableImpl drawable) {
        this.drawable = drawable;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animMask) {
        if (animMask == null) {
            return;
        }
        Object animatedValue = animMask.getAnimatedValue();
        // The cast assumes the animator produces Float values; any other value type throws
        // ClassCastException.
        drawable.setProgress((float) animatedValue);
    }
}
