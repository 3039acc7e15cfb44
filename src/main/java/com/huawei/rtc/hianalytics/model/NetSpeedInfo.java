package com.huawei.rtc.hianalytics.model;

/**
 * Class NetSpeedInfo
 */
public class NetSpeedInfo {
    /**
     * app send avg
     */
    public long sendAvg = 0;

    /**
     * app received avg
     */
    public long receivedAvg = 0;

    /**
     * device send avg
     */
    public long sendGlobalAvg = 0;

    /**
     * device received avg
     */
    public long receivedGlobalAvg = 0;

    /**
     * All four rates are bytes per second and stay 0 when no valid sample exists.
     */
    @Override
    public String toString() {
        return "NetSpeedInfo{"
                + "sendAvg=" + sendAvg
                + ", receivedAvg=" + receivedAvg
                + ", sendGlobalAvg=" + sendGlobalAvg
                + ", receivedGlobalAvg=" + receivedGlobalAvg
                + '}';
    }
}
