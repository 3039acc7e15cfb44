/*
 * Registered on a view's ViewTreeObserver, it checks the view's height after each global layout
 * and shrinks its layout params when the view is taller than the limit.
 */
package app.peldevio;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import app.device.DeviceUtils;

public final class HeightLimitListener implements ViewTreeObserver.OnGlobalLayoutListener {
    public final View view;

    public HeightLimitListener(View view2) {
        this.view = view2;
    }

    @Override
    public final void onGlobalLayout() {
        View view2 = this.view;
        // Limit the view to 90% of the screen height
        int screenHeightPixels = (int) (((float) DeviceUtils.getScreenHeightPixels(view2.getContext())) * 0.9f);
        // Example: a screen of 2000 px gives a limit of 1800. A view of 1900 is set to 1800, and
        // the layout this triggers then sees 1800, which is not over the limit, so the change does
        // not repeat.
        if (view2.getHeight() > screenHeightPixels) {
            ViewGroup.LayoutParams layoutParams = view2.getLayoutParams();
            layoutParams.height = screenHeightPixels;
            view2.setLayoutParams(layoutParams);
        }
    }
}
