package com.huawei.rtc.models;

/**
 * The network bandwidth limits, read by the native engine.
 */
public class HRTCNetworkBandwidth {
}
