/*
 * Pairs an RTMP configuration with a list of per-user stream selections. Both fields are public,
 * and the setters store the given objects by reference without copying them.
 */
package com.huawei.rtc.models;

import java.util.List;

public class HRTCTranscodeConfig {
    public HRTCRtmpConfig config;
    public List<HRTCUserStreamType> userStreamTypeList;

    public HRTCRtmpConfig getConfig() {
        return config;
    }

    public List<HRTCUserStreamType> getUserStreamTypeList() {
        return userStreamTypeList;
    }

    public void setConfig(HRTCRtmpConfig config) {
        this.config = config;
    }

    public void setUserStreamTypeList(List<HRTCUserStreamType> userStreamTypeList) {
        this.userStreamTypeList = userStreamTypeList;
    }
}
