package com.huawei.rtc.hianalytics.event;

import com.alibaba.fastjson.JSON;

/**
 * One wireless QoE sample as HwRtcTaskManager reports it to the native side, as JSON.
 */
public class EventQoe {
    public int wifiLevel;

    public int wifiRssi;

    public int ulRtt;

    public int dlRtt;

    public int ulRate;

    public int dlRate;

    public int channelIndex;

    public int ulBandwidth;

    public int dlBandwidth;

    public int channelNum;

    public int netQoeLevel;

    public int ulPkgLossRate;

    /**
     * The fields as a JSON object, keyed by field name.
     *
     * @return the JSON text
     */
    public String toJson() {
        return JSON.toJSONString(this);
    }
}
