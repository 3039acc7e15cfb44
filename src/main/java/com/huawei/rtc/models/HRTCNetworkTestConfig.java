package com.huawei.rtc.models;

/**
 * The settings of a network test, read by the native engine.
 */
public class HRTCNetworkTestConfig {
}
