/*
 * Bridges a public engine API to a native library. Most public methods check that the singleton
 * still exists, turn enums into ordinals or numeric values and lists into arrays, and then forward
 * to a matching native method along with the static handle mNativePtr. The constructor loads the
 * library once and creates the native engine. init then hands over the context, the ffmpeg library
 * path and the event handler. doDestroy holds the write lock while it releases connections, frees
 * the native engine and clears the singleton and handle. Join, leave, view, encryption, publishing
 * and connection calls hold the read lock around their native call. Failed checks return 1 or
 * 90000005.
 */
package com.huawei.rtc.internal;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.opengl.EGLContext;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.view.SurfaceView;

import app.text.util.StringHelper;

import com.huawei.allplatform.grs.GRSUtil;
import com.huawei.allplatform.screencapture.AuxExternalVideoManager;
import com.huawei.allplatform.screencapture.HRTCScreenShareManager;
import com.huawei.allplatform.screencapture.HRTCScreenShareService;
import com.huawei.allplatform.utils.logger.Logger;
import com.huawei.rtc.HRTCConnection;
import com.huawei.rtc.HRTCEngine;
import com.huawei.rtc.IHRTCConnectionEventHandler;
import com.huawei.rtc.IHRTCEngineEventHandler;
import com.huawei.rtc.IHRTCMediaEngine;
import com.huawei.rtc.models.HRTCAudioFrameParam;
import com.huawei.rtc.models.HRTCBatteryStatus;
import com.huawei.rtc.models.HRTCCameraConfig;
import com.huawei.rtc.models.HRTCCameraDevice;
import com.huawei.rtc.models.HRTCCroppedView;
import com.huawei.rtc.models.HRTCEncryptionConfig;
import com.huawei.rtc.models.HRTCEngineConfig;
import com.huawei.rtc.models.HRTCImageBufferFormat;
import com.huawei.rtc.models.HRTCJoinParam;
import com.huawei.rtc.models.HRTCLogInfo;
import com.huawei.rtc.models.HRTCMultiRoomMediaRelayConfiguration;
import com.huawei.rtc.models.HRTCNetworkBandwidth;
import com.huawei.rtc.models.HRTCNetworkTestConfig;
import com.huawei.rtc.models.HRTCRtmpConfig;
import com.huawei.rtc.models.HRTCScaledRenderParam;
import com.huawei.rtc.models.HRTCTranscodeConfig;
import com.huawei.rtc.models.HRTCUserInfo;
import com.huawei.rtc.models.HRTCUserStreamType;
import com.huawei.rtc.models.HRTCVideoAuxiliarEncParam;
import com.huawei.rtc.models.HRTCVideoCapParam;
import com.huawei.rtc.models.HRTCVideoEncParam;
import com.huawei.rtc.models.HRTCVideoFrame;
import com.huawei.rtc.models.HRTCVideoRemoteView;
import com.huawei.rtc.utils.HRTBeautyOptions;
import com.huawei.rtc.utils.HRTCBeautyOptions;
import com.huawei.rtc.utils.HRTCEnums;

import dalvik.system.BaseDexClassLoader;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * There is a single process-wide instance, reached through getInstance. Guarded methods test the
 * static instance field rather than this object, so after doDestroy every guarded method returns
 * early, even through an old reference kept by a caller.
 */
public class HRTCEngineImpl extends HRTCEngine {

    /**
     * Short library name passed to findLibrary. The class loader maps it to the platform file
     * name, for example libhwffmpeg.so on Android, and returns that file's absolute path.
     */
    private static final String LIB_FFMPEG_NAME = "hwffmpeg";

    private static final String TAG = "RTC_SDK_JAVA_Engine";

    private static final String TAG2 = "RTC_SDK_JAVA_Engine";

    /**
     * Name of ClassLoader's protected findLibrary(String). It is looked up by reflection only when
     * the context's loader is not a BaseDexClassLoader.
     */
    private static final String CLASS_LOADER_METHOD = "findLibrary";

    /**
     * Static lock shared by every engine object. Ordinary calls take the read side so they can run
     * at the same time, and only doDestroy takes the write side. Teardown therefore waits for
     * in-flight locked native calls, and new locked calls wait until the handle has been zeroed.
     */
    private static ReentrantReadWriteLock rwl = new ReentrantReadWriteLock();

    private static final Lock readLock = rwl.readLock();

    private static final Lock writeLock = rwl.writeLock();

    /**
     * Lazily created singleton. It is null before the first getInstance and again after doDestroy,
     * and most public methods treat null as meaning the engine can no longer be used.
     */
    private static HRTCEngineImpl instance;

    /**
     * Handle of the native engine instance.
     */
    private static volatile long mNativePtr = 0;

    /**
     * Set to true only after System.loadLibrary succeeds. A failed load leaves it false, so the
     * next construction tries to load the library again.
     */
    private static boolean isLoad = false;

    /**
     * Created by the first getMediaEngine call and then reused for the life of this engine object.
     * It is built from the handle value current at that moment.
     */
    private HRTCMediaEngineImpl mediaEngine = null;

    /**
     * Holds every connection made by createConnection, including ones that were not ready and so
     * were never returned to the caller. doDestroy releases each one and then empties the list.
     */
    private ArrayList<HRTCConnection> rtcConnections = new ArrayList<>();

    /**
     * Last orientation given to setLayoutDirect. It only decides whether a call is logged and has
     * no effect on the native call.
     */
    private HRTCEnums.HRTCOrientationMode lastLayoutDirect = null;

    /**
     * Reached only through getInstance. The native engine is created right after the library load.
     * If loading failed, jniCreate throws UnsatisfiedLinkError because no native code is bound for
     * it.
     */
    private HRTCEngineImpl() {
        loadLibs();
        mNativePtr = jniCreate();
        Logger.i(TAG, "mNativePtr =" + mNativePtr);
    }

    /**
     * Looks up the path of the ffmpeg library and passes it to the native engine.
     *
     * @param config HRTCEngineConfig
     */
    private void getFfmpegPath(HRTCEngineConfig config) {
        String ffmpegPath = null;
        // Only the class loader of the context in the config is consulted. findLibrary returns the
        // absolute path of the named library, or null when the loader has no such library.
        ClassLoader classLoader = config.getContext().getClassLoader();
        // BaseDexClassLoader exposes findLibrary as a public method, so the usual Android loader
        // needs no reflection.
        if (classLoader instanceof BaseDexClassLoader) {
            ffmpegPath = ((BaseDexClassLoader) classLoader).findLibrary(LIB_FFMPEG_NAME);
        } else {
            try {
                // The canonical-name round trip resolves to java.lang.ClassLoader itself, where
                // findLibrary is protected. setAccessible allows it to be invoked on the given
                // loader instance.
                String canonicalName = ClassLoader.class.getCanonicalName();
                Class<?> loaderClass = Class.forName(canonicalName);
                Method method = loaderClass.getDeclaredMethod(CLASS_LOADER_METHOD, String.class);
                method.setAccessible(true);
                ffmpegPath = (String) method.invoke(classLoader, LIB_FFMPEG_NAME);
            } catch (Exception e) {
                Logger.e(TAG, "classLoader findLibrary " + LIB_FFMPEG_NAME + " err:" + e.getMessage());
            }
        }
        // Without a path the native engine is told nothing, and init still goes on to GRSUtil and
        // jniInit.
        if (ffmpegPath == null) {
            Logger.e(TAG, "Unable to find library, classloader:" + classLoader.toString());
            return;
        }

        // Hands the absolute path to the native engine. The only caller is init, which does this
        // before jniInit.
        jniSetFfmpegPath(mNativePtr, ffmpegPath);
    }

    /**
     * Synchronized so that two threads racing on the first call cannot both construct an engine,
     * which would run jniCreate twice and overwrite the static handle. After doDestroy clears
     * instance, the next call builds a new engine with a new native handle.
     */
    public static synchronized HRTCEngineImpl getInstance() {
        if (instance == null) {
            instance = new HRTCEngineImpl();
        }
        return instance;
    }

    /**
     * Static and without an instance check: it goes straight to native code. In this class only
     * the constructor loads the library, so the call depends on a prior construction having bound
     * the native methods.
     */
    public static String getVersion() {
        Logger.i(TAG, "getVersion: called");
        return jniGetVersion();
    }

    private static native String jniGetVersion();

    /**
     * Loading a library.
     */
    private static synchronized void loadLibs() {
        // The method is static synchronized and guarded by isLoad, so the library is loaded at
        // most once per process even when the singleton is rebuilt after doDestroy.
        Log.i(TAG, "loadLibs isLoad=" + isLoad);
        if (!isLoad) {
            try {
                System.loadLibrary("rtc_sdk");
                isLoad = true;
            } catch (UnsatisfiedLinkError e) {
                // The error is caught, so construction carries on to jniCreate, where the unbound
                // native method then throws.
                Log.e(TAG, "loadLibrary error:" + e.toString());
                isLoad = false;
            }
        }
    }

    /**
     * Returns the handle that the constructor stores in mNativePtr. Every other instance native
     * here takes that handle as its first argument.
     */
    private native long jniCreate();

    private native String jniGetAppRuntimeId(long nativePtr);

    private native int jniInit(long nativePtr, HRTCEngineConfig config, IHRTCEngineEventHandler engineEventHandler);

    private native SurfaceView jniCreateRenderer(long nativePtr, Context context);

    private native int jniStartScreenShare(long nativePtr);

    private native int jniStopScreenShare(long nativePtr);

    private native int jniJoinRoom(long nativePtr, HRTCJoinParam joinParam);

    private native int jniStopAudioMixing(long nativePtr);

    private native int jniStopAudioPlay(long nativePtr);

    private native void jniEnableCloudParamCtrl(long nativePtr, boolean isEnable);

    private native int jniUpdateRemoteRenderMode(long nativePtr, String userId, int renderMode, int mirrorMode);

    private native int jniUnloadEffect(long nativePtr, int soundId);

    private native int jniSetupLocalVideo(long nativePtr, SurfaceView view, int renderMode);

    private native int jniSetupIndependentPreview(long nativePtr, SurfaceView view);

    private native int jniSetupRemoteView(long nativePtr, String userId, SurfaceView view);

    private native int jniLeaveRoom(long nativePtr);

    private native int jniLeaveRoomInSilence(long nativePtr);

    private native void jniDestroy(long nativePtr);

    private native int jniStartLocalPreview(long nativePtr);

    private native int jniCameraDeviceTest(long nativePtr, SurfaceView view);

    private native int jniFinishCameraDeviceTest(long nativePtr);

    private native void jniSetExternalScreenRotationAndSize(long nativePtr, int rotation, int width, int height);

    private native List<HRTCCameraDevice> jniGetCameraList(long nativePtr);

    /**
     * The effect natives back the public AudioClip methods. The public LocalAudioClip methods use
     * the separate group of local audio clip natives declared further down.
     */
    private native int jniGetEffectsVolume(long nativePtr);

    private native int jniPreloadEffect(long nativePtr, int soundId, String filePath);

    private native int jniGetEffectDuration(long nativePtr, String filePath);

    private native int jniGetEffectCurrentPosition(long nativePtr, int soundId);

    private native int jniPauseEffect(long nativePtr, int soundId);

    private native int jniResumeEffect(long nativePtr, int soundId);

    private native int jniStopEffect(long nativePtr, int soundId);

    private native int jniPauseAllEffects(long nativePtr);

    private native int jniSetEffectPosition(long nativePtr, int soundId, int pos);

    /**
     * params carries the integer arguments by position, as packed in playAudioClip: sound id, play
     * time, play type, start position.
     */
    private native int jniPlayEffect(long nativePtr, String path, double volume, double pan, double pitch, int[] params);

    private native int jniResumeAllEffects(long nativePtr);

    private native int jniStopAllEffects(long nativePtr);

    private native int jniSetEffectsVolume(long nativePtr, double volume);

    private native int jniGetVolumeOfEffect(long nativePtr, int soundId);

    private native int jniSetVolumeOfEffect(long nativePtr, int soundId, double volume);

    /**
     * The argument order is loopback, cycle, replace, startPos, which differs from the parameter
     * order of the public startAudioFile methods.
     */
    private native int jniStartAudioMixing(long nativePtr, String filePath, int loopback, int cycle, int replace,
        int startPos);

    private native int jniGetAudioMixingDuration(long nativePtr);

    private native int jniGetAudioMixingPosition(long nativePtr);

    private native int jniPauseAudioMixing(long nativePtr);

    private native int jniResumeAudioMixing(long nativePtr);

    private native int jniSetAudioMixingPosition(long nativePtr, int pos);

    private native int jniAdjustAudioMixingVolume(long nativePtr, int volume);

    private native int jniAdjustAudioMixingPublishVolume(long nativePtr, int volume);

    private native int jniAdjustAudioMixingPlayoutVolume(long nativePtr, int volume);

    private native int jniGetAudioMixingPublishVolume(long nativePtr);

    private native int jniGetAudioMixingPlayoutVolume(long nativePtr);

    private native int jniGetAudioMixingVolume(long nativePtr);

    private native int jniAdjustRecordingVolume(long nativePtr, int slider);

    private native int jniAdjustPlaybackVolume(long nativePtr, String uid, int slider);

    private native int jniIsSpeakerphoneEnabled(long nativePtr);

    private native int jniSetDefaultSpeakerModel(long nativePtr, int model);

    private native int jniSetSpeakerModel(long nativePtr, int model);

    private native int jniGetAudioSampleParam(long nativePtr, HRTCAudioFrameParam audioFrameParam);

    private native int jniEnableLocalAudioRecord(long nativePtr, boolean enable);

    private native int jniEnableLocalAudioStream(long nativePtr, boolean enable);

    /**
     * Returns routes as plain ints. getAudioRouteDevice maps them back to HRTCAudioRoute constants
     * by ordinal, and setAudioRouteDevice sends ordinals the other way.
     */
    private native int[] jniGetAudioRouteDevice(long nativePtr);

    private native int jniSetAudioRouteDevice(long nativePtr, int coreControlType);

    private native int jniIsMixWithMicrophone(long nativePtr, boolean isMix);

    private native int jniIsPlayMixMyself(long nativePtr, boolean isPlay);

    private native void jniSetLayoutDirect(long nativePtr, int mode);

    private native int jniEnableStreamSync(long nativePtr, boolean enable);

    private native int jniAdjustAudioShareVolume(long nativePtr, int volume);

    private native int jniSetShareComputerSound(long nativePtr, boolean isShare);

    private native int jniSwitchCamera(long nativePtr);

    private native int jniEnableHowlingDetect(long nativePtr, boolean able);

    private native int jniLogUpload(long nativePtr);

    private native int jniSetLogParam(long nativePtr, boolean enable, int level, String path);

    private native int jniSetRemoteVideoStreamType(long nativePtr, String userId, int streamType);

    /**
     * Before this is reached, startAllRemoteView has checked viewCount against the list size and
     * rejected repeated views.
     */
    private native int jniStartAllRemoteView(long nativePtr, int viewCount, List<HRTCVideoRemoteView> remoteViews);

    private native int jniStartNetworkTest(long nativePtr, HRTCNetworkTestConfig networkTestConfig);

    private native int jniStopNetworkTest(long nativePtr);

    /**
     * count is always the length of encParams, because both callers build the array from a list of
     * the same size.
     */
    private native int jniSetVideoEncoder(long nativePtr, int streamType, HRTCVideoEncParam[] encParams, int count);

    private native int jniSetVideoEncoderForDualStream(long nativePtr, HRTCVideoEncParam encParam);

    private native int jniSetVideoEncoderMirror(long nativePtr, int mirrorType);

    private native int jniSetNonStandardVideoEncoder(long nativePtr, HRTCVideoEncParam[] encParams, int count);

    private native int jniSetBeautyRetouchOption(long nativePtr, boolean isEnable, HRTCBeautyOptions beautyOptions);

    private native int jniSetExternalAudioCapture(long nativePtr, boolean enabled, int sampleRate, int channels);

    private native int jniSetExternalVideoCapture(long nativePtr, boolean enabled, int format);

    private native int jniSetAuxExternalVideoCapture(long nativePtr, boolean enabled, int format);

    private native int jniSetExternalAudioFrameOutputEnable(long nativePtr, boolean localAudioEnable,
        boolean playAudioEnable);

    private native int jniSetExternalVideoFrameOutputEnable(long nativePtr, boolean local, boolean remote, int format,
        int type);

    private native int jniSetAuxiliaryExternalVideoFrameOutputEnable(long nativePtr, boolean local, boolean remote);

    private native int jniRenewAppid(long nativePtr, String appId);

    private native int jniRenewSignature(long nativePtr, String signature, long signTime);

    private native int jniPushExternalAudioFrame(long nativePtr, byte[] data);

    private native int jniPushExternalVideoFrame(long nativePtr, int format, byte[] data, int width, int height,
        int rotation);

    private native int jniPushAuxExternalVideoFrame(long nativePtr, int format, byte[] data, int width, int height);

    private native int jniPushExternalVideoFrameTexture(long nativePtr, int format, EGLContext eglContext,
        int textureId, int inFormat, int stride, int width, int height);

    private native int jniPushAuxExternalVideoFrameTexture(long nativePtr, int format,
        EGLContext eglContext, int textureId, int inFormat, int stride, int width, int height);

    private native int jniMuteLocalAudio(long nativePtr, boolean mute);

    private native int jniMuteAllRemoteAudio(long nativePtr, boolean mute);

    private native int jniMuteRemoteAudio(long nativePtr, String userId, boolean mute);

    private native int jniPullAllRemoteVideo(long nativePtr, boolean pull);

    private native int jniPullRemoteVideo(long nativePtr, String userId, boolean pull);

    private native int jniEnableLocalVideo(long nativePtr, boolean enable);

    private native int jniPushLocalVideo(long nativePtr, boolean push);

    private native int jniUpdateLogConfig(long nativePtr, HRTCLogInfo logInfo);

    private native int jniStopLocalPreview(long nativePtr);

    private native int jniStopRemoteStreamView(long nativePtr, String userId);

    private native int jniStartRemoteAuxiliaryStreamView(long nativePtr, String userId, SurfaceView videoView);

    private native int jniSetRemoteAuxiliaryStreamViewRotation(long nativePtr, String userId, int rotationMode);

    private native int jniUpdateRemoteAuxiliaryStreamRenderMode(long nativePtr, String userId, int renderMode,
        int mirrorMode);

    private native int jniStopRemoteAuxiliaryStreamView(long nativePtr, String userId);

    private native int jniEnableRtcStats(long nativePtr, boolean enable);

    private native int jniEnableAudioRenderStereo(long nativePtr, boolean isStereo);

    private native int jniSetNetworkBandwidth(long nativePtr, HRTCNetworkBandwidth hrtcNetworkBandwidth);

    private native int jniEnableUserVolumeNotify(long nativePtr, int time);

    private native int jniEnableCommandMsg(long nativePtr, boolean enable);

    private native int jniSendCommandData(long nativePtr, String receiverUserId, byte[] data, int length);

    private native int jniSendCommandDataEx(long nativePtr, String userId, byte[] data, int length,
        boolean isReliableBool);

    private native int jniSetAccessResourceType(long nativePtr, int accessResourceType);

    private native int jniStartPublishStream(long nativePtr, String taskId, List<String> rtmpUrlList,
        HRTCTranscodeConfig transCodeConfig);

    private native int jniUpdateTransCoding(long nativePtr, String taskId, HRTCTranscodeConfig transCodeConfig);

    private native int jniStopPublishStream(long nativePtr, String taskId);

    private native int jniSetScaledRenderParam(long nativePtr, float scaleVal, int posx, int posy);

    private native int jniSetBackgroundBlur(long nativePtr, boolean isEnable, int blur);

    private native int jniSetBackgroundReplace(long nativePtr, boolean isEnable, HRTCVideoFrame videoFrame);

    private native int jniSetBackgroundReplaceByPath(long nativePtr, boolean isEnable, String path);

    private native int jniSetEncryption(long nativePtr, int cryptionMode, int suiteType, String cryptionSec,
        int cryptionFlag);

    private native int jniChangeUserName(long nativePtr, String username);

    private native int jniStartRemoteStreamView(long nativePtr, String userId, SurfaceView view, int streamType,
        boolean fitVideoFlag);

    private native int jniEnableStreamRecvPacketNotify(long nativePtr, boolean isEnable, int intervalMs);

    private native int jniSetSubStreamEncParam(long nativePtr, int frameRate, int width, int height, int bitrate);

    private native int jniSetRemoteViewRotation(long nativePtr, String userId, int rotationMode);

    private native int jniUpdateLocalRenderMode(long nativePtr, int renderMode, int mirrorMode);

    private native int jniSetShareComputerScreen(long nativePtr, boolean isEnable);

    private native int jniSetParameters(long nativePtr, String parameters);

    private native int jniSetVideoPaddingImage(long nativePtr, String videoPaddingImage, int index);

    private native int jniRemoveMultiRoomMediaRelay(long nativePtr,
        HRTCMultiRoomMediaRelayConfiguration mediaRelayConfiguration);

    private native int jniSetRemoteVideoAdjustResolution(long nativePtr, boolean hrtc_enSetRemoteVideoAdjustResolution);

    /**
     * Unlike most natives in this class, the local audio clip group is declared public.
     */
    public native int jniGetLocalAudioClipsVolume(long nativePtr);

    public native int jniSetLocalAudioClipsVolume(long nativePtr, double audioEffectVol);

    public native int jniGetLocalAudioClipCurrentPosition(long nativePtr, int idAudioEffect);

    public native int jniGetLocalAudioClipDurationBySoundId(long nativePtr, int idAudioEffect);

    public native int jniGetLocalAudioClipDurationByPath(long nativePtr, String url);

    /**
     * intInfo holds the audio effect id, cycle and position in that order, as packed by
     * playLocalAudioClip.
     */
    public native int jniPlayLocalAudioClip(long nativePtr, String url, double audioEffectVol, double pan,
        double pitch, int[] intInfo);

    public native int jniPauseAllLocalAudioClips(long nativePtr);

    public native int jniPauseLocalAudioClip(long nativePtr, int idEffect);

    public native int jniResumeAllLocalAudioClips(long nativePtr);

    public native int jniResumeLocalAudioClip(long nativePtr, int idEffect);

    public native int jniSetLocalAudioClipPosition(long nativePtr, int idAudioEffect, int pos);

    public native int jniStopAllLocalAudioClips(long nativePtr);

    public native int jniStopLocalAudioClip(long nativePtr, int idEffect);

    public native int jniGetVolumeOfLocalAudioClip(long nativePtr, int idEffect);

    public native int jniSetVolumeOfLocalAudioClip(long nativePtr, int idEffect, double volume);

    private native int jniDisableRejoinRoom(long nativePtr, boolean disable);

    private native int jniEnableVideoSuperResolution(long nativePtr, boolean enable);

    private native int jniSetPriorRemoteVideoStreamType(long nativePtr, int type);

    private native int jniAddMultiRoomMediaRelay(long nativePtr,
        HRTCMultiRoomMediaRelayConfiguration mediaRelayConfiguration);

    private native int jniStopMultiRoomMediaRelay(long nativePtr);

    private native int jniSetCameraConfig(long nativePtr, int cameraConfig);

    private native int jniSetCameraDevice(long nativePtr, String cameraId);

    private native int jniSendAudioSeiMsg(long nativePtr, String message, int repeatCount);

    private native int jniLoadVideoSuperResolutionModel(long nativePtr, String modelPath);

    private native int jniUnloadVideoSuperResolutionModel(long nativePtr);

    private native int jniSetVideoCaptureConfig(long nativePtr, int mode);

    private native int jniSubscribeAISubtitles(long nativePtr, boolean subst, int langType);

    private native int jniSetExternalPlayoutStatus(long nativePtr, boolean enablePlayout);

    private native int jniSetAudioConfig(long nativePtr, int audioQualityLevel, int audioSceneType);

    private native int jniTestConfig(long nativePtr, String configJson);

    private native int jniSetDeviceDisplayParamForAuxEncode(long nativePtr, int width, int height);

    private native int jniEnableModel(long nativePtr, int modelType, boolean enable);

    private native int jniSetVideoEncodeResolutionMode(long nativePtr, int mode);

    private native int jniSetUserRole(long nativePtr, int role);

    /**
     * type is the ordinal of HRTCUserInfo.HRTCRoleType, as sent by changeUserRole together with
     * the token and its expiry time.
     */
    private native int jnichangeUserRole(long nativePtr, int type, String token, long tokenExpTime);

    private native int jnisetAuxiliaryVideoEncodeSmooth(long nativePtr, boolean enable);

    private native int jniSetAudioRecordingParams(long nativePtr, int sampleRate, int channel, int rawAudioFrameOpModeType,
        int sampleNumPerChannel);

    private native int jniEnableSmallVideoStream(long nativePtr, boolean isEnable, HRTCVideoEncParam videoEncParam);

    public native int jniEnableCroppedView(long nativePtr, int croppedViewCount, HRTCCroppedView[] hrtcCroppedViews);

    private native int jniSetFfmpegPath(long nativePtr, String path);

    private native int jniNotifyBatteryStatus(long nativePtr, HRTCBatteryStatus status);

    @Override
    public int addMultiRoomMediaRelay(HRTCMultiRoomMediaRelayConfiguration mediaRelayConfiguration) {
        Logger.i(TAG, "addMultiRoomMediaRelay: called");
        if (instance == null) {
            Logger.w(TAG, "Engine instance is null.");
            return 1;
        }
        // A null configuration, or one missing either the source or the destination room info, is
        // rejected with 90000005 before any native call. Only the missing-info case is logged.
        if (mediaRelayConfiguration == null) {
            return 90000005;
        }
        if (mediaRelayConfiguration.getSrcRoomMediaInfo() == null
            || mediaRelayConfiguration.getDestRoomMediaInfo() == null) {
            Logger.e(TAG, "addMultiRoomMediaRelay: null");
            return 90000005;
        }
        return jniAddMultiRoomMediaRelay(mNativePtr, mediaRelayConfiguration);
    }

    @Override
    public int adjustAudioFilePlayoutVolume(int slider) {
        if (instance == null) {
            Logger.w(TAG, "Engine instance is null.");
            return 1;
        }
        // The audio file methods map onto the native mixing calls. A nonzero result is logged and
        // returned, and zero returns 0, so the caller always receives the native value unchanged.
        int res = jniAdjustAudioMixingPlayoutVolume(mNativePtr, slider);
        if (res != 0) {
            StringHelper.logErrorInt("jniAdjustAudioMixingPlayoutVolume fail:", res, "HRTCEngine");
            return res;
        }
        return 0;
    }

    @Override
    public int adjustAudioFilePublishVolume(int slider) {
        Logger.i(TAG, "adjustAudioFilePublishVolume: called");
        if (instance == null) {
            Logger.w(TAG, "Engine instance is null.");
            return 1;
        }
        // Publish volume is its own native setting, separate from the playout volume above and
        // from the value set by adjustAudioFileVolume below.
        int res = jniAdjustAudioMixingPublishVolume(mNativePtr, slider);
        if (res != 0) {
            StringHelper.logErrorInt("jniAdjustAudioMixingPublishVolume fail:", res, "HRTCEngine");
            return res;
        }
        return 0;
    }

    @Override
    public int adjustAudioFileVolume(int slider) {
        Logger.i(TAG, "adjustAudioFileVolume: called");
        if (instance == null) {
            Logger.w(TAG, "Engine instance is null.");
            return 1;
        }
        // A third mixing volume call, distinct from the publish and playout ones. It follows the
        // same log-and-return pattern.
        int res = jniAdjustAudioMixingVolume(mNativePtr, slider);
        if (res != 0) {
            StringHelper.logErrorInt("jniAdjustAudioMixingVolume fail:", res, "HRTCEngine");
            return res;
        }
        return 0;
    }

    @Override
    public int adjustAudioShareVolume(int slider) {
        Logger.i(TAG, "adjustAudioShareVolume: called");
        if (instance == null) {
            Logger.e(TAG, "engine instance is null");
            return 1;
        }
        return jniAdjustAudioShareVolume(mNativePtr, slider);
    }

    @Override
    public int adjustPlaybackVolume(int volume) {
        Logger.i(TAG, "adjustPlaybackVolume: called");
        if (instance == null) {
            Logger.e(TAG, "engine instance is null");
            return 1;
        }
        // Passes a null user id. This is the only difference from the two-argument overload below,
        // which forwards an id given by the caller.
        return jniAdjustPlaybackVolume(mNativePtr, null, volume);
    }

    @Override
    public int adjustPlaybackVolume(String uid, int volume) {
        Logger.i(TAG, "adjustPlaybackVolume: called");
        if (instance == null) {
            Logger.e(TAG, "engine instance is null");
            return 1;
        }
        // uid is forwarded without a check, so a null uid reaches native code exactly as in the
        // one-argument overload.
        return jniAdjustPlaybackVolume(mNativePtr, uid, volume);
    }

    @Override
    public int adjustRecordingVolume(int volume) {
        Logger.i(TAG, "adjustRecordingVolume: called");
        if (instance == null) {
            Logger.e(TAG, "engine instance is null");
            return 1;
        }
        return jniAdjustRecordingVolume(mNativePtr, volume);
    }

    @Override
    public int cameraDeviceTest(SurfaceView surface) {
        Logger.i(TAG, "cameraDeviceTest: called");
        if (instance == null) {
            Logger.w(TAG, "Engine instance is null.");
            return 1;
        }
        // Paired with finishCameraDeviceTest. The surface is forwarded without a null check.
        return jniCameraDeviceTest(mNativePtr, surface);
    }

    @Override
    public int changeUserName(String name) {
        Logger.i(TAG, "changeUserName: called");
        if (instance == null) {
            Logger.w(TAG, "Engine instance is null.");
            return 1;
        }
        // Both null and the empty string are rejected with 90000005 before native code sees the
        // name.
        if (name == null || name.equals("")) {
            return 90000005;
        }
        return jniChangeUserName(mNativePtr, name);
    }

    @Override
    public int changeUserRole(HRTCUserInfo.HRTCRoleType roleType, String token, long tokenExpiredTs) {
        Logger.i(TAG, "changeUserRole: called");
        if (instance == null) {
            Logger.e(TAG, "engine instance is null");
            return 1;
        }
        // The role is sent as its enum ordinal, so reordering the HRTCRoleType constants would
        // change what native code receives. A null roleType throws NullPointerException at
        // ordinal().
        return jnichangeUserRole(mNativePtr, roleType.ordinal(), token, tokenExpiredTs);
    }

    @Override
    public HRTCConnection createConnection(String roomId, IHRTCConnectionEventHandler connectionEvent) {
        Logger.i(TAG, "createConnection: called");
        // There is no instance check. The read lock keeps doDestroy from clearing rtcConnections
        // or zeroing the handle while the new connection is built from it.
        readLock.lock();
        HRTCConnectionImpl connection = new HRTCConnectionImpl(mNativePtr, roomId, connectionEvent);
        // The connection is added even when it is not ready, so doDestroy still releases it later.
        rtcConnections.add(connection);
        HRTCConnection conn = null;
        // The caller gets null when the connection did not report ready, although the list keeps
        // it.
        if (connection.isReady()) {
            conn = connection;
        }
        readLock.unlock();
        return conn;
    }

    @Override
    public SurfaceView createRenderer(Context context) {
        // The lock is taken before the checks, so the early return has to unlock as well. A null
        // context returns null, just as a destroyed engine does.
        readLock.lock();
        Logger.i(TAG, "createRenderer: called");
        if (instance == null || context == null) {
            Logger.e(TAG, "engine instance is null");
            readLock.unlock();
            return null;
        }
        SurfaceView view = jniCreateRenderer(mNativePtr, context);
        readLock.unlock();
        return view;
    }

    @Override
    public int disableRejoinRoom(boolean disable) {
        StringHelper.logInfoBool("disableRejoinRoom: called, disable = ", disable, TAG);
        if (instance == null) {
            Logger.w(TAG, "Engine instance is null.");
            return 1;
        }
        return jniDisableRejoinRoom(mNativePtr, disable);
    }

    public void doDestroy() {
        // Waits for every read-locked call to finish and keeps new ones waiting until the handle
        // is zero.
        writeLock.lock();
        Logger.i(TAG, "doDestroy: called");
        // Cleared first, so guarded methods return early from here on, and getInstance builds a
        // fresh engine on its next call.
        instance = null;
        // Connections are released before jniDestroy, while the native engine they were created
        // with still exists.
        for (HRTCConnection conn : rtcConnections) {
            conn.release();
        }
        jniDestroy(mNativePtr);
        rtcConnections.clear();
        // Zeroing the handle means that methods without an instance check pass 0 as the handle
        // after teardown.
        mNativePtr = 0;
        writeLock.unlock();
    }

    @Override
    public int enableAudioRenderStereo(boolean enable) {
        Logger.i(TAG, "enableAudioRenderStereo: called");
        if (instance == null) {
            Logger.w(TAG, "Engine instance is null.");
            return 1;
        }
        int res = jniEnableAudioRenderStereo(mNativePtr, enable);
        if (res != 0) {
            StringHelper.logErrorInt("jniEnableAudioRenderStereo fail:", res, "HRTCEngine");
            return res;
        }
        return 0;
    }

    @Override
    public void enableCloudParamCtrl(boolean isEnable) {
        StringHelper.logInfoBool("enableCloudParamCtrl: ", isEnable, TAG);
        // No instance check and no result. After doDestroy this passes a zero handle.
        jniEnableCloudParamCtrl(mNativePtr, isEnable);
    }

    @Override
    public int enableCommandMsg(boolean enable) {
        if (instance == null) {
            Logger.w(TAG, "Engine instance is null.");
            return 1;
        }
        return jniEnableCommandMsg(mNativePtr, enable);
    }

    @Override
    public int enableCroppedView(List<HRTCCroppedView> hrtcCroppedViewList) {
        Logger.i(TAG, "enableCroppedView: called");
        if (instance == null) {
            Logger.e(TAG, "engine instance is null");
            return 1;
        }
        // The list is copied into an exactly sized array and its size is passed as the count. An
        // empty list sends a zero-length array with count 0, and a null list throws
        // NullPointerException.
        HRTCCroppedView[] hrtcCroppedViews = new HRTCCroppedView[hrtcCroppedViewList.size()];
        hrtcCroppedViewList.toArray(hrtcCroppedViews);
        return jniEnableCroppedView(mNativePtr, hrtcCroppedViewList.size(), hrtcCroppedViews);
    }

    @Override
    public int enableHowlingDetect(boolean isEnable) {
        StringHelper.logInfoBool("enableHowlingDetect: called:", isEnable, TAG);
        if (instance == null) {
            Logger.w(TAG, "Engine instance is null.");
            return 1;
        }
        return jniEnableHowlingDetect(mNativePtr, isEnable);
    }

    @Override
    public int enableLocalAudioRecord(boolean isEnable) {
        Logger.i(TAG, "enableLocalAudioRecord: called");
        if (instance == null) {
            Logger.w(TAG, "Engine instance is null.");
            return 1;
        }
        return jniEnableLocalAudioRecord(mNativePtr, isEnable);
    }

    @Override
    public int enableLocalAudioStream(boolean isEnable) {
        Logger.i(TAG, "enableLocalAudioStream: called");
        if (instance == null) {
            Logger.w(TAG, "Engine instance is null.");
            return 1;
        }
        return jniEnableLocalAudioStream(mNativePtr, isEnable);
    }

    @Override
    public int enableLocalVideo(boolean isEnable) {
        Logger.i(TAG, "enableLocalVideo: called");
        if (instance == null) {
            Logger.w(TAG, "Engine instance is null.");
            return 1;
        }
        return jniEnableLocalVideo(mNativePtr, isEnable);
    }

    @Override
    public int enableModel(HRTCEnums.HRTCModelType modelType, boolean enable) {
        Logger.i(TAG, "enableModel: called");
        if (instance == null) {
            Logger.w(TAG, "Engine instance is null.");
            return 1;
        }
        // The model type is sent as its ordinal, so the order of the HRTCModelType constants is
        // what native code relies on.
        int res = jniEnableModel(mNativePtr, modelType.ordinal(), enable);
        if (res != 0) {
            StringHelper.logErrorInt("jniEnableModel fail:", res, "HRTCEngine");
            return res;
        }
        return 0;
    }

    @Override
    public int enableSmallVideoStream(boolean hrtc_enEnable, HRTCVideoEncParam hrtc_enHrtcVideoEncparam) {
        Logger.i(TAG, "enableSmallVideoStream: called");
        if (instance == null) {
            Logger.e(TAG, "engine instance is null");
            return 1;
        }
        // The enable flag and the encoder parameters are forwarded as given. A null parameter
        // object reaches native code unchanged.
        return jniEnableSmallVideoStream(mNativePtr, hrtc_enEnable, hrtc_enHrtcVideoEncparam);
    }

    @Override
    public int enableStats(boolean enable) {
        Logger.i(TAG, "enableStats: called");
        if (instance == null) {
            Logger.e(TAG, "engine instance is null");
            return 1;
        }
        return jniEnableRtcStats(mNativePtr, enable);
    }

    @Override
    public int enableStreamRecvPacketNotify(boolean isEnable, int intervalMs) {
        Logger.i(TAG, "enableStreamRecvPacketNotify: called");
        if (instance == null) {
            Logger.w(TAG, "Engine instance is null.");
            return 1;
        }
        return jniEnableStreamRecvPacketNotify(mNativePtr, isEnable, intervalMs);
    }

    @Override
    public int enableStreamSync(boolean isEnable) {
        StringHelper.logInfoBool("enableStreamSync: ", isEnable, TAG);
        // No instance check, so after doDestroy this sends a zero handle.
        return jniEnableStreamSync(mNativePtr, isEnable);
    }

    @Override
    public int enableUserVolumeNotify(int hrtc_enInterval) {
        Logger.i(TAG, "enableUserVolumeNotify: called");
        if (instance == null) {
            Logger.w(TAG, "Engine instance is null.");
            return 1;
        }
        return jniEnableUserVolumeNotify(mNativePtr, hrtc_enInterval);
    }

    @Override
    public int enableVideoSuperResolution(boolean enable) {
        Logger.i(TAG, "enableVideoSuperResolution: called");
        if (instance == null) {
            Logger.w(TAG, "Engine instance is null.");
            return 1;
        }
        return jniEnableVideoSuperResolution(mNativePtr, enable);
    }

    @Override
    public int finishCameraDeviceTest() {
        Logger.i(TAG, "finishCameraDeviceTest: called");
        if (instance == null) {
            Logger.w(TAG, "Engine instance is null.");
            return 1;
        }
        return jniFinishCameraDeviceTest(mNativePtr);
    }

    @Override
    public String getAppRuntimeId() {
        // No instance check, so it can be called before init or after doDestroy. In the second
        // case it passes a zero handle.
        return jniGetAppRuntimeId(mNativePtr);
    }

    @Override
    public int getAudioClipCurrentPosition(int soundId) {
        Logger.i(TAG, "getAudioClipCurrentPosition: called");
        if (instance == null) {
            Logger.w(TAG, "Engine instance is null.");
            return 1;
        }
        // The native value comes back unchanged either way. A nonzero value is first logged at
        // debug level. The same shape is used by the other audio clip and audio file getters.
        int res = jniGetEffectCurrentPosition(mNativePtr, soundId);
        if (res != 0) {
            Logger.d("HRTCEngine", "jniGetEffectCurrentPosition:" + res);
            return res;
        }
        return 0;
    }

    @Override
    public int getAudioClipDuration(String channelId) {
        Logger.i(TAG, "getAudioClipDuration: called");
        if (instance == null) {
            Logger.w(TAG, "Engine instance is null.");
            return 1;
        }
        // channelId is the string passed as the native file path. A null or empty value is
        // rejected with 90000005.
        if (channelId == null || channelId.equals("")) {
            return 90000005;
        }

        int res = jniGetEffectDuration(mNativePtr, channelId);
        if (res != 0) {
            return res;
        }
        return 0;
    }

    @Override
    public int getAudioClipsVolume() {
        Logger.i(TAG, "getAudioClipsVolume: called");
        if (instance == null) {
            Logger.w(TAG, "Engine instance is null.");
            return 1;
        }
        int res = jniGetEffectsVolume(mNativePtr);
        if (res != 0) {
            Logger.d("HRTCEngine", "jniGetEffectsVolume:" + res);
            return res;
        }
        return 0;
    }

    @Override
    public int getAudioFileDuration() {
        Logger.i(TAG, "getAudioFileDuration: called");
        if (instance == null) {
            Logger.w(TAG, "Engine instance is null.");
            return 1;
        }
        // Returns the native duration unchanged. Unlike the neighbouring getters, it logs nothing
        // on a nonzero value.
        int res = jniGetAudioMixingDuration(mNativePtr);
        if (res != 0) {
            return res;
        }
        return 0;
    }

    @Override
    public int getAudioFilePlayoutVolume() {
        Logger.i(TAG, "getAudioFilePlayoutVolume: called");
        if (instance == null) {
            Logger.w(TAG, "Engine instance is null.");
            return 1;
        }
        int res = jniGetAudioMixingPlayoutVolume(mNativePtr);
        if (res != 0) {
            Logger.d("HRTCEngine", "jniGetAudioMixingPlayoutVolume:" + res);
            return res;
        }
        return 0;
    }

    @Override
    public int getAudioFilePosition() {
        Logger.i(TAG, "getAudioFilePosition: called");
        if (instance == null) {
            Logger.w(TAG, "Engine instance is null.");
            return 1;
        }
        int res = jniGetAudioMixingPosition(mNativePtr);
        if (res != 0) {
            Logger.d("HRTCEngine", "jniGetAudioMixingPosition:" + res);
            return res;
        }
        return 0;
    }

    @Override
    public int getAudioFilePublishVolume() {
        Logger.i(TAG, "getAudioFilePublishVolume: called");
        if (instance == null) {
            Logger.w(TAG, "Engine instance is null.");
            return 1;
        }
        int res = jniGetAudioMixingPublishVolume(mNativePtr);
        if (res != 0) {
            Logger.d("HRTCEngine", "jniGetAudioMixingPublishVolume:" + res);
            return res;
        }
        return 0;
    }

    @Override
    public int getAudioFileVolume() {
        Logger.i(TAG, "getAudioFileVolume: called");
        if (instance == null) {
            Logger.w(TAG, "Engine instance is null.");
            return 1;
        }
        int res = jniGetAudioMixingVolume(mNativePtr);
        if (res != 0) {
            Logger.d("HRTCEngine", "jniGetAudioMixingVolume:" + res);
            return res;
        }
        return 0;
    }

    @Override
    public List<HRTCEnums.HRTCAudioRoute> getAudioRouteDevice() {
        Logger.i(TAG, "getAudioRouteDevice: called");
        if (instance == null) {
            Logger.e(TAG, "engine instance is null");
            // Returns an empty list rather than null when the engine is gone, unlike
            // getCameraList.
            return new ArrayList<>();
        }
        // Each returned int is compared with every HRTCAudioRoute ordinal, so values with no
        // matching constant are dropped and repeated values are kept. For example, native [0, 2]
        // yields values()[0] and then values()[2].
        int[] audioRoutes = jniGetAudioRouteDevice(mNativePtr);
        List<HRTCEnums.HRTCAudioRoute> hrtcAudioRoutes = new ArrayList<>();
        for (int i = 0; i < audioRoutes.length; i++) {
            for (HRTCEnums.HRTCAudioRoute hrtcAudioRoute : HRTCEnums.HRTCAudioRoute.values()) {
                if (hrtcAudioRoute.ordinal() == audioRoutes[i]) {
                    hrtcAudioRoutes.add(hrtcAudioRoute);
                }
            }
        }
        return hrtcAudioRoutes;
    }

    @Override
    public int getAudioSampleParam(HRTCAudioFrameParam audioFrameParam) {
        Logger.i(TAG, "getAudioSampleParam: called");
        if (instance == null) {
            Logger.w(TAG, "Engine instance is null.");
            return 1;
        }
        // The given object is handed to native code, and only the status code is returned.
        int res = jniGetAudioSampleParam(mNativePtr, audioFrameParam);
        if (res != 0) {
            StringHelper.logErrorInt("jniGetAudioSampleParam fail:", res, "HRTCEngine");
            return res;
        }
        return 0;
    }

    @Override
    public List<HRTCCameraDevice> getCameraList() {
        Logger.i(TAG, "getCameraList: called");
        if (instance == null) {
            Logger.w(TAG, "Engine instance is null.");
            // Returns null, not an empty list, when the engine is gone.
            return null;
        }
        return jniGetCameraList(mNativePtr);
    }

    @Override
    public int getLocalAudioClipCurrentPosition(int audioEffectId) {
        Logger.i(TAG, "getLocalAudioClipCurrentPosition: called");
        if (instance == null) {
            Logger.w(TAG, "Engine instance is null.");
            return 1;
        }
        int res = jniGetLocalAudioClipCurrentPosition(mNativePtr, audioEffectId);
        if (res != 0) {
            StringHelper.logErrorInt("jniGetLocalAudioClipCurrentPosition fail:", res, "HRTCEngine");
            return res;
        }
        return 0;
    }

    @Override
    public int getLocalAudioClipDuration(int audioEffectId) {
        Logger.i(TAG, "getLocalAudioClipDuration: called");
        if (instance == null) {
            Logger.w(TAG, "Engine instance is null.");
            return 1;
        }
        int res = jniGetLocalAudioClipDurationBySoundId(mNativePtr, audioEffectId);
        if (res != 0) {
            StringHelper.logErrorInt("jniGetLocalAudioClipDuration fail:", res, "HRTCEngine");
            return res;
        }
        return 0;
    }

    @Override
    public int getLocalAudioClipDuration(String url) {
        Logger.i(TAG, "getLocalAudioClipDuration: called");
        if (instance == null) {
            Logger.w(TAG, "Engine instance is null.");
            return 1;
        }
        // The path variant rejects a null or empty url with 90000005. The id overload above has no
        // such check.
        if (url == null || url.equals("")) {
            return 90000005;
        }

        int res = jniGetLocalAudioClipDurationByPath(mNativePtr, url);
        if (res != 0) {
            StringHelper.logErrorInt("jniGetLocalAudioClipDuration fail:", res, "HRTCEngine");
            return res;
        }
        return 0;
    }

    @Override
    public int getLocalAudioClipsVolume() {
        Logger.i(TAG, "getLocalAudioClipsVolume: called");
        if (instance == null) {
            Logger.w(TAG, "Engine instance is null.");
            return 1;
        }
        int res = jniGetLocalAudioClipsVolume(mNativePtr);
        if (res != 0) {
            StringHelper.logErrorInt("jniGetLocalAudioClipsVolume fail:", res, "HRTCEngine");
            return res;
        }
        return 0;
    }

    @Override
    public IHRTCMediaEngine getMediaEngine() {
        Logger.i(TAG, "getMediaEngine: called");
        // No instance check. The media engine is built once per engine object from the handle
        // value at that moment and then reused.
        if (mediaEngine == null) {
            mediaEngine = new HRTCMediaEngineImpl(mNativePtr);
        }
        return mediaEngine;
    }

    @Override
    public int getVolumeOfAudioClip(int soundId) {
        Logger.i(TAG, "getVolumeOfAudioClip: called");
        if (instance == null) {
            Logger.w(TAG, "Engine instance is null.");
            return 1;
        }
        int res = jniGetVolumeOfEffect(mNativePtr, soundId);
        if (res != 0) {
            Logger.d("HRTCEngine", "jniGetVolumeOfEffect:" + res);
            return res;
        }
        return 0;
    }

    @Override
    public int getVolumeOfLocalAudioClip(int audioEffectId) {
        Logger.i(TAG, "getVolumeOfLocalAudioClip: called");
        if (instance == null) {
            Logger.w(TAG, "Engine instance is null.");
            return 1;
        }
        int res = jniGetVolumeOfLocalAudioClip(mNativePtr, audioEffectId);
        if (res != 0) {
            StringHelper.logErrorInt("jniGetVolumeOfLocalAudioClip fail:", res, "HRTCEngine");
            return res;
        }
        return 0;
    }

    public int init(HRTCEngineConfig config, IHRTCEngineEventHandler engineEventHandler) {
        // The read lock covers the whole setup, so doDestroy cannot free the engine between the
        // path lookup and jniInit. The finally releases the lock even when config or its context
        // is null and a call throws.
        readLock.lock();
        Logger.e("HRTCEngine", "HRTCEngineImpl.init\uff1acalled");
        if (instance == null) {
            Logger.e(TAG, "engine instance is null");
            readLock.unlock();
            return 1;
        }
        int res;
        try {
            // The path lookup comes before jniInit, so the native engine already holds the ffmpeg
            // path when its init runs.
            getFfmpegPath(config);
            // GRSUtil receives the same context. The config must carry a non-null context, or
            // getFfmpegPath has already thrown at getClassLoader.
            GRSUtil.getInstance().setContext(config.getContext());
            res = jniInit(mNativePtr, config, engineEventHandler);
        } finally {
            readLock.unlock();
        }
        return res;
    }

    @Override
    public int isMixWithMicrophone(boolean isMix) {
        Logger.i(TAG, "isMixWithMicrophone: called");
        if (instance == null) {
            Logger.w(TAG, "Engine instance is null.");
            return 1;
        }
        int res = jniIsMixWithMicrophone(mNativePtr, isMix);
        if (res != 0) {
            StringHelper.logErrorInt("jniIsMixWithMicrophone fail:", res, "HRTCEngine");
            return res;
        }
        return 0;
    }

    @Override
    public int isPlayMixMyself(boolean isPlay) {
        Logger.i(TAG, "isPlayMixMyself: called");
        if (instance == null) {
            Logger.w(TAG, "Engine instance is null.");
            return 1;
        }
        int res = jniIsPlayMixMyself(mNativePtr, isPlay);
        if (res != 0) {
            StringHelper.logErrorInt("jniIsPlayMixMyself fail:", res, "HRTCEngine");
            return res;
        }
        return 0;
    }

    @Override
    public int isSpeakerphoneEnabled() {
        Logger.i(TAG, "isSpeakerphoneEnabled: called");
        if (instance == null) {
            Logger.e(TAG, "engine instance is null");
            return 1;
        }
        return jniIsSpeakerphoneEnabled(mNativePtr);
    }

    @Override
    public int joinRoom(HRTCJoinParam hrtcJoinParam) {
        Logger.i(TAG, "joinRoom: called");
        if (instance == null) {
            Logger.w(TAG, "Engine instance is null.");
            return 1;
        }
        // Only the native join runs under the read lock, so doDestroy waits for it to return
        // before freeing the engine.
        readLock.lock();
        int res = jniJoinRoom(mNativePtr, hrtcJoinParam);
        readLock.unlock();
        return res;
    }

    @Override
    public int leaveRoom() {
        Logger.i(TAG, "leaveRoom: called");
        // Returns 0, not 1, when the engine is already gone, and leaveRoomInSilence does the same.
        if (instance == null) {
            Logger.w(TAG, "Engine instance is null.");
            return 0;
        }
        // Turns off the AuxExternalVideoManager setting that setAuxExternalVideoCapture turns on.
        // This happens before the native leave and whatever that call returns.
        AuxExternalVideoManager.setAuxExternalEnable(false);
        readLock.lock();
        int result = jniLeaveRoom(mNativePtr);
        readLock.unlock();
        return result;
    }

    @Override
    public int leaveRoomInSilence() {
        Logger.i(TAG, "leaveRoomInSilence: called");
        if (instance == null) {
            Logger.w(TAG, "Engine instance is null.");
            return 0;
        }
        // Same sequence as leaveRoom. Only the native leave call differs.
        AuxExternalVideoManager.setAuxExternalEnable(false);
        readLock.lock();
        int result = jniLeaveRoomInSilence(mNativePtr);
        readLock.unlock();
        return result;
    }

    @Override
    public int logUpload() {
        Logger.i(TAG, "logUpload: called");
        if (instance == null) {
            Logger.e(TAG, "engine instance is null");
            return 1;
        }
        return jniLogUpload(mNativePtr);
    }

    @Override
    public int muteAllRemoteAudio(boolean isMute) {
        Logger.i(TAG, "muteAllRemoteAudio: called");
        if (instance == null) {
            Logger.w(TAG, "Engine instance is null.");
            return 1;
        }
        return jniMuteAllRemoteAudio(mNativePtr, isMute);
    }

    @Override
    public int muteLocalAudio(boolean isMute) {
        StringHelper.logInfoBool("muteLocalAudio: called mute:", isMute, TAG);
        if (instance == null) {
            Logger.e(TAG, "engine instance is null");
            return 1;
        }
        // Logs once before and once after the native call, so the second line shows that the call
        // returned.
        int res = jniMuteLocalAudio(mNativePtr, isMute);
        StringHelper.logInfoBool("muteLocalAudio: called end mute:", isMute, TAG);
        return res;
    }

    @Override
    public int muteRemoteAudio(String userID, boolean isMute) {
        Logger.i(TAG, "muteRemoteAudio: called");
        if (instance == null) {
            Logger.w(TAG, "Engine instance is null.");
            return 1;
        }
        return jniMuteRemoteAudio(mNativePtr, userID, isMute);
    }

    @Override
    public int pauseAllAudioClips() {
        Logger.i(TAG, "pauseAllAudioClips: called");
        if (instance == null) {
            Logger.w(TAG, "Engine instance is null.");
            return 1;
        }
        int res = jniPauseAllEffects(mNativePtr);
        if (res != 0) {
            StringHelper.logErrorInt("jniPauseAllEffects fail:", res, "HRTCEngine");
            return res;
        }
        return 0;
    }

    @Override
    public int pauseAllLocalAudioClips() {
        Logger.i(TAG, "pauseAllLocalAudioClips: called");
        if (instance == null) {
            Logger.w(TAG, "Engine instance is null.");
            return 1;
        }
        int res = jniPauseAllLocalAudioClips(mNativePtr);
        if (res != 0) {
            StringHelper.logErrorInt("jniPauseAllLocalAudioClips fail:", res, "HRTCEngine");
            return res;
        }
        return 0;
    }

    @Override
    public int pauseAudioClip(int soundId) {
        Logger.i(TAG, "pauseAudioClip: called");
        if (instance == null) {
            Logger.w(TAG, "Engine instance is null.");
            return 1;
        }
        int res = jniPauseEffect(mNativePtr, soundId);
        if (res != 0) {
            StringHelper.logErrorInt("jniPauseEffect fail:", res, "HRTCEngine");
            return res;
        }
        return 0;
    }

    @Override
    public int pauseAudioFile() {
        Logger.i(TAG, "pauseAudioFile: called");
        if (instance == null) {
            Logger.w(TAG, "Engine instance is null.");
            return 1;
        }
        int res = jniPauseAudioMixing(mNativePtr);
        if (res != 0) {
            StringHelper.logErrorInt("jniPauseAudioMixing fail:", res, "HRTCEngine");
            return res;
        }
        return 0;
    }

    @Override
    public int pauseLocalAudioClip(int audioEffectId) {
        Logger.i(TAG, "pauseLocalAudioClip: called");
        if (instance == null) {
            Logger.w(TAG, "Engine instance is null.");
            return 1;
        }
        int res = jniPauseLocalAudioClip(mNativePtr, audioEffectId);
        if (res != 0) {
            StringHelper.logErrorInt("jniPauseLocalAudioClip fail:", res, "HRTCEngine");
            return res;
        }
        return 0;
    }

    @Override
    public int playAudioClip(int soundId, String channelId, int playTime, double volume, double pan, double pitch,
        int playType, int startPos) {
        Logger.i(TAG, "playAudioClip: called");
        if (instance == null) {
            Logger.w(TAG, "Engine instance is null.");
            return 1;
        }
        // channelId is passed as the native path of the effect. Null or empty is rejected before
        // any packing happens.
        if (channelId == null || channelId.equals("")) {
            return 90000005;
        }

        // The integer arguments travel in one array that native code reads by position: index 0
        // sound id, 1 play time, 2 play type, 3 start position. Reordering the array would mix
        // these values up.
        int[] info = new int[] {soundId, playTime, playType, startPos};
        int res = jniPlayEffect(mNativePtr, channelId, volume, pan, pitch, info);
        if (res != 0) {
            StringHelper.logErrorInt("jniPlayEffect fail:", res, "HRTCEngine");
            return res;
        }
        return 0;
    }

    @Override
    public int playLocalAudioClip(int audioEffectId, String url, int cycle, double audioEffectVol, double pan,
        double pitch, int pos) {
        Logger.i(TAG, "playLocalAudioClip: called");
        if (instance == null) {
            Logger.w(TAG, "Engine instance is null.");
            return 1;
        }
        if (url == null || url.equals("")) {
            return 90000005;
        }

        // Packed as index 0 effect id, 1 cycle, 2 position. Volume, pan and pitch travel as
        // separate doubles.
        int[] intInfo = new int[] {audioEffectId, cycle, pos};
        int res = jniPlayLocalAudioClip(mNativePtr, url, audioEffectVol, pan, pitch, intInfo);
        if (res != 0) {
            StringHelper.logErrorInt("jniPlayLocalAudioClip fail:", res, "HRTCEngine");
            return res;
        }
        return 0;
    }

    @Override
    public int preloadAudioClip(int audioEffectId, String channelId) {
        Logger.i(TAG, "preloadAudioClip: called");
        if (instance == null) {
            Logger.w(TAG, "Engine instance is null.");
            return 1;
        }
        if (channelId == null || channelId.equals("")) {
            return 90000005;
        }

        // Forwards the id and channelId as the native sound id and file path. An empty path is
        // rejected first.
        int res = jniPreloadEffect(mNativePtr, audioEffectId, channelId);
        if (res != 0) {
            StringHelper.logErrorInt("jniPreloadEffect fail:", res, "HRTCEngine");
            return res;
        }
        return 0;
    }

    @Override
    public int pullAllRemoteVideo(boolean pull) {
        Logger.i(TAG, "pullAllRemoteVideo: called");
        if (instance == null) {
            Logger.w(TAG, "Engine instance is null.");
            return 1;
        }
        return jniPullAllRemoteVideo(mNativePtr, pull);
    }

    @Override
    public int pullRemoteVideo(String userId, boolean pull) {
        Logger.i(TAG, "pullRemoteVideo: called");
        if (instance == null) {
            Logger.w(TAG, "Engine instance is null.");
            return 1;
        }
        return jniPullRemoteVideo(mNativePtr, userId, pull);
    }

    @Override
    public int pushAuxExternalVideoFrame(HRTCVideoFrame hrtcVideoFrame) {
        if (instance == null) {
            return 1;
        }
        // There is no logging on this path. The 2D format goes to the texture native with the
        // frame's EGL context, texture id and size, with 0 as the input format. Every other format
        // sends getVideoData as bytes, with no rotation, unlike pushExternalVideoFrame.
        if (hrtcVideoFrame.getFormat()
            == HRTCEnums.HRTCVideoFrameFormat.HRTC_VIDEO_IMAGE_FORMAT_2D) {
            return jniPushAuxExternalVideoFrameTexture(mNativePtr, hrtcVideoFrame.getFormat().getNumVal(),
                hrtcVideoFrame.getEGLContext(), hrtcVideoFrame.getTextureId(), 0, hrtcVideoFrame.getWidth(),
                hrtcVideoFrame.getWidth(), hrtcVideoFrame.getHeight());
        }
        return jniPushAuxExternalVideoFrame(mNativePtr, hrtcVideoFrame.getFormat().getNumVal(),
            hrtcVideoFrame.getVideoData(), hrtcVideoFrame.getWidth(), hrtcVideoFrame.getHeight());
    }

    @Override
    public int pushExternalAudioFrame(byte[] audioFrame) {
        if (instance == null) {
            return 1;
        }
        // The frame bytes are forwarded as given, with no log and no size check.
        return jniPushExternalAudioFrame(mNativePtr, audioFrame);
    }

    @Override
    public int pushExternalVideoFrame(HRTCVideoFrame videoFrame) {
        if (instance == null) {
            return 1;
        }
        // Branches the same way as pushAuxExternalVideoFrame. The byte path here also passes the
        // frame's rotation.
        if (videoFrame.getFormat() == HRTCEnums.HRTCVideoFrameFormat.HRTC_VIDEO_IMAGE_FORMAT_2D) {
            return jniPushExternalVideoFrameTexture(mNativePtr, videoFrame.getFormat().getNumVal(),
                videoFrame.getEGLContext(), videoFrame.getTextureId(), 0, videoFrame.getWidth(),
                videoFrame.getWidth(), videoFrame.getHeight());
        }
        return jniPushExternalVideoFrame(mNativePtr, videoFrame.getFormat().getNumVal(),
            videoFrame.getVideoData(), videoFrame.getWidth(), videoFrame.getHeight(),
            videoFrame.getRotation());
    }

    @Override
    public int pushLocalVideo(boolean push) {
        Logger.i(TAG, "pushLocalVideo: called");
        if (instance == null) {
            Logger.e(TAG, "engine instance is null");
            return 1;
        }
        return jniPushLocalVideo(mNativePtr, push);
    }

    @Override
    public int removeMultiRoomMediaRelay(HRTCMultiRoomMediaRelayConfiguration mediaRelayConfiguration) {
        Logger.i(TAG, "removeMultiRoomMediaRelay: called");
        if (instance == null) {
            Logger.w(TAG, "Engine instance is null.");
            return 1;
        }
        // Applies the same checks as addMultiRoomMediaRelay but logs neither rejection.
        if (mediaRelayConfiguration == null) {
            return 90000005;
        }
        if (mediaRelayConfiguration.getSrcRoomMediaInfo() == null
            || mediaRelayConfiguration.getDestRoomMediaInfo() == null) {
            return 90000005;
        }
        return jniRemoveMultiRoomMediaRelay(mNativePtr, mediaRelayConfiguration);
    }

    @Override
    public int renewAppid(String appId) {
        Logger.i(TAG, "renewAppid: called");
        if (instance == null) {
            Logger.w(TAG, "Engine instance is null.");
            return 1;
        }
        // The app id is forwarded without any null or empty check.
        return jniRenewAppid(mNativePtr, appId);
    }

    @Override
    public int renewAuthorization(String signature, long signTimestamp) {
        Logger.i(TAG, "renewAuthorization: called");
        if (instance == null) {
            Logger.w(TAG, "Engine instance is null.");
            return 1;
        }
        // The signature and its timestamp are forwarded unchecked to the native signature renewal.
        return jniRenewSignature(mNativePtr, signature, signTimestamp);
    }

    @Override
    public int resumeAllAudioClips() {
        Logger.i(TAG, "resumeAllAudioClips: called");
        if (instance == null) {
            Logger.w(TAG, "Engine instance is null.");
            return 1;
        }
        int res = jniResumeAllEffects(mNativePtr);
        if (res != 0) {
            StringHelper.logErrorInt("jniResumeAllEffects fail:", res, "HRTCEngine");
            return res;
        }
        return 0;
    }

    @Override
    public int resumeAllLocalAudioClips() {
        Logger.i(TAG, "resumeAllLocalAudioClips: called");
        if (instance == null) {
            Logger.w(TAG, "Engine instance is null.");
            return 1;
        }
        int res = jniResumeAllLocalAudioClips(mNativePtr);
        if (res != 0) {
            StringHelper.logErrorInt("jniResumeAllLocalAudioClips fail:", res, "HRTCEngine");
            return res;
        }
        return 0;
    }

    @Override
    public int resumeAudioClip(int soundId) {
        Logger.i(TAG, "resumeAudioClip: called");
        if (instance == null) {
            Logger.w(TAG, "Engine instance is null.");
            return 1;
        }
        int res = jniResumeEffect(mNativePtr, soundId);
        if (res != 0) {
            StringHelper.logErrorInt("jniResumeEffect fail:", res, "HRTCEngine");
            return res;
        }
        return 0;
    }

    @Override
    public int resumeAudioFile() {
        Logger.i(TAG, "resumeAudioFile: called");
        if (instance == null) {
            Logger.w(TAG, "Engine instance is null.");
            return 1;
        }
        int res = jniResumeAudioMixing(mNativePtr);
        if (res != 0) {
            StringHelper.logErrorInt("jniResumeAudioMixing fail:", res, "HRTCEngine");
            return res;
        }
        return 0;
    }

    @Override
    public int resumeLocalAudioClip(int audioEffectId) {
        Logger.i(TAG, "resumeLocalAudioClip: called");
        if (instance == null) {
            Logger.w(TAG, "Engine instance is null.");
            return 1;
        }
        int res = jniResumeLocalAudioClip(mNativePtr, audioEffectId);
        if (res != 0) {
            StringHelper.logErrorInt("jniResumeLocalAudioClip fail:", res, "HRTCEngine");
            return res;
        }
        return 0;
    }

    @Override
    public int sendAudioSeiMsg(String message, int repeatCount) {
        if (instance == null) {
            return 1;
        }
        // No log and no argument checks. Only the instance test guards the native call.
        return jniSendAudioSeiMsg(mNativePtr, message, repeatCount);
    }

    @Override
    public int sendCommandData(String receiverUserId, byte[] data, int length) {
        Logger.i(TAG, "sendCommandData: called");
        if (instance == null) {
            Logger.w(TAG, "Engine instance is null.");
            return 1;
        }
        // length travels separately from data and is not compared with data.length here.
        return jniSendCommandData(mNativePtr, receiverUserId, data, length);
    }

    @Override
    public int sendCommandData(String userId, byte[] data, int length, boolean isReliable) {
        StringHelper.logInfoBool("sendCommandData: called, reliable:", isReliable, TAG);
        if (instance == null) {
            Logger.w(TAG, "Engine instance is null.");
            return 1;
        }
        // The reliability flag selects the extended native call. The overload above has no such
        // flag.
        return jniSendCommandDataEx(mNativePtr, userId, data, length, isReliable);
    }

    @Override
    public int setAccessResourceType(int accessResourceType) {
        if (instance == null) {
            Logger.w(TAG, "Engine instance is null.");
            return 1;
        }
        // The resource type is a raw int with no range check on this side.
        return jniSetAccessResourceType(mNativePtr, accessResourceType);
    }

    @Override
    public int setAudioClipPosition(int soundId, int pos) {
        Logger.i(TAG, "setAudioClipPosition: called");
        if (instance == null) {
            Logger.w(TAG, "Engine instance is null.");
            return 1;
        }
        int res = jniSetEffectPosition(mNativePtr, soundId, pos);
        if (res != 0) {
            StringHelper.logErrorInt("jniSetEffectPosition fail:", res, "HRTCEngine");
            return res;
        }
        return 0;
    }

    @Override
    public int setAudioClipsVolume(double vol) {
        Logger.i(TAG, "setAudioClipsVolume: called");
        if (instance == null) {
            Logger.w(TAG, "Engine instance is null.");
            return 1;
        }
        int res = jniSetEffectsVolume(mNativePtr, vol);
        if (res != 0) {
            StringHelper.logErrorInt("jniSetEffectsVolume fail:", res, "HRTCEngine");
            return res;
        }
        return 0;
    }

    @Override
    public int setAudioConfig(HRTCEnums.HRTCAudioQualityLevel hrtcAudioQualityLevel,
        HRTCEnums.HRTCAudioSceneType hrtcAudioSceneType) {
        Logger.i(TAG, "setAudioConfig: called");
        if (instance == null) {
            Logger.w(TAG, "Engine instance is null.");
            return 1;
        }
        Logger.i("HRTCEngine", "setAudioConfig level:" + hrtcAudioQualityLevel + " , scene:" + hrtcAudioSceneType);
        // Both enums are sent as ordinals. A null level or scene still passes the log line but
        // throws NullPointerException at ordinal().
        int res = jniSetAudioConfig(mNativePtr, hrtcAudioQualityLevel.ordinal(), hrtcAudioSceneType.ordinal());
        if (res != 0) {
            StringHelper.logErrorInt("jniSetAudioConfig fail:", res, "HRTCEngine");
            return res;
        }
        return 0;
    }

    @Override
    public int setAudioFilePosition(int pos) {
        Logger.i(TAG, "setAudioFilePosition: called");
        if (instance == null) {
            Logger.w(TAG, "Engine instance is null.");
            return 1;
        }
        int res = jniSetAudioMixingPosition(mNativePtr, pos);
        if (res != 0) {
            StringHelper.logErrorInt("jniSetAudioMixingPosition fail:", res, "HRTCEngine");
            return res;
        }
        return 0;
    }

    @Override
    public int setAudioFrameRecordParameters(int sampleRate, int channel, HRTCEnums.HRTCAudioOperateMode hrtcAudioOperateMode,
        int samplesPerChannel) {
        Logger.i(TAG, "setAudioFrameRecordParameters: called");
        if (instance == null) {
            Logger.w(TAG, "Engine instance is null.");
            return 1;
        }
        // The operate mode is sent as its ordinal, in the third position, between channel count
        // and samples per channel.
        int res = jniSetAudioRecordingParams(mNativePtr, sampleRate, channel, hrtcAudioOperateMode.ordinal(),
            samplesPerChannel);
        if (res != 0) {
            StringHelper.logErrorInt("jniSetAudioRecordingParams fail:", res, "HRTCEngine");
            return res;
        }
        return 0;
    }

    @Override
    public int setAudioRouteDevice(HRTCEnums.HRTCAudioRoute route) {
        Logger.i(TAG, "setAudioRouteDevice: called " + route);
        if (instance == null) {
            Logger.e(TAG, "engine instance is null");
            return 1;
        }
        // Sends the route's ordinal, the same encoding that getAudioRouteDevice decodes.
        return jniSetAudioRouteDevice(mNativePtr, route.ordinal());
    }

    @Override
    public int setAuxExternalVideoCapture(boolean enable, HRTCEnums.HRTCVideoFrameFormat format) {
        Logger.i(TAG, "setAuxExternalVideoCapture: called");
        if (instance == null) {
            Logger.i(TAG, "setAuxExternalVideoCapture: called... instance is null");
            return 1;
        }
        // The manager setting is changed before the native call and is not undone whatever that
        // call returns.
        AuxExternalVideoManager.setAuxExternalEnable(enable);
        return jniSetAuxExternalVideoCapture(mNativePtr, enable, format.getNumVal());
    }

    @Override
    public int setAuxiliaryExternalVideoFrameOutputEnable(boolean enableLocalVideo, boolean enableRemoteVideo) {
        Logger.i(TAG, "setAuxiliaryExternalVideoFrameOutputEnable: called");
        if (instance == null) {
            Logger.e(TAG, "engine instance is null");
            return 1;
        }
        return jniSetAuxiliaryExternalVideoFrameOutputEnable(mNativePtr, enableLocalVideo, enableRemoteVideo);
    }

    @Override
    public int setAuxiliaryVideoEncodeSmooth(boolean isEnable) {
        Logger.i(TAG, "setAuxiliaryVideoEncodeSmooth: called");
        if (instance == null) {
            Logger.w(TAG, "Engine instance is null.");
            return 1;
        }
        return jnisetAuxiliaryVideoEncodeSmooth(mNativePtr, isEnable);
    }

    @Override
    public int setAuxiliaryVideoEncoderConfig(HRTCVideoAuxiliarEncParam videoAuxiliarEncParam) {
        Logger.i(TAG, "setAuxiliaryVideoEncoderConfig: called");
        if (instance == null) {
            Logger.w(TAG, "Engine instance is null.");
            return 1;
        }
        // The four fields are unpacked in native order: frame rate, width, height, bitrate. A null
        // parameter object throws NullPointerException.
        return jniSetSubStreamEncParam(mNativePtr, videoAuxiliarEncParam.getFrameRate(),
            videoAuxiliarEncParam.getWidth(), videoAuxiliarEncParam.getHeight(), videoAuxiliarEncParam.getBitrate());
    }

    @Override
    public int setBackgroundBlur(boolean isEnable, int backgroundBlur) {
        Logger.i(TAG, "setBackgroundBlur: called");
        if (instance == null) {
            Logger.w(TAG, "Engine instance is null.");
            return 1;
        }
        return jniSetBackgroundBlur(mNativePtr, isEnable, backgroundBlur);
    }

    @Override
    public int setBackgroundReplace(boolean isEnable, HRTCVideoFrame videoFrame) {
        Logger.i(TAG, "setBackgroundReplace: called");
        if (instance == null) {
            Logger.w(TAG, "Engine instance is null.");
            return 1;
        }
        return jniSetBackgroundReplace(mNativePtr, isEnable, videoFrame);
    }

    @Override
    public int setBackgroundReplace(boolean isEnable, String backgroundReplace) {
        Logger.i(TAG, "setBackgroundReplace: called");
        if (instance == null) {
            Logger.w(TAG, "Engine instance is null.");
            return 1;
        }
        return jniSetBackgroundReplaceByPath(mNativePtr, isEnable, backgroundReplace);
    }

    @Override
    public int setBeautyRetouchOption(boolean isEnable, HRTBeautyOptions beautyOption) {
        Logger.i(TAG, "setBeautyRetouchOption: called");
        if (instance == null) {
            Logger.w(TAG, "Engine instance is null.");
            return 1;
        }
        if (beautyOption == null) {
            return 90000005;
        }
        // Only buffing level and complexion alpha are copied into a new HRTCBeautyOptions. Its
        // other fields keep whatever that class sets them to.
        HRTCBeautyOptions beautyOptions = new HRTCBeautyOptions();
        beautyOptions.buffingLevel = beautyOption.buffingLevel;
        beautyOptions.complexionAlpha = beautyOption.complexionAlpha;
        return jniSetBeautyRetouchOption(mNativePtr, isEnable, beautyOptions);
    }

    @Override
    public int setBeautyRetouchOption(boolean isEnable, HRTCBeautyOptions beautyOption) {
        Logger.i(TAG, "setBeautyRetouchOption: called");
        if (instance == null) {
            Logger.w(TAG, "Engine instance is null.");
            return 1;
        }
        // This overload forwards the caller's object directly, with no null check.
        return jniSetBeautyRetouchOption(mNativePtr, isEnable, beautyOption);
    }

    @Override
    public int setCameraConfig(HRTCCameraConfig cameraConfig) {
        Logger.i(TAG, "setCameraConfig: called");
        if (instance == null) {
            Logger.w(TAG, "Engine instance is null.");
            return 1;
        }
        // Both a null config and a null direction are rejected. The direction is sent as its
        // ordinal.
        if (cameraConfig == null || cameraConfig.getCameraDirection() == null) {
            return 90000005;
        }

        return jniSetCameraConfig(mNativePtr, cameraConfig.getCameraDirection().ordinal());
    }

    @Override
    public int setCameraDevice(HRTCCameraDevice cameraDevice) {
        Logger.i(TAG, "setCameraDevice: called");
        if (instance == null) {
            Logger.w(TAG, "Engine instance is null.");
            return 1;
        }
        // The int camera id is sent as its decimal string, so 1 becomes "1". A null device throws
        // NullPointerException.
        return jniSetCameraDevice(mNativePtr, Integer.toString(cameraDevice.getCameraId()));
    }

    @Override
    public int setDefaultSpeakerModel(HRTCEnums.HRTCSpeakerModel model) {
        Logger.i(TAG, "setDefaultSpeakerModel: called");
        if (instance == null) {
            Logger.e(TAG, "engine instance is null");
            return 1;
        }
        return jniSetDefaultSpeakerModel(mNativePtr, model.ordinal());
    }

    @Override
    public int setEncryption(HRTCEncryptionConfig encryptionParam) {
        Logger.i(TAG, "setEncryption: called");
        if (instance == null) {
            Logger.w(TAG, "Engine instance is null.");
            return 1;
        }
        if (encryptionParam == null) {
            Logger.e(TAG, "setEncryption: encryptionParam is null.");
            return 90000005;
        }
        // Only the SDK authentication mode requires a non-empty secret. Other modes pass
        // getCryptionSec as it is, null included.
        if (encryptionParam.getCryptionMode()
            == HRTCEnums.HRTCCryptionMode.HRTC_CRYPTO_AUTHENTICATION_SDK) {
            if (TextUtils.isEmpty(encryptionParam.getCryptionSec())) {
                Logger.e(TAG, "setEncryption: encryptionParam.getCryptionSec() is null");
                return 90000005;
            }
        }
        readLock.lock();
        // Mode, suite and secret format are all sent as ordinals, so the constant order of each
        // enum is what native code decodes.
        int res = jniSetEncryption(mNativePtr, encryptionParam.getCryptionMode().ordinal(),
            encryptionParam.getSuiteType().ordinal(), encryptionParam.getCryptionSec(),
            encryptionParam.getSecFormat().ordinal());
        readLock.unlock();
        return res;
    }

    @Override
    public int setExternalAudioCapture(boolean enable, int sampleRate, int channelCount) {
        Logger.i(TAG, "setExternalAudioCapture: called");
        if (instance == null) {
            return 1;
        }
        // Sample rate and channel count are forwarded unchecked. Nothing is logged when the engine
        // is gone.
        return jniSetExternalAudioCapture(mNativePtr, enable, sampleRate, channelCount);
    }

    @Override
    public int setExternalAudioFrameOutputEnable(boolean enableLocalAudio, boolean enablePlayAudio) {
        // The log line includes the handle value, which is 0 after doDestroy.
        Logger.i(TAG, "setExternalAudioFrameOutputEnable: called localEnable:" + enableLocalAudio
            + " remoteEnable" + enablePlayAudio + " mNativePtr" + mNativePtr);
        if (instance == null) {
            Logger.e(TAG, "engine instance is null");
            return 1;
        }
        return jniSetExternalAudioFrameOutputEnable(mNativePtr, enableLocalAudio, enablePlayAudio);
    }

    @Override
    public int setExternalPlayoutStatus(boolean isEnable) {
        StringHelper.logInfoBool("setExternalPlayoutStatus: called ", isEnable, TAG);
        if (instance == null) {
            Logger.e(TAG, "engine instance is null");
            return 1;
        }
        return jniSetExternalPlayoutStatus(mNativePtr, isEnable);
    }

    @Override
    public void setExternalScreenRotationAndSize(int rotation, int width, int height) {
        Logger.i(TAG, "cameraDeviceTest: called");
        if (instance == null) {
            Logger.w(TAG, "Engine instance is null.");
            return;
        }
        // Returns nothing, so a destroyed engine is reported only by the warning log.
        jniSetExternalScreenRotationAndSize(mNativePtr, rotation, width, height);
    }

    @Override
    public int setExternalVideoCapture(boolean enable, HRTCEnums.HRTCVideoFrameFormat format) {
        Logger.i(TAG, "setExternalVideoCapture: called");
        if (instance == null) {
            return 1;
        }
        // Sends the format's getNumVal, not its ordinal, as pushExternalVideoFrame also does.
        return jniSetExternalVideoCapture(mNativePtr, enable, format.getNumVal());
    }

    @Override
    public int setExternalVideoFrameOutputEnable(boolean enableLocalVideo, boolean enableRemoteVideo) {
        Logger.i(TAG, "setExternalVideoFrameOutputEnable: called localEnable:" + enableLocalVideo
            + " remoteEnable:" + enableRemoteVideo);
        if (instance == null) {
            Logger.e(TAG, "engine instance is null");
            return 1;
        }
        // Delegates with a default HRTCImageBufferFormat. The delegate repeats the instance check.
        return setExternalVideoFrameOutputEnable(
            enableLocalVideo, enableRemoteVideo, new HRTCImageBufferFormat());
    }

    @Override
    public int setExternalVideoFrameOutputEnable(
        boolean enableLocalVideo, boolean enableRemoteVideo, HRTCImageBufferFormat format) {
        Logger.i(TAG, "setExternalVideoFrameOutputEnable: called");
        if (instance == null) {
            Logger.e(TAG, "engine instance is null");
            return 1;
        }
        // The format is sent by getNumVal, but the buffer type is sent by ordinal.
        return jniSetExternalVideoFrameOutputEnable(mNativePtr, enableLocalVideo, enableRemoteVideo,
            format.getFormat().getNumVal(), format.getBufferType().ordinal());
    }

    @Override
    public void setLayoutDirect(HRTCEnums.HRTCOrientationMode mode) {
        // Logs only when the mode differs from the last one seen, so two calls with the same mode
        // log once but reach native code twice. The field is updated even when the engine is gone.
        if (lastLayoutDirect == null || lastLayoutDirect != mode) {
            Logger.i(TAG, "setLayoutDirect: called");
            lastLayoutDirect = mode;
        }
        if (instance == null) {
            Logger.w(TAG, "Engine instance is null.");
            return;
        }
        jniSetLayoutDirect(mNativePtr, mode.ordinal());
    }

    @Override
    public int setLocalAudioClipPosition(int audioEffectId, int pos) {
        Logger.i(TAG, "setLocalAudioClipPosition: called");
        if (instance == null) {
            Logger.w(TAG, "Engine instance is null.");
            return 1;
        }
        int res = jniSetLocalAudioClipPosition(mNativePtr, audioEffectId, pos);
        if (res != 0) {
            StringHelper.logErrorInt("jniSetLocalAudioClipPosition fail:", res, "HRTCEngine");
            return res;
        }
        return 0;
    }

    @Override
    public int setLocalAudioClipsVolume(double audioEffectVol) {
        Logger.i(TAG, "setLocalAudioClipsVolume: called");
        if (instance == null) {
            Logger.w(TAG, "Engine instance is null.");
            return 1;
        }
        int res = jniSetLocalAudioClipsVolume(mNativePtr, audioEffectVol);
        if (res != 0) {
            StringHelper.logErrorInt("jniSetLocalAudioClipsVolume fail:", res, "HRTCEngine");
            return res;
        }
        return 0;
    }

    @Override
    public int setNetworkBandwidth(HRTCNetworkBandwidth hrtcNetworkBandwidth) {
        Logger.i(TAG, "setNetworkBandwidth: called");
        // No instance check. The bandwidth object is forwarded as given.
        return jniSetNetworkBandwidth(mNativePtr, hrtcNetworkBandwidth);
    }

    @Override
    public int setNonStandardVideoEncoder(List<HRTCVideoEncParam> encoderParams) {
        Logger.i(TAG, "setNonStandardVideoEncoder: called encoderParams");
        if (instance == null) {
            Logger.e(TAG, "engine instance is null");
            return 1;
        }
        // Copied into an exactly sized array with the size passed as count, as in
        // enableCroppedView.
        HRTCVideoEncParam[] hrtcVideoEncParams = new HRTCVideoEncParam[encoderParams.size()];
        encoderParams.toArray(hrtcVideoEncParams);
        return jniSetNonStandardVideoEncoder(mNativePtr, hrtcVideoEncParams, encoderParams.size());
    }

    @Override
    public int setParameters(String parameters) {
        Logger.i(TAG, "setParameters: called");
        if (instance == null) {
            Logger.w(TAG, "Engine instance is null.");
            return 1;
        }
        // The parameter string is forwarded unchecked.
        return jniSetParameters(mNativePtr, parameters);
    }

    @Override
    public int setPriorRemoteVideoStreamType(HRTCEnums.HRTCVideoStreamType type) {
        Logger.i(TAG, "setPriorRemoteVideoStreamType: called");
        if (instance == null) {
            Logger.w(TAG, "Engine instance is null.");
            return 1;
        }
        return jniSetPriorRemoteVideoStreamType(mNativePtr, type.ordinal());
    }

    @Override
    public int setRemoteAuxiliaryStreamViewRotation(String userId, HRTCEnums.HRTCRotationType rotationType) {
        Logger.i(TAG, "setRemoteAuxiliaryStreamViewRotation: called");
        if (instance == null) {
            Logger.w(TAG, "Engine instance is null.");
            return 1;
        }
        // A null rotation, a null user id or an empty user id is rejected before the ordinal is
        // taken.
        if (rotationType == null || userId == null || userId.equals("")) {
            return 90000005;
        }

        return jniSetRemoteAuxiliaryStreamViewRotation(mNativePtr, userId, rotationType.ordinal());
    }

    @Override
    public int setRemoteVideoAdjustResolution(boolean hrtc_enHrtcVideoAdjustResolution) {
        Logger.i(TAG, "setRemoteVideoAdjustResolution: called");
        if (instance == null) {
            Logger.w(TAG, "Engine instance is null.");
            return 1;
        }
        return jniSetRemoteVideoAdjustResolution(mNativePtr, hrtc_enHrtcVideoAdjustResolution);
    }

    @Override
    public int setRemoteVideoStreamType(String userId, HRTCEnums.HRTCVideoStreamType streamType) {
        Logger.i(TAG, "setRemoteVideoStreamType: called");
        if (instance == null) {
            Logger.w(TAG, "Engine instance is null.");
            return 1;
        }
        // Only a null id is rejected, so an empty id reaches native code. The native call holds
        // the read lock.
        if (userId == null) {
            return 90000005;
        }
        readLock.lock();
        int res = jniSetRemoteVideoStreamType(mNativePtr, userId, streamType.ordinal());
        readLock.unlock();
        return res;
    }

    @Override
    public int setRemoteViewRotation(String userId, int rotationMode) {
        Logger.i(TAG, "setRemoteViewRotation: called");
        if (instance == null) {
            Logger.w(TAG, "Engine instance is null.");
            return 1;
        }
        // The rotation mode is a raw int and the user id is unchecked.
        return jniSetRemoteViewRotation(mNativePtr, userId, rotationMode);
    }

    @Override
    public int setScaledRenderParam(HRTCScaledRenderParam scaledRenderParam) {
        if (instance == null) {
            return 1;
        }
        // Scale, x and y are unpacked from the parameter object. A null object throws
        // NullPointerException, and nothing is logged.
        return jniSetScaledRenderParam(mNativePtr, scaledRenderParam.getScale(),
            scaledRenderParam.getX(), scaledRenderParam.getY());
    }

    @Override
    public int setShareComputerScreen(boolean isShare) {
        StringHelper.logInfoBool("setShareComputerScreen: called -- ", isShare, TAG);
        if (instance == null) {
            Logger.w(TAG, "Engine instance is null.");
            return 1;
        }
        return jniSetShareComputerScreen(mNativePtr, isShare);
    }

    @Override
    public int setShareComputerSound(boolean isShare) {
        StringHelper.logInfoBool("setShareComputerSound: called -- ", isShare, TAG);
        if (instance == null) {
            Logger.w(TAG, "Engine instance is null.");
            return 1;
        }
        return jniSetShareComputerSound(mNativePtr, isShare);
    }

    @Override
    public int setSpeakerModel(HRTCEnums.HRTCSpeakerModel model) {
        Logger.i(TAG, "setSpeakerModel: called " + model);
        if (instance == null) {
            Logger.e(TAG, "engine instance is null");
            return 1;
        }
        return jniSetSpeakerModel(mNativePtr, model.ordinal());
    }

    @Override
    public int setVideoCaptureConfig(HRTCVideoCapParam hrtcVideoCapParam) {
        Logger.i(TAG, "setVideoCaptureConfig: called");
        if (instance == null) {
            Logger.w(TAG, "Engine instance is null.");
            return 1;
        }
        // Only the capture data type from the parameter object is sent, as its ordinal.
        return jniSetVideoCaptureConfig(mNativePtr, hrtcVideoCapParam.getCaptureDataType().ordinal());
    }

    @Override
    public int setVideoEncodeResolutionMode(HRTCEnums.HRTCVideoEncodeResolutionMode mode) {
        Logger.i(TAG, "setVideoEncodeResolutionMode: called");
        if (instance == null) {
            Logger.w(TAG, "Engine instance is null.");
            return 1;
        }
        return jniSetVideoEncodeResolutionMode(mNativePtr, mode.ordinal());
    }

    @Override
    public int setVideoEncoderConfig(int hrtc_enStreamIndex, List<HRTCVideoEncParam> encoderParams) {
        Logger.i(TAG, "setVideoEncoderConfig: called encoderParams");
        if (instance == null) {
            Logger.e(TAG, "engine instance is null");
            return 1;
        }
        // The stream index is passed through unchanged. The list becomes an exactly sized array
        // with a matching count.
        HRTCVideoEncParam[] hrtcVideoEncParams = new HRTCVideoEncParam[encoderParams.size()];
        encoderParams.toArray(hrtcVideoEncParams);
        return jniSetVideoEncoder(mNativePtr, hrtc_enStreamIndex, hrtcVideoEncParams, encoderParams.size());
    }

    @Override
    public int setVideoEncoderConfig(HRTCVideoEncParam encParam) {
        Logger.i(TAG, "setVideoEncoderConfig: called encParam");
        if (instance == null) {
            Logger.e(TAG, "engine instance is null");
            return 1;
        }
        // This single-parameter overload goes to the dual-stream native instead of
        // jniSetVideoEncoder.
        return jniSetVideoEncoderForDualStream(mNativePtr, encParam);
    }

    @Override
    public int setVideoEncoderMirror(HRTCEnums.HRTCVideoMirrorType mirrorType) {
        Logger.i(TAG, "setVideoEncoderMirror: called");
        if (instance == null) {
            Logger.w(TAG, "Engine instance is null.");
            return 1;
        }
        return jniSetVideoEncoderMirror(mNativePtr, mirrorType.ordinal());
    }

    @Override
    public int setVideoPaddingImage(String videoPaddingImage, int index) {
        Logger.i(TAG, "setVideoPaddingImage: called");
        if (instance == null) {
            Logger.e(TAG, "engine instance is null");
            return 1;
        }
        return jniSetVideoPaddingImage(mNativePtr, videoPaddingImage, index);
    }

    @Override
    public int setVolumeOfAudioClip(int soundId, double vol) {
        Logger.i(TAG, "setVolumeOfAudioClip: called");
        if (instance == null) {
            Logger.w(TAG, "Engine instance is null.");
            return 1;
        }
        int res = jniSetVolumeOfEffect(mNativePtr, soundId, vol);
        if (res != 0) {
            StringHelper.logErrorInt("jniSetVolumeOfEffect fail:", res, "HRTCEngine");
            return res;
        }
        return 0;
    }

    @Override
    public int setVolumeOfLocalAudioClip(int soundId, double volume) {
        Logger.i(TAG, "setVolumeOfLocalAudioClip: called");
        if (instance == null) {
            Logger.w(TAG, "Engine instance is null.");
            return 1;
        }
        int res = jniSetVolumeOfLocalAudioClip(mNativePtr, soundId, volume);
        if (res != 0) {
            StringHelper.logErrorInt("jniSetVolumeOfLocalAudioClip fail:", res, "HRTCEngine");
            return res;
        }
        return 0;
    }

    @Override
    public int setupIndependentPreview(SurfaceView view) {
        Logger.i(TAG, "setupIndependentPreview: called");
        if (instance == null) {
            Logger.e(TAG, "engine instance is null");
            return 1;
        }
        return jniSetupIndependentPreview(mNativePtr, view);
    }

    @Override
    public int setupLocalView(SurfaceView view) {
        Logger.i(TAG, "setupLocalView: called");
        if (instance == null) {
            Logger.e(TAG, "engine instance is null");
            return 1;
        }
        // Delegates with HRTC_VIDEO_DISPLAY_MODE_HIDDEN as the display mode. The delegate checks
        // the instance again.
        return setupLocalView(view, HRTCEnums.HRTCVideoDisplayMode.HRTC_VIDEO_DISPLAY_MODE_HIDDEN);
    }

    @Override
    public int setupLocalView(SurfaceView view, HRTCEnums.HRTCVideoDisplayMode viewMode) {
        Logger.i(TAG, "setupLocalView: called with viewMode");
        if (instance == null) {
            Logger.e(TAG, "engine instance is null");
            return 1;
        }
        // The display mode is sent as its ordinal. A null mode throws NullPointerException.
        return jniSetupLocalVideo(mNativePtr, view, viewMode.ordinal());
    }

    @Override
    public int setupRemoteView(String userId, SurfaceView view) {
        Logger.i(TAG, "setupRemoteView: called");
        if (instance == null) {
            Logger.e(TAG, "engine instance is null");
            return 1;
        }
        return jniSetupRemoteView(mNativePtr, userId, view);
    }

    @Override
    public int startAllRemoteView(int videoid, List<HRTCVideoRemoteView> hrtcVideoRemoteView) {
        Logger.i(TAG, "startAllRemoteView: called");
        if (instance == null) {
            Logger.w(TAG, "Engine instance is null.");
            return 1;
        }
        if (hrtcVideoRemoteView == null) {
            return 90000005;
        }
        // videoid must equal the number of entries, for example 3 with a list of three views. It
        // is then passed on as the native viewCount.
        if (videoid != hrtcVideoRemoteView.size()) {
            return 90000005;
        }

        // Each remote stream needs its own view.
        HashSet<Object> viewSet = new HashSet<>();
        for (HRTCVideoRemoteView video : hrtcVideoRemoteView) {
            // HashSet.add returns false for a view already seen, so views A, B, A fail on the
            // third entry. Two null views also count as a repeat.
            if (!viewSet.add(video.getView())) {
                Logger.i(TAG, "startAllRemoteView: view repeat");
                return 90000005;
            }
        }

        readLock.lock();
        int res = jniStartAllRemoteView(mNativePtr, videoid, hrtcVideoRemoteView);
        readLock.unlock();
        return res;
    }

    @Override
    public int startAudioFile(String filePath, int loopback, int replace, int cycle) {
        Logger.i(TAG, "startAudioFile: called");
        if (instance == null) {
            Logger.w(TAG, "Engine instance is null.");
            return 1;
        }
        if (filePath == null || filePath.equals("")) {
            return 90000005;
        }

        // cycle and replace swap places here to match the native order, and the start position is
        // fixed at 0.
        int res = jniStartAudioMixing(mNativePtr, filePath, loopback, cycle, replace, 0);
        if (res != 0) {
            StringHelper.logErrorInt("jniStartAudioMixing fail:", res, "HRTCEngine");
            return res;
        }
        return 0;
    }

    @Override
    public int startAudioFile(String filePath, int loopback, int replace, int cycle, int start) {
        Logger.i(TAG, "startAudioFile: called");
        if (instance == null) {
            Logger.w(TAG, "Engine instance is null.");
            return 1;
        }
        if (filePath == null || filePath.equals("")) {
            return 90000005;
        }

        // Same as the overload above, except that the caller's start position replaces the fixed
        // 0.
        int res = jniStartAudioMixing(mNativePtr, filePath, loopback, cycle, replace, start);
        if (res != 0) {
            StringHelper.logErrorInt("jniStartAudioMixing fail:", res, "HRTCEngine");
            return res;
        }
        return 0;
    }

    @Override
    public int startLocalPreview() {
        Logger.i(TAG, "startLocalPreview: called");
        if (instance == null) {
            Logger.e(TAG, "engine instance is null");
            return 1;
        }
        return jniStartLocalPreview(mNativePtr);
    }

    @Override
    public int startNetworkTest(HRTCNetworkTestConfig networkTestConfig) {
        Logger.i(TAG, "startNetworkTest: called");
        if (instance == null) {
            Logger.w(TAG, "Engine instance is null.");
            return 1;
        }
        return jniStartNetworkTest(mNativePtr, networkTestConfig);
    }

    @Override
    public int startPublishStream(String taskId, List<String> rtmpUrlList, HRTCTranscodeConfig transCodeConfig) {
        Logger.i(TAG, "startPublishStream: called");
        if (instance == null) {
            Logger.w(TAG, "Engine instance is null.");
            return 1;
        }
        // The checks run in order. The first failure is logged and returns 90000005, and native
        // code is reached only when all of them pass.
        if (TextUtils.isEmpty(taskId)) {
            Logger.e("HRTCEngine", "startPublishStream taskId is null");
            return 90000005;
        }

        // Accepts one to five URLs. An empty list is rejected, and so is a list of six.
        if (rtmpUrlList == null || rtmpUrlList.size() == 0 || rtmpUrlList.size() > 5) {
            Logger.e("HRTCEngine", "rtmpUrlList null or rtmpUrlList size is 0");
            return 90000005;
        }

        for (String url : rtmpUrlList) {
            // Each URL must be non-empty and at most 1024 characters long, so a length of 1024
            // passes and 1025 fails.
            if (TextUtils.isEmpty(url) || url.length() > 1024) {
                Logger.e("HRTCEngine", "rtmpUrlList url error ");
                return 90000005;
            }
        }

        if (transCodeConfig == null) {
            Logger.e("HRTCEngine", "transcodeConfig is null");
            return 90000005;
        }

        HRTCRtmpConfig config = transCodeConfig.getConfig();
        if (config == null) {
            Logger.e("HRTCEngine", "config is null");
            return 90000005;
        }

        // Width and height share the inclusive range 64 to 4096, so 64 by 4096 passes while 63 or
        // 4097 in either dimension fails.
        if (config.getWidth() < 64 || config.getWidth() > 4096) {
            Logger.e("HRTCEngine", "config params width is error");
            return 90000005;
        }
        if (config.getHeight() < 64 || config.getHeight() > 4096) {
            Logger.e("HRTCEngine", "config params height is error");
            return 90000005;
        }
        // The video bitrate bounds are inclusive: 32 and 2760 pass, and 31 fails.
        if (config.getVideoBitrate() < 32 || config.getVideoBitrate() > 2760) {
            Logger.e("HRTCEngine", "config params videoBitrate is error");
            return 90000005;
        }

        // The frame rate must lie between 10 and 30 inclusive, so 30 passes and 60 fails.
        if (config.getVideoFramerate() < 10 || config.getVideoFramerate() > 30) {
            Logger.e("HRTCEngine", "config params videoFrameRate is error");
            return 90000005;
        }

        // The GOP must lie between 1 and 300 inclusive. A value of 0 is rejected.
        if (config.getVideoGop() < 1 || config.getVideoGop() > 300) {
            Logger.e("HRTCEngine", "config params videoGop is error");
            return 90000005;
        }

        // The audio sample rate must lie between 16000 and 96000 inclusive, so 48000 passes and
        // 8000 fails.
        if (config.getAudioSampleRate() < 16000 || config.getAudioSampleRate() > 96000) {
            Logger.e("HRTCEngine", "config params AudioSampleRate is error");
            return 90000005;
        }

        // The audio bitrate must lie between 1 and 128 inclusive.
        if (config.getAudioBitrate() < 1 || config.getAudioBitrate() > 128) {
            Logger.e("HRTCEngine", "config params AudioBitrate is error");
            return 90000005;
        }

        // The audio channel count must lie between 1 and 5 inclusive.
        if (config.getAudioChannels() < 1 || config.getAudioChannels() > 5) {
            Logger.e("HRTCEngine", "config params AudioChannels is error");
            return 90000005;
        }

        // The template must be 0, 1 or 2. Any other value is rejected.
        if (config.getTmplate() < 0 || config.getTmplate() > 2) {
            Logger.e("HRTCEngine", "config params Tmplate is error");
            return 90000005;
        }

        List<HRTCUserStreamType> userStreamTypeList = transCodeConfig.getUserStreamTypeList();
        // At least one user stream entry is required. The entries themselves are not inspected
        // here, unlike in updateTransCoding.
        if (userStreamTypeList == null || userStreamTypeList.size() == 0) {
            Logger.e("HRTCEngine", "userStreamTypeList is null");
            return 90000005;
        }

        // Only the native call is read-locked. The checks above run without the lock.
        readLock.lock();
        int res = jniStartPublishStream(mNativePtr, taskId, rtmpUrlList, transCodeConfig);
        readLock.unlock();
        if (res != 0) {
            StringHelper.logErrorInt("jniStartPublishStream fail:", res, "HRTCEngine");
            return res;
        }
        return 0;
    }

    @Override
    public int startRemoteAuxiliaryStreamView(String userId, SurfaceView view) {
        Logger.i(TAG, "startRemoteAuxiliaryStreamView: called");
        if (instance == null) {
            Logger.w(TAG, "Engine instance is null.");
            return 1;
        }
        return jniStartRemoteAuxiliaryStreamView(mNativePtr, userId, view);
    }

    @Override
    public int startRemoteStreamView(String userId, SurfaceView view, HRTCEnums.HRTCStreamType hrtcStreamType,
        boolean fitVideoFlag) {
        Logger.i(TAG, "startRemoteStreamView: called");
        if (instance == null) {
            Logger.w(TAG, "Engine instance is null.");
            return 1;
        }
        // The stream type is sent as its ordinal, and the native call holds the read lock.
        readLock.lock();
        int res = jniStartRemoteStreamView(mNativePtr, userId, view, hrtcStreamType.ordinal(), fitVideoFlag);
        readLock.unlock();
        return res;
    }

    @Override
    public int startScreenShare() {
        Logger.i(TAG, "startScreenShare: called without params");
        if (instance == null) {
            Logger.w(TAG, "Engine instance is null.");
            return 1;
        }
        // Starts sharing in native code without projection data, unlike the overload below.
        int res = jniStartScreenShare(mNativePtr);
        return res;
    }

    @Override
    public int startScreenShare(Context context, Intent data) {
        if (instance == null) {
            Logger.w(TAG, "Engine instance is null.");
            return 1;
        }
        // When auxiliary external capture is on, that capture starts and 0 is returned before
        // context and data are checked at all.
        if (AuxExternalVideoManager.isAuxExternalCaptureEnable()) {
            AuxExternalVideoManager.startAuxExternalCapture();
            Logger.i(TAG, "AuxExternalCapture is Enabled, start AuxExternalCapture and do not start android screen");
            return 0;
        }

        // A null context or null grant is rejected only on the projection paths below.
        if (context == null || data == null) {
            return 90000005;
        }

        // The service path needs both the device and the app's target SDK at Android 10 (Q) or
        // later. Android 10 and later require a media projection to run in a foreground service,
        // so the grant goes to HRTCScreenShareService under the extras code and data, with
        // RESULT_OK.
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            && (context.getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.Q)) {
            Logger.i(TAG, "onActivityResult: satrt HRTCScreenShareService");
            HRTCScreenShareManager.getInstance().startTag();
            Intent intentScreenShare = new Intent(context, HRTCScreenShareService.class);
            intentScreenShare.putExtra("code", Activity.RESULT_OK);
            intentScreenShare.putExtra("data", data);
            context.startForegroundService(intentScreenShare);
        } else {
            Logger.i(TAG, "setMediaProjection: get data");
            HRTCScreenShareManager.getInstance().startTag();
            // On older devices or targets, the MediaProjection is built here from the same grant.
            // "media_projection" is the value of Context.MEDIA_PROJECTION_SERVICE.
            MediaProjectionManager mediaProjectionManager = (MediaProjectionManager) context.
                getApplicationContext().getSystemService("media_projection");
            MediaProjection mediaProjection = mediaProjectionManager.getMediaProjection(Activity.RESULT_OK, data);
            HRTCScreenShareManager.getInstance().setMediaProjection(mediaProjection);
        }
        // Returns 0 on both paths, and neither of them calls jniStartScreenShare.
        return 0;
    }

    @Override
    public int stopAllAudioClips() {
        Logger.i(TAG, "stopAllAudioClips: called");
        if (instance == null) {
            Logger.w(TAG, "Engine instance is null.");
            return 1;
        }
        int res = jniStopAllEffects(mNativePtr);
        if (res != 0) {
            StringHelper.logErrorInt("jniStopAllEffects fail:", res, "HRTCEngine");
            return res;
        }
        return 0;
    }

    @Override
    public int stopAllLocalAudioClips() {
        Logger.i(TAG, "stopAllLocalAudioClips: called");
        if (instance == null) {
            Logger.w(TAG, "Engine instance is null.");
            return 1;
        }
        int res = jniStopAllLocalAudioClips(mNativePtr);
        if (res != 0) {
            StringHelper.logErrorInt("jniStopAllLocalAudioClips fail:", res, "HRTCEngine");
            return res;
        }
        return 0;
    }

    @Override
    public int stopAudioClip(int soundId) {
        Logger.i(TAG, "stopAudioClip: called");
        if (instance == null) {
            Logger.w(TAG, "Engine instance is null.");
            return 1;
        }
        int res = jniStopEffect(mNativePtr, soundId);
        if (res != 0) {
            StringHelper.logErrorInt("jniStopEffect fail:", res, "HRTCEngine");
            return res;
        }
        return 0;
    }

    @Override
    public int stopAudioFile() {
        Logger.i(TAG, "stopAudioFile: called");
        if (instance == null) {
            Logger.w(TAG, "Engine instance is null.");
            return 1;
        }
        int res = jniStopAudioMixing(mNativePtr);
        if (res != 0) {
            StringHelper.logErrorInt("jniStopAudioMixing fail:", res, "HRTCEngine");
            return res;
        }
        return 0;
    }

    @Override
    public int stopAudioPlay() {
        Logger.i(TAG, "stopAudioPlay: called");
        if (instance == null) {
            Logger.w(TAG, "Engine instance is null.");
            return 1;
        }
        int res = jniStopAudioPlay(mNativePtr);
        if (res != 0) {
            StringHelper.logErrorInt("stopAudioPlay fail:", res, "HRTCEngine");
            return res;
        }
        return 0;
    }

    @Override
    public int stopLocalAudioClip(int audioEffectId) {
        Logger.i(TAG, "stopLocalAudioClip: called");
        if (instance == null) {
            Logger.w(TAG, "Engine instance is null.");
            return 1;
        }
        int res = jniStopLocalAudioClip(mNativePtr, audioEffectId);
        if (res != 0) {
            StringHelper.logErrorInt("jniStopLocalAudioClip fail:", res, "HRTCEngine");
            return res;
        }
        return 0;
    }

    @Override
    public int stopLocalPreview() {
        Logger.i(TAG, "stopLocalPreview: called");
        if (instance == null) {
            Logger.e(TAG, "engine instance is null");
            return 1;
        }
        return jniStopLocalPreview(mNativePtr);
    }

    @Override
    public int stopMultiRoomMediaRelay() {
        Logger.i(TAG, "stopMultiRoomMediaRelay: called");
        if (instance == null) {
            Logger.w(TAG, "Engine instance is null.");
            return 1;
        }
        return jniStopMultiRoomMediaRelay(mNativePtr);
    }

    @Override
    public int stopNetworkTest() {
        Logger.i(TAG, "stopNetworkTest: called");
        if (instance == null) {
            Logger.w(TAG, "Engine instance is null.");
            return 1;
        }
        return jniStopNetworkTest(mNativePtr);
    }

    @Override
    public int stopPublishStream(String taskId) {
        Logger.i(TAG, "stopPublishStream: called");
        if (instance == null) {
            Logger.w(TAG, "Engine instance is null.");
            return 1;
        }
        // A null or empty task id is rejected, the same check that startPublishStream and
        // updateTransCoding apply.
        if (TextUtils.isEmpty(taskId)) {
            Logger.e("HRTCEngine", "stopPublishStream...error:taskId is empty");
            return 90000005;
        }

        int res = jniStopPublishStream(mNativePtr, taskId);
        if (res != 0) {
            StringHelper.logErrorInt("jniStopPublishStream fail:", res, "HRTCEngine");
            return res;
        }

        return 0;
    }

    @Override
    public int stopRemoteAuxiliaryStreamView(String userId) {
        Logger.i(TAG, "stopRemoteAuxiliaryStreamView: called");
        if (instance == null) {
            Logger.w(TAG, "Engine instance is null.");
            return 1;
        }
        return jniStopRemoteAuxiliaryStreamView(mNativePtr, userId);
    }

    @Override
    public int stopRemoteStreamView(String userId) {
        Logger.i(TAG, "stopRemoteStreamView: called");
        if (instance == null) {
            Logger.w(TAG, "Engine instance is null.");
            return 1;
        }
        return jniStopRemoteStreamView(mNativePtr, userId);
    }

    @Override
    public int stopScreenShare() {
        Logger.i(TAG, "stopScreenShare: called");
        if (instance == null) {
            Logger.w(TAG, "Engine instance is null.");
            return 1;
        }
        return jniStopScreenShare(mNativePtr);
    }

    @Override
    public int subscribeAISubtitles(boolean subst, HRTCEnums.HRTCAISubtitlesLanguage langType) {
        Logger.i(TAG, "subscribeAISubtitles: enable=" + subst + ", language=" + langType);
        // No instance check. The language is sent as its ordinal, and a null language throws
        // NullPointerException.
        return jniSubscribeAISubtitles(mNativePtr, subst, langType.ordinal());
    }

    @Override
    public int switchCamera() {
        Logger.i(TAG, "switchCamera: called");
        if (instance == null) {
            Logger.e(TAG, "engine instance is null");
            return 1;
        }
        return jniSwitchCamera(mNativePtr);
    }

    public void testConfig(String test) {
        // Only logs a warning. It does not call into native code.
        Logger.w(TAG, "testConfig: live network can't call this");
    }

    @Override
    public int unloadAudioClip(int soundId) {
        Logger.i(TAG, "unloadAudioClip: called");
        if (instance == null) {
            Logger.w(TAG, "Engine instance is null.");
            return 1;
        }
        int res = jniUnloadEffect(mNativePtr, soundId);
        if (res != 0) {
            StringHelper.logErrorInt("jniUnloadEffect fail:", res, "HRTCEngine");
            return res;
        }
        return 0;
    }

    @Override
    public int updateLocalRenderMode(HRTCEnums.HRTCVideoDisplayMode renderMode,
        HRTCEnums.HRTCVideoMirrorType mirrorMode) {
        Logger.i(TAG, "updateLocalRenderMode: called");
        if (instance == null) {
            Logger.w(TAG, "Engine instance is null.");
            return 1;
        }
        return jniUpdateLocalRenderMode(mNativePtr, renderMode.ordinal(), mirrorMode.ordinal());
    }

    @Override
    public int updateLogConfig(HRTCLogInfo logInfo) {
        Logger.i(TAG, "updateLogConfig: called");
        if (instance == null) {
            Logger.w(TAG, "Engine instance is null.");
            // Returns 90000005 rather than 1 when the engine is gone.
            return 90000005;
        }
        // A log path is required. A null logInfo or an empty path is rejected before the native
        // call.
        if (logInfo == null || TextUtils.isEmpty(logInfo.getLogPath())) {
            Logger.w(TAG, "logInfo is null.");
            return 90000005;
        }
        return jniUpdateLogConfig(mNativePtr, logInfo);
    }

    @Override
    public int updateRemoteAuxiliaryStreamRenderMode(String userId, HRTCEnums.HRTCVideoDisplayMode renderMode,
        HRTCEnums.HRTCVideoMirrorType mirrorMode) {
        Logger.i(TAG, "updateRemoteAuxiliaryStreamRenderMode: called");
        if (instance == null) {
            Logger.w(TAG, "Engine instance is null.");
            return 1;
        }
        return jniUpdateRemoteAuxiliaryStreamRenderMode(mNativePtr, userId,
            renderMode.ordinal(), mirrorMode.ordinal());
    }

    @Override
    public int updateRemoteRenderMode(String userId, HRTCEnums.HRTCVideoDisplayMode renderMode,
        HRTCEnums.HRTCVideoMirrorType mirrorMode) {
        Logger.i(TAG, "updateRemoteRenderMode: called");
        if (instance == null) {
            Logger.w(TAG, "Engine instance is null.");
            return 1;
        }
        return jniUpdateRemoteRenderMode(mNativePtr, userId, renderMode.ordinal(), mirrorMode.ordinal());
    }

    @Override
    public int updateTransCoding(String taskId, HRTCTranscodeConfig transCodeConfig) {
        Logger.i(TAG, "updateTransCoding: called");
        if (instance == null) {
            Logger.w(TAG, "Engine instance is null.");
            return 1;
        }
        if (TextUtils.isEmpty(taskId)) {
            Logger.e("HRTCEngine", "updateTransCoding...error:taskId is empty");
            return 90000005;
        }

        if (transCodeConfig == null) {
            Logger.e("HRTCEngine", "updateTransCoding...error: transcodeConfig is null");
            return 90000005;
        }

        // Only the presence of the config is checked. None of the numeric ranges that
        // startPublishStream enforces are applied here.
        HRTCRtmpConfig config = transCodeConfig.getConfig();
        if (config == null) {
            Logger.e("HRTCEngine", "updateTransCoding...error: config is null");
            return 90000005;
        }

        List<HRTCUserStreamType> tempList = transCodeConfig.getUserStreamTypeList();
        // Every user stream entry needs a non-null user id. An empty list passes because the loop
        // never runs.
        for (HRTCUserStreamType userStreamType : tempList) {
            if (userStreamType == null || userStreamType.getUserId() == null) {
                Logger.e("HRTCEngine", "updateTransCoding...error: userId is null");
                return 90000005;
            }
        }

        int res = jniUpdateTransCoding(mNativePtr, taskId, transCodeConfig);
        if (res != 0) {
            StringHelper.logErrorInt("jniUpdateTransCoding fail:", res, "HRTCEngine");
            return res;
        }
        return 0;
    }
}
