package com.huawei.rtc.internal;

import com.huawei.rtc.HRTCConnection;
import com.huawei.rtc.IHRTCConnectionEventHandler;

/**
 * A native connection made on the engine's handle. It is ready when the native side gave it a
 * handle of its own.
 */
public class HRTCConnectionImpl extends HRTCConnection {
    private long mConnectionPtr;

    public HRTCConnectionImpl(long nativePtr, String roomId, IHRTCConnectionEventHandler eventHandler) {
        mConnectionPtr = jniCreateConnection(nativePtr, roomId, eventHandler);
    }

    public boolean isReady() {
        return mConnectionPtr != 0;
    }

    @Override
    public void release() {
        if (mConnectionPtr != 0) {
            jniReleaseConnection(mConnectionPtr);
            mConnectionPtr = 0;
        }
    }

    private native long jniCreateConnection(long nativePtr, String roomId, IHRTCConnectionEventHandler eventHandler);

    private native void jniReleaseConnection(long connectionPtr);
}
