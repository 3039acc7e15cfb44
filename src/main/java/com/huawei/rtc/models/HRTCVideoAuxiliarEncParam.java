/*
 * An immutable value of four ints, set once in the constructor in the order frame rate, width,
 * height, bitrate. Because all four are int, swapped arguments still compile, so callers must keep
 * that order.
 */
package com.huawei.rtc.models;

/**
 * Encoder settings of the auxiliary (screen share) stream.
 */
public class HRTCVideoAuxiliarEncParam {
    private int frameRate;

    private int width;

    private int height;

    private int bitrate;

    public HRTCVideoAuxiliarEncParam(int frameRate, int width, int height, int bitrate) {
        this.frameRate = frameRate;
        this.width = width;
        this.height = height;
        this.bitrate = bitrate;
    }

    public int getFrameRate() {
        return frameRate;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getBitrate() {
        return bitrate;
    }
}
