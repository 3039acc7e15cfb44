package com.huawei.media.video.capture;

/**
 * One encoded stream the camera is asked for: size, frame rate, bit rate (kbps) and key frame
 * interval.
 */
public class StreamResolution {
    private final int width;
    private final int height;
    private final int frameRate;
    private final int bitRate;
    private final int iFrameInterval;

    public StreamResolution(int width, int height, int frameRate, int bitRate, int iFrameInterval) {
        this.width = width;
        this.height = height;
        this.frameRate = frameRate;
        this.bitRate = bitRate;
        this.iFrameInterval = iFrameInterval;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getFrameRate() {
        return frameRate;
    }

    public int getBitRate() {
        return bitRate;
    }

    public int getIFrameInterval() {
        return iFrameInterval;
    }
}
