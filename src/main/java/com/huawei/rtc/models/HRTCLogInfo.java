/*
 * Groups the log settings (whether logging is on, its level, file size and storage path) and
 * converts the level to an int for callers that need the numeric form.
 */
package com.huawei.rtc.models;

/**
 * 日志信息配置。
 */
public class HRTCLogInfo {
    //是否使能日志
    private boolean logEnable;
    //日志级别
    private HRTCLogLevel logLevel;
    //日志文件大小
    private int logSize;
    //日志文件存放路径
    private String logPath = "";

    /**
     * Falls back to WARNING's ordinal 1 when no level was set; otherwise returns the constant's
     * position, so INFO gives 2.
     */
    public int castLogLevelToInt() {
        if (logLevel == null){
            return HRTCLogLevel.HRTC_LOG_LEVEL_WARNING.ordinal();
        }
        return logLevel.ordinal();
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

    public boolean isLogEnable() {
        return logEnable;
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

    /**
     * The constant order defines the ints returned by castLogLevelToInt, so new levels should be
     * appended rather than inserted.
     */
    public enum HRTCLogLevel {
        /**输出错误级日志*/
        HRTC_LOG_LEVEL_ERROR,
        /**输出错误、告警级日志*/
        HRTC_LOG_LEVEL_WARNING,
        /**输出错误、关键路径级日志*/
        HRTC_LOG_LEVEL_INFO,
        /**输出错误、调试级别日志*/
        HRTC_LOG_LEVEL_DEBUG
    }
}
