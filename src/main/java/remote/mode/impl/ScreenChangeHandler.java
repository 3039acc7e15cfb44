/*
 * On each screen rotation, refreshes the device info, sends operation code 7 to the window helper
 * and restarts screen capture on the shared RTC adapter, then logs the new capture size. The
 * single eager instance is added to the rotation monitor by ShareMode.startShare and removed by
 * stopShare.
 */
package remote.mode.impl;

import base.env.AppEnvironment;
import app.util.DeviceUtils;
import app.rtc.capture.RtcAdapter;
import app.device.ScreenRotateMonitor;

import com.huawei.hwremotedesktop.rtc.RtcAdapterImpl;

/**
 * 屏幕变化回调
 */
public final class ScreenChangeHandler implements ScreenRotateMonitor.RotationListener {
    /**
     * 饿汉式单例模式的实例
     */
    public static final ScreenChangeHandler INSTANCE = new ScreenChangeHandler();

    /**
     * 屏幕旋转监听
     */
    @Override
    public final void onRotated() {
        DeviceUtils.collectDeviceInfo();
        AppEnvironment.windowHelper.handleDoodleOperation(7);
        RtcAdapterImpl rtcAdapterImpl = (RtcAdapterImpl) RtcAdapter.getInstance();
        rtcAdapterImpl.setupScreenCapture();
        DeviceUtils.logRdDebug("RtcAdapterImpl",
                "screen changed：" + rtcAdapterImpl.screenWidth + ", " + rtcAdapterImpl.screenHeight);
    }
}
