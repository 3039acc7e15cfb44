package com.huawei.rtc.models;

import lombok.Getter;
import lombok.Setter;

/**
 * The output of a transcoded RTMP publish: video size, bitrate (kbit/s), frame rate and GOP,
 * audio sample rate, bitrate and channels, and the layout template. startPublishStream checks
 * the ranges.
 */
@Getter
@Setter
public class HRTCRtmpConfig {
    private int width;

    private int height;

    private int videoBitrate;

    private int videoFramerate;

    private int videoGop;

    private int audioSampleRate;

    private int audioBitrate;

    private int audioChannels;

    private int tmplate;
}
