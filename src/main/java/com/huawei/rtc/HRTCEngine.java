/*
 * Provides the real-time communication engine as one process-wide instance. The static create
 * validates the configuration, fills in a default log directory when none is given, obtains the
 * HRTCEngineImpl instance and initialises it. The static destroy tears that instance down and
 * clears the reference. All other methods are abstract operations that callers reach through the
 * object create returns, which is an HRTCEngineImpl, so create must succeed before they are used.
 * The shared static reference is written only by create and destroy, both synchronized on the
 * class.
 */
package com.huawei.rtc;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.view.SurfaceView;

import com.huawei.allplatform.utils.logger.Logger;
import com.huawei.rtc.internal.HRTCEngineImpl;
import com.huawei.rtc.models.HRTCAudioFrameParam;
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
import com.huawei.rtc.models.HRTCScaledRenderParam;
import com.huawei.rtc.models.HRTCTranscodeConfig;
import com.huawei.rtc.models.HRTCUserInfo;
import com.huawei.rtc.models.HRTCVideoAuxiliarEncParam;
import com.huawei.rtc.models.HRTCVideoCapParam;
import com.huawei.rtc.models.HRTCVideoEncParam;
import com.huawei.rtc.models.HRTCVideoFrame;
import com.huawei.rtc.models.HRTCVideoRemoteView;
import com.huawei.rtc.utils.HRTBeautyOptions;
import com.huawei.rtc.utils.HRTCBeautyOptions;
import com.huawei.rtc.utils.HRTCEnums;

import java.io.File;
import java.io.IOException;
import java.util.List;

public abstract class HRTCEngine {
    private static final String TAG = "RTC_SDK_HRTCEngine";
    
    /**
     * Null before a successful create, after a failed init and after destroy; otherwise the single
     * engine handed to every caller of create.
     */
    private static HRTCEngineImpl mEngineInstance = null;
    
    /**
     * Returns the existing engine if there is one. Otherwise it returns null for a missing config,
     * context or handler, an empty app id, or a nonzero init code.
     */
    public synchronized static HRTCEngine create(HRTCEngineConfig config, IHRTCEngineEventHandler eventHandler) {
        Logger.i(TAG, "HRTCEngine create: called");
        // A later create with different settings returns this instance without checking or
        // applying the new config and handler; call destroy first to apply them.
        if (mEngineInstance != null) {
            Logger.i(TAG, "mEngineInstance is not null, return");
            return mEngineInstance;
        }
        long startTime = System.currentTimeMillis();
        // Validation runs only on the creation path, after the existing-instance check, so it
        // never rejects a call while an engine exists.
        if (config == null || config.getContext() == null || config.getAppId().equals("")) {
            Log.e(TAG, "create engine init failed. config is null");
            return null;
        }
        
        if (eventHandler == null) {
            Log.e(TAG, "create engine init failed. eventHandler is null");
            return null;
        }
        
        // With no log path given, logs go to a subdirectory of the app cache directory, created on
        // demand. If resolving its canonical path throws IOException, the error is logged, the log
        // path stays empty and creation still continues.
        if (TextUtils.isEmpty(config.getLogPath())) {
            File extDir = new File(config.getContext().getCacheDir(), "SparkRTC");
            if (!extDir.exists()) {
                extDir.mkdirs();
            }
            try {
                config.setLogPath(extDir.getCanonicalPath());
            } catch (IOException e) {
                Logger.e(TAG, Log.getStackTraceString(e));
            }
        }
        
        // Both timings are wall-clock milliseconds: this one measures only getInstance, and the
        // one after init measures the whole call from startTime, validation included.
        long time = System.currentTimeMillis();
        mEngineInstance = HRTCEngineImpl.getInstance();
        Logger.i(TAG, "HRTCEngineImpl.getInstance run time=" + (System.currentTimeMillis() - time));
        
        // init receives the config after the default log path has been filled in, so that block
        // must stay ahead of this call.
        int ret = mEngineInstance.init(config, eventHandler);
        Logger.i(TAG, "create run time=" + (System.currentTimeMillis() - startTime));
        // On a nonzero code the field is reset without calling doDestroy, so the next create goes
        // through getInstance and init again instead of returning the instance whose init failed.
        if (ret != 0) {
            Logger.e(TAG, "create engine init failed code:" + ret);
            mEngineInstance = null;
            return null;
        }
        return mEngineInstance;
    }
    
    /**
     * Does nothing when no engine exists. Otherwise doDestroy runs before the reference is
     * cleared, so a later create obtains and initialises the engine again.
     */
    public synchronized static void destroy() {
        Logger.i(TAG, "HRTCEngine destroy: called");
        if (mEngineInstance != null) {
            mEngineInstance.doDestroy();
            mEngineInstance = null;
        }
    }
    
    /**
     * Calls HRTCEngineImpl.getVersion statically and so does not depend on create having succeeded
     * or destroy having run.
     */
    public static String getVersion() {
        return HRTCEngineImpl.getVersion();
    }
    
    /**
     * Each connection is made for a user id with a connection event handler of its own, a
     * different type from the engine event handler passed to create.
     */
    public abstract HRTCConnection createConnection(String userId, IHRTCConnectionEventHandler handler);
    
    public abstract int joinRoom(HRTCJoinParam param);
    
    public abstract int leaveRoom();
    
    public abstract int leaveRoomInSilence();
    
    /**
     * One of the few operations declared void, along with setLayoutDirect and
     * setExternalScreenRotationAndSize; the others return an int or a value to the caller.
     */
    public abstract void enableCloudParamCtrl(boolean enable);
    
    public abstract int muteLocalAudio(boolean mute);
    
    public abstract int muteAllRemoteAudio(boolean mute);
    
    public abstract int muteRemoteAudio(String userId, boolean mute);

    public abstract int adjustRecordingVolume(int volume);
    
    /**
     * Overloaded with the next method by an extra String user id; a call with a user id argument,
     * even null, resolves to the per-user form.
     */
    public abstract int adjustPlaybackVolume(int volume);

    public abstract int adjustPlaybackVolume(String userId, int volume);

    public abstract int setRemoteVideoAdjustResolution(boolean adujst);
    
    /**
     * Returns a list of route enum values; setAudioRouteDevice takes a single value of the same
     * enum.
     */
    public abstract List<HRTCEnums.HRTCAudioRoute> getAudioRouteDevice();
    
    public abstract int setAudioRouteDevice(HRTCEnums.HRTCAudioRoute route);
    
    public abstract int enableSmallVideoStream(boolean isEnable, HRTCVideoEncParam param);
    
    public abstract int setRemoteVideoStreamType(String userId, HRTCEnums.HRTCVideoStreamType type);

    public abstract int setRemoteViewRotation(String userId, int rotation);

    public abstract int setPriorRemoteVideoStreamType(HRTCEnums.HRTCVideoStreamType type);
    
    public abstract int setDefaultSpeakerModel(HRTCEnums.HRTCSpeakerModel model);
    
    public abstract int setSpeakerModel(HRTCEnums.HRTCSpeakerModel model);
    
    public abstract int pullRemoteVideo(String userId, boolean pull);
    
    public abstract int pullAllRemoteVideo(boolean pull);
    
    /**
     * Produces a SurfaceView from a Context; setupLocalView, setupRemoteView,
     * startRemoteStreamView, cameraDeviceTest and the auxiliary view methods all accept a
     * SurfaceView.
     */
    public abstract SurfaceView createRenderer(Context context);
    
    /**
     * Overloaded with the next method, which takes the view alone and no display mode.
     */
    public abstract int setupLocalView(SurfaceView surfaceView, HRTCEnums.HRTCVideoDisplayMode mode);
    
    public abstract int setupLocalView(SurfaceView surfaceView);
    
    public abstract int setupIndependentPreview(SurfaceView surfaceView);
    
    public abstract int setupRemoteView(String userId, SurfaceView surfaceView);
    
    public abstract void setLayoutDirect(HRTCEnums.HRTCOrientationMode mode);
    
    public abstract int updateLocalRenderMode( HRTCEnums.HRTCVideoDisplayMode displayMode, HRTCEnums.HRTCVideoMirrorType mirrorType);
    
    public abstract int updateRemoteRenderMode(String userId, HRTCEnums.HRTCVideoDisplayMode renderMode, HRTCEnums.HRTCVideoMirrorType mirrorType);
    
    public abstract int subscribeAISubtitles(boolean subscribe, HRTCEnums.HRTCAISubtitlesLanguage language);

    public abstract int startLocalPreview();
    
    public abstract int stopLocalPreview();
    
    /**
     * Keyed by user id; stopRemoteStreamView takes only that user id, so the same id pairs the
     * start and stop calls.
     */
    public abstract int startRemoteStreamView(String userId, SurfaceView surfaceView, HRTCEnums.HRTCStreamType streamType, boolean renderEnable);
    
    public abstract int stopRemoteStreamView(String userId);
    
    /**
     * Takes a render quality value and a list of remote view descriptions in one call, unlike the
     * per-user view methods.
     */
    public abstract int startAllRemoteView(int renderQuality, List<HRTCVideoRemoteView> views);
    
    public abstract IHRTCMediaEngine getMediaEngine();
    
    public abstract int enableUserVolumeNotify(int timeMs);
    
    public abstract int setExternalPlayoutStatus(boolean isExternal);
    
    public abstract int setCameraDevice(HRTCCameraDevice device);
    
    public abstract int switchCamera();
    
    public abstract int setVideoCaptureConfig(HRTCVideoCapParam param);
    
    /**
     * Overloaded by the next two signatures: one encoder parameter set here, a list of sets in
     * setNonStandardVideoEncoder, and a list for a given stream index in the other
     * setVideoEncoderConfig.
     */
    public abstract int setVideoEncoderConfig(HRTCVideoEncParam videoEncoderConfig);
    
    public abstract int setNonStandardVideoEncoder(List<HRTCVideoEncParam> videoEncoders);

    public abstract int setVideoEncoderConfig(int streamIndex, List<HRTCVideoEncParam> configs);
    
    public abstract int setVideoEncoderMirror(HRTCEnums.HRTCVideoMirrorType mirrorType);
    
    public abstract int pushExternalVideoFrame(HRTCVideoFrame videoFrame);
    
    public abstract int pushExternalAudioFrame(byte[] data);
    
    /**
     * Same parameter list as setAuxExternalVideoCapture, which applies to the auxiliary stream;
     * pushExternalVideoFrame and pushAuxExternalVideoFrame likewise both take an HRTCVideoFrame.
     */
    public abstract int setExternalVideoCapture(boolean enable, HRTCEnums.HRTCVideoFrameFormat format);
    
    public abstract int setExternalVideoFrameOutputEnable(boolean enable, boolean useBuffer);

    /**
     * Adds an image buffer format to the two-flag overload above it.
     */
    public abstract int setExternalVideoFrameOutputEnable(boolean enable, boolean useBuffer, HRTCImageBufferFormat formatType);

    /**
     * Sample rate and channel count are given here as ints, while pushExternalAudioFrame takes
     * only a raw byte array.
     */
    public abstract int setExternalAudioCapture(boolean enable, int sampleRate, int channels);
    
    public abstract int setExternalAudioFrameOutputEnable(boolean enable, boolean useBuffer);
    
    public abstract int setVideoEncodeResolutionMode(HRTCEnums.HRTCVideoEncodeResolutionMode resolutionMode);
    
    /**
     * Overloaded with the next method, which has the same first three parameters but ends with
     * start and stop positions in place of the dump interval; the two are told apart only by
     * argument count.
     */
    public abstract int startAudioFile(String path, int loopCycle, int aecPlay, int dumpIntervalMS);
    
    public abstract int startAudioFile(String path, int loopCycle, int aecPlay, int startPositionMs, int stopPositionMs);
    
    public abstract int stopAudioFile();
    
    public abstract int stopAudioPlay();
    
    public abstract int pauseAudioFile();
    
    public abstract int resumeAudioFile();
    
    public abstract int setAudioFilePosition(int position);
    
    public abstract int adjustAudioFileVolume(int volume);
    
    public abstract int adjustAudioFilePlayoutVolume(int volume);
    
    public abstract int adjustAudioFilePublishVolume(int volume);
    
    public abstract int adjustAudioShareVolume(int volume);
    
    public abstract int isPlayMixMyself(boolean mixed);

    public abstract int isMixWithMicrophone(boolean mixMic);
    
    public abstract void setExternalScreenRotationAndSize(int screenRotation, int videoWidth, int videoHeight);
    
    public abstract int enableStreamSync(boolean isEnable);
    
    public abstract int enableVideoSuperResolution(boolean enable);
    
    public abstract int enableModel(HRTCEnums.HRTCModelType type, boolean enable);
    
    public abstract int startPublishStream(String publicUrl, List<String> userIds, HRTCTranscodeConfig config);
    
    public abstract int stopPublishStream(String publicUrl);

    public abstract int setShareComputerScreen(boolean shareComputerScreen);
    
    public abstract int setShareComputerSound(boolean shareWindowsSound);
    
    public abstract int setAccessResourceType(int type);
    
    public abstract int sendAudioSeiMsg(String message, int repeatTime);

    public abstract int enableCommandMsg(boolean enable);

	/**
	 * Overloaded with the next method, which drops the reliability flag. The data length is passed
	 * apart from the array, so it and the array length can differ.
	 */
	public abstract int sendCommandData(String userId, byte[] data, int dataLength, boolean isReliable);

	public abstract int sendCommandData(String userId, byte[] data, int dataLength);

    /**
     * Deprecated overload taking the older options type. Because both overloads take a reference
     * type, a call with a literal null for the options does not compile without a cast.
     */
    @Deprecated
	public abstract int setBeautyRetouchOption(boolean enable, HRTBeautyOptions options);

	public abstract int setBeautyRetouchOption(boolean enable, HRTCBeautyOptions options);
    
    /**
     * Overloaded with the no-argument form, which takes no Context or Intent.
     */
    public abstract int startScreenShare(Context context, Intent intent);
    
    public abstract int startScreenShare();
    
    public abstract int stopScreenShare();

    public abstract int enableStreamRecvPacketNotify(boolean pktNtfFlag, int notifyInterval);
    
    public abstract int startNetworkTest(HRTCNetworkTestConfig config);
    
    public abstract int stopNetworkTest();
    
    public abstract int setNetworkBandwidth(HRTCNetworkBandwidth bandwidth);
    
    /**
     * Returns camera device objects of the same type setCameraDevice accepts.
     */
    public abstract List<HRTCCameraDevice> getCameraList();
    
    /**
     * Paired with finishCameraDeviceTest, which takes no view argument.
     */
    public abstract int cameraDeviceTest(SurfaceView surfaceView);
    
    public abstract int finishCameraDeviceTest();
    
    /**
     * The timeout is a long here and in changeUserRole, which also takes a token alongside the new
     * role.
     */
    public abstract int renewAuthorization(String authorization, long timeout);
    
    public abstract int changeUserName(String username);
    
    /**
     * Returns an int, not a boolean, despite the question form of its name; isPlayMixMyself
     * likewise takes a boolean and returns an int.
     */
    public abstract int isSpeakerphoneEnabled();
    
    public abstract int setParameters(String parameters);
    
    public abstract int setAuxExternalVideoCapture(boolean enable, HRTCEnums.HRTCVideoFrameFormat format);

    public abstract int setAuxiliaryExternalVideoFrameOutputEnable(boolean enable, boolean useTexture);
    
    public abstract int pushAuxExternalVideoFrame(HRTCVideoFrame videoFrame);
    
    public abstract int startRemoteAuxiliaryStreamView(String userId, SurfaceView surfaceView);

    public abstract int setRemoteAuxiliaryStreamViewRotation(String userId, HRTCEnums.HRTCRotationType rotation);

    public abstract int stopRemoteAuxiliaryStreamView(String userId);

    public abstract int updateRemoteAuxiliaryStreamRenderMode(String userId, HRTCEnums.HRTCVideoDisplayMode displayMode, HRTCEnums.HRTCVideoMirrorType mirrorType);

    public abstract int setAuxiliaryVideoEncoderConfig(HRTCVideoAuxiliarEncParam configuration);

    public abstract int setAuxiliaryVideoEncodeSmooth(boolean enable);
    
    public abstract int logUpload();
    
    public abstract int getAudioSampleParam(HRTCAudioFrameParam param);
    
    public abstract int changeUserRole(HRTCUserInfo.HRTCRoleType role, String token, long timeout);

    public abstract int updateLogConfig(HRTCLogInfo config);
    
    public abstract int setCameraConfig(HRTCCameraConfig config);
    
    public abstract int setEncryption(HRTCEncryptionConfig encryptConfig);
    
    public abstract int setBackgroundBlur(boolean enable, int level);

    /**
     * Overloaded with the frame form below; as with the beauty options, a literal null second
     * argument needs a cast to choose between them.
     */
    public abstract int setBackgroundReplace(boolean enable, String path);
    
    public abstract int setBackgroundReplace(boolean enable, HRTCVideoFrame frame);

    public abstract int disableRejoinRoom(boolean enable);

    public abstract int enableHowlingDetect(boolean enable);

    public abstract int enableStats(boolean enable);

    public abstract int setVideoPaddingImage(String imagePath, int seconds);

    public abstract int enableLocalVideo(boolean enable);

    public abstract int pushLocalVideo(boolean push);

    public abstract int setAudioConfig(HRTCEnums.HRTCAudioQualityLevel quality, HRTCEnums.HRTCAudioSceneType scene);

    public abstract int setAudioFrameRecordParameters(int sampleRate, int channel, HRTCEnums.HRTCAudioOperateMode mode, int samples);

    /**
     * Clip volume setters here and below take a double, while getAudioClipsVolume and
     * getVolumeOfAudioClip return an int.
     */
    public abstract int setAudioClipsVolume(double volume);

    public abstract int unloadAudioClip(int audioEffectId);

    public abstract int setAudioClipPosition(int audioEffectId, int audioEffectPosition);

    public abstract int getAudioClipCurrentPosition(int audioEffectId);

    public abstract int getAudioClipDuration(String path);

    public abstract int preloadAudioClip(int audioEffectId, String path);

    /**
     * Clips are addressed by an integer id and a file path. playLocalAudioClip takes the same
     * parameters except aecPlay.
     */
    public abstract int playAudioClip(int audioEffectId, String path, int loopCycle, double pitch, double pan, double volume, int aecPlay, int startPositionMs);

    public abstract int getVolumeOfAudioClip(int audioEffectId);

    public abstract int setVolumeOfAudioClip(int audioEffectId, double volume);

    public abstract int pauseAudioClip(int audioEffectId);

    public abstract int pauseAllAudioClips();

    public abstract int resumeAudioClip(int audioEffectId);

    public abstract int resumeAllAudioClips();

    public abstract int stopAudioClip(int audioEffectId);

    public abstract int stopAllAudioClips();

    public abstract int getAudioClipsVolume();

    public abstract int getAudioFileDuration();

    public abstract int getAudioFilePlayoutVolume();

    public abstract int getAudioFilePosition();

    public abstract int getAudioFilePublishVolume();

    public abstract int getAudioFileVolume();

    public abstract int playLocalAudioClip(int audioEffectId, String path, int loopCycle, double pitch, double pan, double volume, int startPositionMs);

    /**
     * Overloaded by the clip id form here and the path form further down; the non-local family
     * declares only the path form, getAudioClipDuration.
     */
    public abstract int getLocalAudioClipDuration(int audioEffectId);

    public abstract int getLocalAudioClipCurrentPosition(int audioEffectId);

    public abstract int getLocalAudioClipDuration(String path);

    public abstract int setLocalAudioClipPosition(int audioEffectId, int audioEffectPosition);

    public abstract int getLocalAudioClipsVolume();

    public abstract int setLocalAudioClipsVolume(double volume);

    public abstract int getVolumeOfLocalAudioClip(int audioEffectId);

    public abstract int setVolumeOfLocalAudioClip(int audioEffectId, double volume);

    public abstract int pauseLocalAudioClip(int audioEffectId);

    public abstract int pauseAllLocalAudioClips();

    public abstract int resumeLocalAudioClip(int audioEffectId);

    public abstract int resumeAllLocalAudioClips();

    public abstract int stopLocalAudioClip(int audioEffectId);

    public abstract int stopAllLocalAudioClips();

    /**
     * Takes a new app id after creation, whereas create rejects an empty app id on its creation
     * path.
     */
    public abstract int renewAppid(String appId);

    public abstract String getAppRuntimeId();

    public abstract int setScaledRenderParam(HRTCScaledRenderParam param);

    public abstract int enableLocalAudioStream(boolean enable);

    public abstract int enableLocalAudioRecord(boolean enable);

    public abstract int enableAudioRenderStereo(boolean enable);

    public abstract int enableCroppedView(List<HRTCCroppedView> param);

    /**
     * Uses the same transcode configuration type as startPublishStream but is keyed by a task id,
     * while stopPublishStream is keyed by the publish URL.
     */
    public abstract int updateTransCoding(String taskId, HRTCTranscodeConfig config);

    /**
     * Adding and removing take the same configuration type; stopMultiRoomMediaRelay takes no
     * argument.
     */
    public abstract int addMultiRoomMediaRelay(HRTCMultiRoomMediaRelayConfiguration config);

    public abstract int removeMultiRoomMediaRelay(HRTCMultiRoomMediaRelayConfiguration config);

    public abstract int stopMultiRoomMediaRelay();
}
