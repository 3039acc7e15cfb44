/*
 * Each test calls the platform class's static up-calls and reads back what
 * ShadowHRTCPlatFormAndroid recorded in its static lists and counters. setUp hands the test's
 * Application to the platform before every test. After each broadcast or start, the main looper is
 * idled so the registered receivers and handlers run before anything is asserted. The screen share
 * test follows the full chain: the service start call, the assistant activity, the projection
 * consent result, the service, a virtual display, and frames pushed down.
 */
package com.huawei.allplatform;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.display.DisplayManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.huawei.allplatform.screencapture.HRTCScreenShareAssistantActivity;
import com.huawei.allplatform.screencapture.HRTCScreenShareService;
import com.huawei.rtc.models.HRTCVideoFrame;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import standin.screen.ScreenCapture;
import testsupport.Session;

/**
 * The platform side as the native library drives it: each test calls the up-calls the native
 * side would make and checks what reaches the native side's down-calls.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class HRTCPlatFormAndroidTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The platform receives the Application before any up-call is made, so its receivers and
        // system services have a context.
        HRTCPlatFormAndroid.setContext(app);
    }

    @Test
    public void headsetPlugIsReportedAsWiredRoute() {
        // Expects two route reports in order: 0, then 2 after the headset plug broadcast with a
        // microphone.
        HRTCPlatFormAndroid.initAudioRoute(0);
        HRTCPlatFormAndroid.enableAudioRouteInCall(true);
        app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1).putExtra("microphone", 1));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(0, 2), ShadowHRTCPlatFormAndroid.routes);
    }

    @Test
    public void networkChangeReachesNative() {
        HRTCPlatFormAndroid.rtcRegisterNetworkChange(app);
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // One broadcast with a connected Wi-Fi network, then one with no active network, gives two
        // reports in order: 1 then 0.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
            ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(1, 0), ShadowHRTCPlatFormAndroid.networkStates);
    }

    @Test
    public void screenShareServiceStartsWithGrantedProjectionAndPushesCapturedFrames() throws Exception {
        // A return of 0 from the start call is expected. The call itself only starts the assistant
        // activity, which the test builds from the intent it sent.
        assertEquals(0, HRTCPlatFormAndroid.startScreenShareService());
        shadowOf(Looper.getMainLooper()).idle();
        Intent assistant = shadowOf(app).getNextStartedActivity();
        HRTCScreenShareAssistantActivity activity =
            Robolectric.buildActivity(HRTCScreenShareAssistantActivity.class, assistant).setup().get();
        ShadowActivity.IntentForResult consent = shadowOf(activity).getNextStartedActivityForResult();
        // The assistant's consent request is answered with RESULT_OK and the grant intent from
        // ScreenCapture. Only after that does it start the service.
        shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_OK, ScreenCapture.grant());

        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(HRTCScreenShareService.class.getName(), service.getComponent().getClassName());
        // Runs the service with flags 0 and start id 1. This is what makes the permission report
        // (true) and the single share start reach the shadow.
        Robolectric.buildService(HRTCScreenShareService.class, service).create().startCommand(0, 1);
        assertEquals(Arrays.asList(true), ShadowHRTCPlatFormAndroid.sharePermissions);
        assertEquals(1, ShadowHRTCPlatFormAndroid.screenShareStarts);

        DisplayManager displays = app.getSystemService(DisplayManager.class);
        // The display count is taken first, because starting the share adds one virtual display
        // and stopping it must remove it again.
        int before = displays.getDisplays().length;
        assertEquals(0, HRTCPlatFormAndroid.startScreenShare());
        assertEquals(before + 1, displays.getDisplays().length);
        Session.waitUntil(() -> ShadowHRTCPlatFormAndroid.pushedFrames > 0);
        byte[] frame = ShadowHRTCPlatFormAndroid.lastFrame;
        // Frames are pushed at 4 bytes per pixel, so a 720 by 1280 frame is 3,686,400 bytes.
        assertEquals(ShadowHRTCPlatFormAndroid.lastFrameWidth * ShadowHRTCPlatFormAndroid.lastFrameHeight * 4,
            frame.length);
        HRTCPlatFormAndroid.stopScreenShare(false);
        assertEquals(before, displays.getDisplays().length);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void oddSizedJpegDecodesIntoWholeYuvPlanes() throws Exception {
        File jpeg = File.createTempFile("image", ".jpg");
        try (FileOutputStream out = new FileOutputStream(jpeg)) {
            Bitmap.createBitmap(97, 97, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        HRTCVideoFrame frame = HRTCPlatFormAndroid.decodeJpegImage(jpeg.getPath());
        assertEquals(97, frame.getWidth());
        // For an odd size the chroma planes round up: 97 by 97 gives a 9409 byte Y plane plus two
        // 49 by 49 planes of 2401 each, 14211 in total.
        assertEquals(97 * 97 + 2 * 49 * 49, frame.getVideoData().length);
    }
}
