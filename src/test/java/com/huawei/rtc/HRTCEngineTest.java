package com.huawei.rtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.huawei.rtc.internal.ShadowHRTCEngineImpl;
import com.huawei.rtc.models.HRTCEngineConfig;
import com.huawei.rtc.models.HRTCJoinParam;
import com.huawei.rtc.models.HRTCStatsInfo;
import com.huawei.rtc.models.HRTCVideoEncParam;
import com.huawei.rtc.models.HRTCVideoFrame;
import com.huawei.rtc.utils.HRTCEnums;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Collections;

/**
 * The engine as the app drives it: create, join, push frames, leave, destroy. The SDK needs no
 * particular Application.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class HRTCEngineTest {
    private String joined;

    private HRTCEnums.HRTCLeaveReason left;

    @Test
    public void joinPushLeave() {
        HRTCEngineConfig config = new HRTCEngineConfig();
        config.setAppId("app");
        config.setContext(RuntimeEnvironment.getApplication());
        config.setEnableAudio(false);
        HRTCEngine engine = HRTCEngine.create(config, new IHRTCEngineEventHandler() {
            @Override
            public void onJoinRoomSuccess(String roomId, String userId) {
                joined = roomId + "/" + userId;
            }

            @Override
            public void onLeaveRoom(HRTCEnums.HRTCLeaveReason reason, HRTCStatsInfo statsInfo) {
                left = reason;
            }
        });
        assertNotNull(engine);
        engine.setExternalVideoCapture(true, HRTCEnums.HRTCVideoFrameFormat.HRTC_VIDEO_FRAME_FORMAT_YUV420P);
        engine.setVideoEncoderConfig(4000, Collections.singletonList(
            new HRTCVideoEncParam(HRTCEnums.HRTCStreamType.HRTC_STREAM_TYPE_FHD, 1280, 720, 24, 15, 4000, 500)));

        HRTCJoinParam joinParam = new HRTCJoinParam();
        joinParam.setUserId("user");
        joinParam.setRoomId("room");
        joinParam.setRole(HRTCJoinParam.HRTCRoleType.HRTC_ROLE_TYPE_JOINER);
        assertEquals(0, engine.joinRoom(joinParam));
        assertNull(joined);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("room/user", joined);

        engine.pushExternalVideoFrame(new HRTCVideoFrame(HRTCEnums.HRTCVideoFrameFormat.HRTC_VIDEO_FRAME_FORMAT_YUV420P,
            new byte[4 * 4 * 3 / 2], 4, 4));
        assertEquals(1, ShadowHRTCEngineImpl.pushedFrames);

        engine.leaveRoom();
        HRTCEngine.destroy();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(HRTCEnums.HRTCLeaveReason.HRTC_LEAVE_REASON_USER_LEAVE_ROOM, left);
        assertEquals(1, engine.pushExternalVideoFrame(new HRTCVideoFrame(
            HRTCEnums.HRTCVideoFrameFormat.HRTC_VIDEO_FRAME_FORMAT_YUV420P, new byte[0], 0, 0)));
    }
}
