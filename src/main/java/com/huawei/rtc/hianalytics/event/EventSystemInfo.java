package com.huawei.rtc.hianalytics.event;

/**
 * Memory use of the app (bytes and percent of the device) and of the device (percent).
 */
public class EventSystemInfo {
    public long appMem;

    public float appMemRatio;

    public float memRatio;
}
