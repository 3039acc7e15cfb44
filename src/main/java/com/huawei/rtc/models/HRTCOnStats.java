package com.huawei.rtc.models;

import lombok.Getter;
import lombok.Setter;

/**
 * Memory use of the device and of the app (ratios in percent), read by the native engine.
 */
@Getter
@Setter
public class HRTCOnStats {
    private float memoryAppUsageRatio;

    private float memoryTotalUsageRatio;

    private int memoryAppUsageInKbytes;
}
