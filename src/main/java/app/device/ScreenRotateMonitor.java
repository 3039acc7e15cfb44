/*
 * Shares one instance that tells registered RotationListeners when the configuration changes while
 * the default display reports a rotation. The broadcast receiver is registered with the app
 * context when the first listener is added and unregistered when the last one is removed. The
 * windowManager field has to be set by callers before anything is delivered; while it is null,
 * broadcasts are ignored.
 */
package app.device;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.Display;
import android.view.WindowManager;

import app.util.DeviceUtils;

import base.env.AppEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * ScreenRotateMonitor
 */
public class ScreenRotateMonitor {
    /**
     * ScreenRotateMonitor instance
     */
    public static final ScreenRotateMonitor INSTANCE = new ScreenRotateMonitor();

    private static final String TAG = "ScreenRotateMonitor";

    /**
     * The initial capacity of 10 is not a limit on listeners.
     */
    public List<RotationListener> listeners = new ArrayList<>(10);

    public BroadcastReceiver rotationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (windowManager != null) {
                Display display = windowManager.getDefaultDisplay();
                int rotation = display.getRotation();
                // Rotation values 0 to 3 are the four display rotations; others are skipped.
                // Configuration broadcasts also come for changes other than rotation, so listeners
                // can be called with the rotation unchanged.
                if (rotation == 3 || rotation == 1 || rotation == 2 || rotation == 0) {
                    DeviceUtils.logRdInfo(TAG, "rotation:" + rotation);
                    listeners.forEach(RotationListener::onRotated);
                }
            }
        }
    };

    /**
     * 用于读取屏幕旋转方向的WindowManager
     */
    public WindowManager windowManager;

    /**
     * 新增RotationListener
     *
     * @param listener listener
     */
    public void addListener(RotationListener listener) {
        // Duplicates are ignored, and the receiver is registered only when the list goes from
        // empty to one entry.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
            if (listeners.size() == 1) {
                Context context = AppEnvironment.windowHelper.getAppContext();
                IntentFilter intentFilter = new IntentFilter();
                intentFilter.addAction(Intent.ACTION_CONFIGURATION_CHANGED);
                context.registerReceiver(rotationReceiver, intentFilter);
            }
        }
    }

    /**
     * 移除RotationListener
     *
     * @param listener listener
     */
    public void removeListener(RotationListener listener) {
        // Removing an absent listener does nothing, so unregistering happens only when a removal
        // empties the list, matching the single registration made in addListener.
        if (listeners.contains(listener)) {
            listeners.remove(listener);
            if (listeners.size() == 0) {
                Context context = AppEnvironment.windowHelper.getAppContext();
                context.unregisterReceiver(rotationReceiver);
            }
        }
    }

    /**
     * RotationListener
     */
    public interface RotationListener {
        /**
         * 屏幕旋转
         */
        void onRotated();
    }
}
