package com.huawei.rtc.internal;

import android.os.Handler;
import android.os.Looper;

import com.huawei.allplatform.HRTCPlatFormAndroid;
import com.huawei.rtc.IHRTCEngineEventHandler;
import com.huawei.rtc.models.HRTCEngineConfig;
import com.huawei.rtc.models.HRTCJoinParam;
import com.huawei.rtc.models.HRTCStatsInfo;
import com.huawei.rtc.models.HRTCVideoEncParam;
import com.huawei.rtc.utils.HRTCEnums;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

/**
 * Stands in for the native library rtc_sdk behind HRTCEngineImpl (registered in
 * robolectric.properties): it hands out engine handles, keeps the event handler given at init,
 * keeps the settings the app gives it (external video format, encoder streams, local audio), answers
 * joinRoom and leaveRoom with the events the server would bring (posted on the main looper, never
 * inside the call), reports an expired signature when told to ({@link #expireSignature()}), keeps a
 * renewed one, and counts the external video frames it is given, keeping the last. The other natives
 * keep Robolectric's default (0, false, null).
 */
@Implements(HRTCEngineImpl.class)
public class ShadowHRTCEngineImpl {
    /**
     * External video frames received since the last reset.
     */
    public static int pushedFrames;

    /**
     * The last external video frame: its data, width and height.
     */
    public static byte[] lastFrame;

    public static int lastFrameWidth;

    public static int lastFrameHeight;

    /**
     * The live engine's handle, 0 when none.
     */
    public static long engine;

    /**
     * The external video format (-1: none), the encoder streams, whether local audio is sent.
     */
    public static int externalVideoFormat = -1;

    public static HRTCVideoEncParam[] encoders;

    public static boolean localAudio = true;

    /**
     * The room joined (null when not in a room) and the last renewed signature.
     */
    public static HRTCJoinParam room;

    public static String renewedSignature;

    private static long lastHandle;

    private static IHRTCEngineEventHandler handler;

    @Resetter
    public static void reset() {
        pushedFrames = 0;
        lastFrame = null;
        engine = 0;
        externalVideoFormat = -1;
        encoders = null;
        localAudio = true;
        room = null;
        renewedSignature = null;
        handler = null;
    }

    /**
     * The server tells the engine that the room's signature expired.
     */
    public static void expireSignature() {
        IHRTCEngineEventHandler target = handler;
        post(target::onAuthorizationExpired);
    }

    @Implementation
    protected static String jniGetVersion() {
        return "rtc_sdk stand-in";
    }

    @Implementation
    protected long jniCreate() {
        engine = ++lastHandle;
        return engine;
    }

    @Implementation
    protected void jniDestroy(long nativePtr) {
        engine = 0;
    }

    @Implementation
    protected int jniEnableLocalAudioStream(long nativePtr, boolean enable) {
        localAudio = enable;
        return 0;
    }

    @Implementation
    protected int jniSetExternalVideoCapture(long nativePtr, boolean enabled, int format) {
        externalVideoFormat = enabled ? format : -1;
        return 0;
    }

    @Implementation
    protected int jniSetVideoEncoder(long nativePtr, int streamType, HRTCVideoEncParam[] encParams, int count) {
        encoders = encParams;
        return 0;
    }

    @Implementation
    protected int jniRenewSignature(long nativePtr, String signature, long signTime) {
        renewedSignature = signature;
        return 0;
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
        room = joinParam;
        post(() -> target.onJoinRoomSuccess(joinParam.getRoomId(), joinParam.getUserId()));
        return 0;
    }

    @Implementation
    protected int jniLeaveRoom(long nativePtr) {
        IHRTCEngineEventHandler target = handler;
        room = null;
        post(() -> target.onLeaveRoom(HRTCEnums.HRTCLeaveReason.HRTC_LEAVE_REASON_USER_LEAVE_ROOM, new HRTCStatsInfo()));
        return 0;
    }

    @Implementation
    protected int jniPushExternalVideoFrame(long nativePtr, int format, byte[] data, int width, int height,
        int rotation) {
        pushedFrames++;
        lastFrame = data;
        lastFrameWidth = width;
        lastFrameHeight = height;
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
