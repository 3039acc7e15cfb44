/*
 * Records the mouse view's on-screen position in the manager's offset, then shows the mouse view
 * with its layout params and makes it visible.
 */
package app.ui.floatwindow;

import android.view.View;
import android.widget.ImageView;

import app.util.DeviceUtils;

/**
 * Mouse view offset change runnable
 */
public final class MouseOffsetRunnable implements Runnable {
    public final MouseDoodleManager manager;

    public MouseOffsetRunnable(MouseDoodleManager manager) {
        this.manager = manager;
    }

    @Override
    public final void run() {
        ImageView mouse = manager.mouseView;
        // Nothing happens when the manager has no mouse view yet.
        if (mouse != null) {
            int[] viewLocation = new int[2];
            mouse.getLocationOnScreen(viewLocation);
            manager.offset.set(viewLocation[0], viewLocation[1]);
            DeviceUtils.logRdDebug("MouseDoodleManager", "mouse view offset: " + manager.offset.x + ", " + manager.offset.y);
            manager.showMouseView(manager.mouseLayoutParams);
            manager.mouseView.setVisibility(View.VISIBLE);
        }
    }
}
