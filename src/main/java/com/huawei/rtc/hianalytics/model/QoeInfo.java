package com.huawei.rtc.hianalytics.model;

/**
 * The wireless QoE of the current network: round trip times (ms), rates and bandwidths
 * (kbit/s), loss rate, the number of usable networks and the index of the one in use
 * (QoeMetricsDate.PRIMARY_*). 0 where the device reports nothing.
 */
public class QoeInfo {
    public int ulRtt;

    public int dlRtt;

    public int ulRate;

    public int dlRate;

    public int channelIndex;

    public int ulBandwidth;

    public int dlBandwidth;

    public int channelNum;

    public int netQoeleveli;

    public int ulPkgLossRate;
}
