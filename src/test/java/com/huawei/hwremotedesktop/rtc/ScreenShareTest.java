/*
 * Runs screen sharing against a shadowed HRTC engine and inspects what the engine received: the
 * frame format, encoder size, room, frames and the foreground notification. Each test starts on
 * Wi-Fi, and the After hook ends the session only if ModeManager reports it started, since the
 * failed-config test never starts one. isBlack checks frames for the black YUV420P pattern that a
 * paused share sends.
 */
package com.huawei.hwremotedesktop.rtc;

import android.net.NetworkCapabilities;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;

import app.rtc.capture.RtcAdapter;
import app.ui.floatwindow.FloatViewManager;

import com.huawei.hwremotedesktop.R;
import com.huawei.rtc.internal.ShadowHRTCEngineImpl;
import com.huawei.rtc.utils.HRTCEnums;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import remote.mode.manager.ModeManager;
import testsupport.Session;

/**
 * Sharing the screen over Wi-Fi: from the capture consent to the screen's frames in the RTC room, and
 * what the user, the helper and the server do to the stream.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenShareTest {
    @Rule
    public Session session = new Session();

    @Before
    public void onWifi() {
        Session.network(NetworkCapabilities.TRANSPORT_WIFI);
    }

    @After
    public void endShare() throws InterruptedException {
        if (ModeManager.getInstance().started) {
            session.end();
        }
    }

    @Test
    public void consentStreamsScreenIntoRoomUntilSessionEnds() throws Exception {
        session.share();
        Session.waitUntil(() -> ShadowHRTCEngineImpl.pushedFrames > 0);
        assertEquals(HRTCEnums.HRTCVideoFrameFormat.HRTC_VIDEO_FRAME_FORMAT_YUV420P.getNumVal(),
            ShadowHRTCEngineImpl.externalVideoFormat);
        // Exactly one encoder of 1280×720 must be configured with local audio off, and the room
        // joined must be the one the server made for the code.
        assertEquals(1, ShadowHRTCEngineImpl.encoders.length);
        assertEquals(1280, (int) ReflectionHelpers.getField(ShadowHRTCEngineImpl.encoders[0], "width"));
        assertEquals(720, (int) ReflectionHelpers.getField(ShadowHRTCEngineImpl.encoders[0], "height"));
        assertFalse(ShadowHRTCEngineImpl.localAudio);
        assertEquals(session.server.roomId(session.code), ShadowHRTCEngineImpl.room.getRoomId());

        RtcAdapterImpl adapter = (RtcAdapterImpl) RtcAdapter.getInstance();
        assertEquals(adapter.captureWidth, ShadowHRTCEngineImpl.lastFrameWidth);
        assertEquals(adapter.captureHeight, ShadowHRTCEngineImpl.lastFrameHeight);
        // A YUV420P frame is a full-size luma plane plus two quarter-size chroma planes, so a
        // 1280×720 capture gives 921 600 + 460 800 = 1 382 400 bytes.
        assertEquals(adapter.captureWidth * adapter.captureHeight * 3 / 2, ShadowHRTCEngineImpl.lastFrame.length);
        assertFalse(isBlack(ShadowHRTCEngineImpl.lastFrame));
        NotificationManager notifications = session.activity.getSystemService(NotificationManager.class);
        // Notification 1 on the ExternalVideo channel carries the foreground-service flag; ending
        // the session must leave the room, finish the activity and remove that notification.
        Notification foreground = shadowOf(notifications).getNotification(1);
        assertEquals("ExternalVideo", foreground.getChannelId());
        assertTrue((foreground.flags & Notification.FLAG_FOREGROUND_SERVICE) != 0);

        session.end();
        assertNull(ShadowHRTCEngineImpl.room);
        assertTrue(session.activity.isFinishing());
        assertNull(shadowOf(notifications).getNotification(1));
    }

    @Test
    public void pausedShareSendsBlackFrames() throws Exception {
        session.share();
        FloatViewManager floatWindow = FloatViewManager.getInstance(session.activity);
        Session.waitUntil(() -> floatWindow.floatAdded && ShadowHRTCEngineImpl.pushedFrames > 0);

        // Each tap on the float window's switch toggles pause. The helper must get expect(11)
        // after the first tap and expect(12) after the second, and the next frame must turn black
        // and then back.
        floatWindow.switchLayout.performClick();
        session.helper.expect(11);
        Session.nextFrame();
        assertTrue(isBlack(ShadowHRTCEngineImpl.lastFrame));

        floatWindow.switchLayout.performClick();
        session.helper.expect(12);
        Session.nextFrame();
        assertFalse(isBlack(ShadowHRTCEngineImpl.lastFrame));
    }

    @Test
    public void lastFrameResentOnRequestAndExpiredSignatureRenewed() throws Exception {
        session.share();
        Session.waitUntil(() -> ShadowHRTCEngineImpl.pushedFrames > 0);
        int pushed = ShadowHRTCEngineImpl.pushedFrames;
        byte[] last = ShadowHRTCEngineImpl.lastFrame;

        // Sending 20 must push the last frame exactly 60 more times. The 100 ms sleep gives any
        // extra push time to show up, and assertSame proves the same array was resent rather than
        // a new capture.
        session.helper.send(20, new Object());
        Session.waitUntil(() -> ShadowHRTCEngineImpl.pushedFrames >= pushed + 60);
        Thread.sleep(100);
        assertEquals(pushed + 60, ShadowHRTCEngineImpl.pushedFrames);
        assertSame(last, ShadowHRTCEngineImpl.lastFrame);

        // Expiring the signature in the shadow must lead to a renewed one that contains this
        // session's room id.
        ShadowHRTCEngineImpl.expireSignature();
        Session.waitUntil(() -> ShadowHRTCEngineImpl.renewedSignature != null);
        assertTrue(ShadowHRTCEngineImpl.renewedSignature.contains(session.server.roomId(session.code)));
    }

    @Test
    public void failedConfigRequestEndsShareWithoutEngine() throws Exception {
        // With the rtcConfig path unavailable the share must fail early: the tip shows
        // connect_failed, no mode is started, the shadow's engine field stays 0, no float window
        // is added, and the helper gets expect(5).
        session.server.unavailable.add("/agent/api/v2/rtcConfig");
        session.share();
        String failed = session.activity.getString(R.string.connect_failed);
        Session.waitUntil(() -> failed.contentEquals(session.activity.tipsView.getText()));
        assertFalse(ModeManager.getInstance().started);
        assertEquals(0, ShadowHRTCEngineImpl.engine);
        assertFalse(FloatViewManager.getInstance(session.activity).floatAdded);
        session.helper.expect(5);
    }

    /**
     * A YUV420P frame that is all black: luma 16, chroma 128.
     */
    private static boolean isBlack(byte[] yuv) {
        // The luma plane is the first two thirds: a 2×2 frame has 6 bytes, so bytes 0–3 must be 16
        // and bytes 4–5 must be 128.
        int lumaSize = yuv.length * 2 / 3;
        for (int i = 0; i < yuv.length; i++) {
            // Masking with 0xff reads each byte unsigned, since 128 is stored as the signed byte
            // −128.
            if ((yuv[i] & 0xff) != (i < lumaSize ? 16 : 128)) {
                return false;
            }
        }
        return true;
    }
}
