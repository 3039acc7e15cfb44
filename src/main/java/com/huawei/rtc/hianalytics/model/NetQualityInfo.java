/*
 * Holds one WiFi signal reading: the raw RSSI, which defaults to -113, and a signal level, which
 * defaults to 0, on a scale of LEVEL_NUM steps.
 */
package com.huawei.rtc.hianalytics.model;

/**
 * Class NetQualityInfo
 */
public class NetQualityInfo {
    /**
     * level num
     */
    public static final int LEVEL_NUM = 5;

    /**
     * wifi rssi
     */
    public int rssi = -113;

    /**
     * wifi level
     */
    public int level = 0;

    @Override
    public String toString() {
        return "WiFiQuality{"
                + "rssi=" + rssi
                + ", level=" + level
                + '}';
    }
}
