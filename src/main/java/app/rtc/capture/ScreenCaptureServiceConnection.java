/*
 * A single ServiceConnection that records in mConnected whether the screen capture service is
 * bound. getInstance creates it lazily with double-checked locking on the volatile field. The flag
 * is set only when the connected component's class name matches the capture service.
 */
package app.rtc.capture;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import app.util.DeviceUtils;

public class ScreenCaptureServiceConnection implements ServiceConnection {
    public static volatile ScreenCaptureServiceConnection sInstance;

    /**
     * whether service connected
     */
    public boolean mConnected;

    /**
     * get  instance
     *
     * @return ScreenCaptureServiceConnection
     */
    public static ScreenCaptureServiceConnection getInstance() {
        if (sInstance == null) {
            synchronized (ScreenCaptureServiceConnection.class) {
                if (sInstance == null) {
                    sInstance = new ScreenCaptureServiceConnection();
                }
            }
        }
        return sInstance;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        if (name != null && "com.huawei.hwremotedesktop.rtc.ScreenCaptureService".equals(name.getClassName())) {
            mConnected = true;
            DeviceUtils.logRdDebug("ScreenCaptureServiceConnection", "onServiceConnected: mServer OK");
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // Cleared for any disconnect, whichever component dropped.
        mConnected = false;
    }
}
