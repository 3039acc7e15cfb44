package com.huawei.rtc.models;

import com.huawei.rtc.utils.HRTCEnums;

/**
 * One video encoder stream, read by the native engine: stream type, size in pixels, frame rate
 * range and bitrate range in kbit/s.
 */
public class HRTCVideoEncParam {
    private HRTCEnums.HRTCStreamType streamType;

    private int width;

    private int height;

    private int frameRate;

    private int minFrameRate;

    private int maxBitrate;

    private int minBitrate;

    public HRTCVideoEncParam(HRTCEnums.HRTCStreamType streamType, int width, int height, int frameRate,
        int minFrameRate, int maxBitrate, int minBitrate) {
        this.streamType = streamType;
        this.width = width;
        this.height = height;
        this.frameRate = frameRate;
        this.minFrameRate = minFrameRate;
        this.maxBitrate = maxBitrate;
        this.minBitrate = minBitrate;
    }
}
