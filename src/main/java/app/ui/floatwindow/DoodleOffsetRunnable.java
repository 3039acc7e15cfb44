/*
 * Measures where the doodle view sits on screen and stores that position in the manager's offset.
 * When the view is not at the origin, it lays the view out again at the negated offset.
 */
package app.ui.floatwindow;

import android.view.View;
import android.view.WindowManager;

import app.device.CommonUtils;
import app.util.DeviceUtils;

/**
 * Doodle view offset change runnable
 */
public final class DoodleOffsetRunnable implements Runnable {
    public final MouseDoodleManager manager;

    public DoodleOffsetRunnable(MouseDoodleManager manager) {
        this.manager = manager;
    }

    @Override
    public final void run() {
        View doodleView = manager.doodleView;
        if (doodleView != null) {
            int[] viewLocation = new int[2];
            doodleView.getLocationOnScreen(viewLocation);
            manager.offset.set(viewLocation[0], viewLocation[1]);
            DeviceUtils.logRdDebug("MouseDoodleManager", "doodle view offset: " + manager.offset.x + ", " + manager.offset.y);
            // A non-zero offset is cancelled by placing the window at its negation; for example,
            // an offset of (0, 80) gives x = 0 and y = -80. A zero offset needs no layout update.
            if (!(manager.offset.x == 0 && manager.offset.y == 0)) {
                WindowManager.LayoutParams doodleParamsCopy = CommonUtils.createOverlayParams(manager.context);
                doodleParamsCopy.x = -manager.offset.x;
                doodleParamsCopy.y = -manager.offset.y;
                manager.windowManager.updateViewLayout(manager.doodleView, doodleParamsCopy);
            }
        }
    }
}
