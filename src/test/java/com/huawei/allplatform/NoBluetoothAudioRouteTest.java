/*
 * Runs the same wired-headset route check as the main platform test, but with the Bluetooth
 * adapter reported unsupported. It expects the same two route reports, 0 then 2.
 */
package com.huawei.allplatform;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import java.util.Arrays;

/**
 * Audio routing on a device without Bluetooth, in its own process as the route manager starts once per process.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class NoBluetoothAudioRouteTest {
    @Test
    public void headsetPlugIsReportedAsWiredRouteWithoutBluetooth() {
        Application app = RuntimeEnvironment.getApplication();
        // Bluetooth support is switched off before setContext and initAudioRoute, so the route
        // manager, which starts once, starts without it.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        HRTCPlatFormAndroid.setContext(app);
        HRTCPlatFormAndroid.initAudioRoute(0);
        HRTCPlatFormAndroid.enableAudioRouteInCall(true);
        app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1).putExtra("microphone", 1));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(0, 2), ShadowHRTCPlatFormAndroid.routes);
    }
}
