package com.huawei.rtc;

/**
 * The media engine behind HRTCEngine.getMediaEngine.
 */
public interface IHRTCMediaEngine {
}
