package com.huawei.rtc.utils;

/**
 * Beauty retouch options, read by the native engine.
 */
public class HRTCBeautyOptions {
    /**
     * Skin smoothing level.
     */
    public int buffingLevel;

    /**
     * Complexion (whitening) strength.
     */
    public int complexionAlpha;
}
