package com.huawei.rtc;

/**
 * Events of one connection made by HRTCEngine.createConnection, called by the native engine.
 */
public abstract class IHRTCConnectionEventHandler {
}
