package com.huawei.rtc.internal;

import com.huawei.rtc.IHRTCMediaEngine;

/**
 * The media engine on the engine's native handle.
 */
public class HRTCMediaEngineImpl implements IHRTCMediaEngine {
    private final long mNativePtr;

    public HRTCMediaEngineImpl(long nativePtr) {
        mNativePtr = nativePtr;
    }
}
