/*
 * Copies each animated value into the index view's overlay alpha and redraws it. The animator must
 * produce Integer values, or the cast throws.
 */
package sidebar.index;

import android.animation.ValueAnimator;

import lib.ui.kit.common.indexer.SideIndexView;

public class OverlayAnimatorListener implements ValueAnimator.AnimatorUpdateListener {
    public final SideIndexView overlay;

    public OverlayAnimatorListener(SideIndexView overview) {
        this.overlay = overview;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animator) {
        this.overlay.overlayAlpha = (Integer) animator.getAnimatedValue();
        this.overlay.invalidate();
    }
}
