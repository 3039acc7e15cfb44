/*
 * Holds the settings read when the audio/video engine is initialized: server domain, app ID,
 * country code, media switches, logging options, audio quality and scene, and an Android Context.
 * Values are filled through setters, or the two public fields, before use. The castXToInt methods
 * turn each enum setting into its ordinal int and supply a default when it was never set. Strings
 * start as empty strings rather than null, the audio, video and share switches start on, and the
 * audio route starts unmuted.
 */
package com.huawei.rtc.models;

import android.content.Context;

/**
 * 初始化音视频引擎所需要的配置信息
 */
public class HRTCEngineConfig {

    /**
     * Ordinal order matters: castAudioSceneTypeToInt reports DEFAULT as 0 and MUSIC as 1.
     */
    public enum HRTCAudioSceneType{
        HRTC_AUDIO_SCENE_DEFAULT,   //缺省场景
        HRTC_AUDIO_SCENE_MUSIC      //音乐场景
    }

    /**
     * castAudioQualityLevelToInt reports DEFAULT as 0 and LEVEL_1 as 1, so new constants must be
     * appended to keep existing numbers stable.
     */
    public enum HRTCAudioQualityLevel{
        HRTC_AUDIO_QUALITY_LEVEL_DEFAULT,   //缺省音频质量
        HRTC_AUDIO_QUALITY_LEVEL_1      // 高音质
    }

    /**
     * A type separate from HRTCLogInfo.HRTCLogLevel, but declared in the same order, so the
     * ordinals match: ERROR 0, WARNING 1, INFO 2, DEBUG 3.
     */
    public enum HRTCLogLevel {
        HRTC_LOG_LEVEL_ERROR,   //输出错误级日志
        HRTC_LOG_LEVEL_WARNING,   //输出错误、告警级日志
        HRTC_LOG_LEVEL_INFO,    //输出错误、关键路径级日志
        HRTC_LOG_LEVEL_DEBUG    //输出错误、调试级别日志
    }


    // 服务器域名
    private String domain = "";

    // 应用ID
    private String appId = "";

    // 国家码
    private String countryCode = "";

    private boolean muteAudioRoute = false;

    private boolean enableAudio = true;

    private boolean enableVideo = true;

    private boolean enableShare = true;

    private String logPath = "";

    /**
     * logEnable, logLevel and logSize start as false, null and 0 until set.
     */
    private boolean logEnable;

    private HRTCLogLevel logLevel;

    private int logSize;

    private Context context;

    /**
     * A null quality level yields the DEFAULT ordinal 0 instead of failing; otherwise this returns
     * the stored constant's ordinal, so HRTC_AUDIO_QUALITY_LEVEL_1 gives 1.
     */
    public int castAudioQualityLevelToInt(){
        if (audioQualityLevel == null) {
            return HRTCAudioQualityLevel.HRTC_AUDIO_QUALITY_LEVEL_DEFAULT.ordinal();
        }
        return audioQualityLevel.ordinal();
    }

    /**
     * Same rule for the scene: null gives 0, and HRTC_AUDIO_SCENE_MUSIC gives 1.
     */
    public int castAudioSceneTypeToInt(){
        if (audioScene == null) {
            return HRTCAudioSceneType.HRTC_AUDIO_SCENE_DEFAULT.ordinal();
        }
        return audioScene.ordinal();
    }

    /**
     * Unlike the audio casts, a missing log level falls back to WARNING (1) rather than the first
     * constant; DEBUG gives 3.
     */
    public int castLogLevelToInt() {
        if (logLevel == null){
            return HRTCLogLevel.HRTC_LOG_LEVEL_WARNING.ordinal();
        }
        return logLevel.ordinal();
    }

    public String getAppId() {
        return appId;
    }

    public HRTCAudioQualityLevel getAudioQualityLevel() {
        return audioQualityLevel;
    }

    public HRTCAudioSceneType getAudioSceneType() {
        return audioScene;
    }

    public Context getContext() {
        return context;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public String getDomain() {
        return domain;
    }

    public HRTCLogLevel getLogLevel() {
        return logLevel;
    }

    public String getLogPath() {
        return logPath;
    }

    public int getLogSize() {
        return logSize;
    }

    public boolean isEnableAudio() {
        return enableAudio;
    }

    public boolean isEnableShare() {
        return enableShare;
    }

    public boolean isEnableVideo() {
        return enableVideo;
    }

    public boolean isLogEnable() {
        return logEnable;
    }

    public boolean isMuteAudioRoute() {
        return muteAudioRoute;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    //音质
    public HRTCAudioQualityLevel audioQualityLevel;

    /**
     * The same field is public, so callers may also assign it directly; null is accepted and later
     * cast as the default level.
     */
    public void setAudioQualityLevel(HRTCAudioQualityLevel audioQualityLevel) {
        this.audioQualityLevel = audioQualityLevel;
    }

    //场景
    public HRTCAudioSceneType audioScene;

    /**
     * audioScene is also public; a null scene is cast as the default scene, ordinal 0.
     */
    public void setAudioSceneType(HRTCAudioSceneType audioScene) {
        this.audioScene = audioScene;
    }

    /**
     * The Context is stored by reference, and this setter does not check it for null.
     */
    public void setContext(Context context) {
        this.context = context;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public void setEnableAudio(boolean enableAudio) {
        this.enableAudio = enableAudio;
    }

    public void setEnableShare(boolean enableShare) {
        this.enableShare = enableShare;
    }

    public void setEnableVideo(boolean enableVideo) {
        this.enableVideo = enableVideo;
    }

    public void setLogEnable(boolean logEnable) {
        this.logEnable = logEnable;
    }

    public void setLogLevel(HRTCLogLevel logLevel) {
        this.logLevel = logLevel;
    }

    public void setLogPath(String logPath) {
        this.logPath = logPath;
    }

    public void setLogSize(int logSize) {
        this.logSize = logSize;
    }

    public void setMuteAudioRoute(boolean muteAudioRoute) {
        this.muteAudioRoute = muteAudioRoute;
    }
}
