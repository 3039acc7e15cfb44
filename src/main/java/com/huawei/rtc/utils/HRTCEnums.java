package com.huawei.rtc.utils;

/**
 * The enums of the engine API. Every enum of com.huawei.allplatform.HRTCEnums is inherited, so
 * HRTCEnums.HRTCStreamType here and there is the same type; the engine-only enums follow. All
 * cross to native by ordinal, so new constants belong at the end.
 */
public class HRTCEnums extends com.huawei.allplatform.HRTCEnums {
    /**
     * Languages of the AI subtitles; the constants are the native side's.
     */
    public enum HRTCAISubtitlesLanguage {
    }

    /**
     * Models that enableModel switches; the constants are the native side's.
     */
    public enum HRTCModelType {
    }

    public enum HRTCCryptionMode {
        HRTC_CRYPTO_AUTHENTICATION_SDK
    }

    /**
     * Reported to native by HRTCPlatFormAndroid as the value string.
     */
    public enum HRTCAppState {
        HRTC_FOREGROUND,
        HRTC_BACKGROUND;

        public String getValue() {
            return String.valueOf(ordinal());
        }
    }

    /**
     * Reported to native by HRTCPlatFormAndroid as the value string.
     */
    public enum HRTCCallState {
        HRTC_UNKNOWN,
        HRTC_RINGING,
        HRTC_ON_CALL,
        HRTC_IDLE;

        public String getValue() {
            return String.valueOf(ordinal());
        }
    }
}
