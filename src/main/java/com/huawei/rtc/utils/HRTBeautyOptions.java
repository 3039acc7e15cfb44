package com.huawei.rtc.utils;

/**
 * Older beauty options type; HRTCEngineImpl copies its two fields into HRTCBeautyOptions.
 */
@Deprecated
public class HRTBeautyOptions {
    public int buffingLevel;

    public int complexionAlpha;
}
