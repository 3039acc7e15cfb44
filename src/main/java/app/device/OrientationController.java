/*
 * Holds an orientation callback and a listener slot; the constructor sets only the callback, and
 * OrientationListener acts only while that callback is non-null.
 */
package app.device;

import android.view.OrientationEventListener;

/**
 * OrientationController
 */
public class OrientationController {
    public OrientationCallback callback;

    public OrientationEventListener listener;

    /**
     * 构造函数
     *
     * @param callback 回调
     */
    public OrientationController(OrientationCallback callback) {
        this.callback = callback;
    }

    /**
     * OrientationCallback
     */
    public interface OrientationCallback {
    }
}
