package com.huawei.media.video;

/**
 * One capture mode a camera offers: size, top frame rate and raw pixel format.
 */
public class CaptureCapabilityAndroid {
    public int width = 0;
    public int height = 0;
    public int maxFPS = 0;
    public int videoRawType = 0;
}
