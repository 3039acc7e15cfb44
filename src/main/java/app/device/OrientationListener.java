/*
 * Snaps raw sensor angles to 0, 90, 180 or 270 and, when an angle falls in one of those bands and
 * the controller has a callback, re-applies the floating window's layout through FloatViewManager.
 * The snapped value is not passed on; it only decides whether the layout refresh runs.
 */
package app.device;

import android.content.Context;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.WindowManager;

import app.ui.floatwindow.FloatViewManager;

import base.env.AppEnvironment;

/**
 * OrientationCallback
 */
public class OrientationListener extends OrientationEventListener {
    public final OrientationController controller;

    public OrientationListener(OrientationController controller, Context ctx, int rate) {
        super(ctx, rate);
        this.controller = controller;
    }

    @Override
    public void onOrientationChanged(int orientation) {
        int current = 0;
        // Each band spans 25 degrees on either side of its target, with gaps between; 100 gives
        // 90, 130 gives -1 and no refresh. The -1 a flat device reports is below 25, so it snaps
        // to 0.
        if (orientation > 335 || orientation < 25) {
            // 0度
            current = 0;
        } else if (orientation > 65 && orientation < 115) {
            // 90度
            current = 90;
        } else if (orientation > 155 && orientation < 205) {
            // 180度
            current = 180;
        } else if (orientation > 245 && orientation < 295) {
            // 270度
            current = 270;
        } else {
            current = -1;
        }
        if (controller.callback != null) {
            boolean changed = current != -1;
            if (changed) {
                // 方向有效时刷新悬浮窗布局
                FloatViewManager floatWindowManager =
                        FloatViewManager.getInstance(AppEnvironment.windowHelper.getAppContext());
                WindowManager windowManager = floatWindowManager.windowManager;
                if (windowManager != null) {
                    View floatView = floatWindowManager.floatLayout;
                    // The layout is updated only when the view is attached, since
                    // WindowManager.updateViewLayout rejects views that were never added.
                    if (floatView != null && floatWindowManager.floatAdded) {
                        windowManager.updateViewLayout(floatView, floatWindowManager.layoutParams);
                    }
                }
            }
        }
    }
}
