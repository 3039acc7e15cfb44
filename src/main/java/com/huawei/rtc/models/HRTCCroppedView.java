package com.huawei.rtc.models;

/**
 * A cropped part of the local view, read by the native engine.
 */
public class HRTCCroppedView {
}
