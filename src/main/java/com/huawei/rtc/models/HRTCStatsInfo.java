package com.huawei.rtc.models;

/**
 * Call statistics handed to onLeaveRoom by the native engine.
 */
public class HRTCStatsInfo {
}
