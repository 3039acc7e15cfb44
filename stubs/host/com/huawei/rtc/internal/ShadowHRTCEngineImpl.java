package com.huawei.rtc.internal;

import android.os.Handler;
import android.os.Looper;

import com.huawei.allplatform.HRTCPlatFormAndroid;
import com.huawei.rtc.IHRTCEngineEventHandler;
import com.huawei.rtc.models.HRTCEngineConfig;
import com.huawei.rtc.models.HRTCJoinParam;
import com.huawei.rtc.models.HRTCStatsInfo;
import com.huawei.rtc.utils.HRTCEnums;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

/**
 * Stands in for the native library rtc_sdk behind HRTCEngineImpl (registered in
 * robolectric.properties): it hands out engine handles, keeps the event handler given at init,
 * answers joinRoom and leaveRoom with the events the server would bring (posted on the main
 * looper, never inside the call), and counts the external video frames it is given. The other
 * natives keep Robolectric's default (0, false, null).
 */
@Implements(HRTCEngineImpl.class)
public class ShadowHRTCEngineImpl {
    /**
     * External video frames received since the last reset.
     */
    public static int pushedFrames;

    private static long lastHandle;

    private static IHRTCEngineEventHandler handler;

    @Resetter
    public static void reset() {
        pushedFrames = 0;
        handler = null;
    }

    @Implementation
    protected static String jniGetVersion() {
        return "rtc_sdk stand-in";
    }

    @Implementation
    protected long jniCreate() {
        return ++lastHandle;
    }

    @Implementation
    protected int jniInit(long nativePtr, HRTCEngineConfig config, IHRTCEngineEventHandler engineEventHandler) {
        handler = engineEventHandler;
        HRTCPlatFormAndroid.setContext(config.getContext());
        return 0;
    }

    @Implementation
    protected int jniJoinRoom(long nativePtr, HRTCJoinParam joinParam) {
        IHRTCEngineEventHandler target = handler;
        post(() -> target.onJoinRoomSuccess(joinParam.getRoomId(), joinParam.getUserId()));
        return 0;
    }

    @Implementation
    protected int jniLeaveRoom(long nativePtr) {
        IHRTCEngineEventHandler target = handler;
        post(() -> target.onLeaveRoom(HRTCEnums.HRTCLeaveReason.HRTC_LEAVE_REASON_USER_LEAVE_ROOM, new HRTCStatsInfo()));
        return 0;
    }

    @Implementation
    protected int jniPushExternalVideoFrame(long nativePtr, int format, byte[] data, int width, int height,
        int rotation) {
        pushedFrames++;
        return 0;
    }

    @Implementation
    protected int[] jniGetAudioRouteDevice(long nativePtr) {
        return new int[0];
    }

    private static void post(Runnable event) {
        new Handler(Looper.getMainLooper()).post(event);
    }
}
