/*
 * Applies each frame of an integer value animation to the floating window's x coordinate and lays
 * the window out again, leaving y unchanged.
 */
package app.ui.floatwindow;

import android.animation.ValueAnimator;
import android.view.WindowManager;

import com.huawei.hwremotedesktop.view.floatwindow.FloatLayout;

public final class FloatPositionAnimListener implements ValueAnimator.AnimatorUpdateListener {
    public final FloatLayout layout;

    public FloatPositionAnimListener(FloatLayout layout) {
        this.layout = layout;
    }

    @Override
    public final void onAnimationUpdate(ValueAnimator it) {
        if (it != null) {
            Object animatedValue = it.getAnimatedValue();
            // A null animator or a non-Integer animated value is ignored, so the animator has to
            // be built with int values.
            if (animatedValue instanceof Integer) {
                int intValue = (Integer) animatedValue;
                WindowManager.LayoutParams params = layout.layoutParams;
                params.x = intValue;
                layout.windowManager.updateViewLayout(layout.rootView, params);
            }
        }
    }
}
