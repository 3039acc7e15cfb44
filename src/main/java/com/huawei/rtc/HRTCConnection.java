package com.huawei.rtc;

/**
 * A connection to a further room, made by HRTCEngine.createConnection.
 */
public abstract class HRTCConnection {
    /**
     * Releases the native connection; the engine calls it on destroy.
     */
    public abstract void release();
}
