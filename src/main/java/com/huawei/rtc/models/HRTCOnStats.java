package com.huawei.rtc.models;

/**
 * Memory use of the device and of the app (ratios in percent), read by the native engine.
 */
public class HRTCOnStats {
    private float memoryAppUsageRatio;

    private float memoryTotalUsageRatio;

    private int memoryAppUsageInKbytes;

    public void setMemoryAppUsageRatio(float memoryAppUsageRatio) {
        this.memoryAppUsageRatio = memoryAppUsageRatio;
    }

    public void setMemoryTotalUsageRatio(float memoryTotalUsageRatio) {
        this.memoryTotalUsageRatio = memoryTotalUsageRatio;
    }

    public void setMemoryAppUsageInKbytes(int memoryAppUsageInKbytes) {
        this.memoryAppUsageInKbytes = memoryAppUsageInKbytes;
    }
}
