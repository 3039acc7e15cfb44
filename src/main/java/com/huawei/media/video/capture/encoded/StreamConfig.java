/*
 * Holds the encoding settings and runtime flags of one stream as a plain mutable object. The
 * constructor fills every field, turns the key-frame interval argument into a stored value, and
 * starts the capture size equal to the origin size. Setters then change single values, while the
 * origin size stays fixed because it has no setter.
 */
package com.huawei.media.video.capture.encoded;

/**************************************************
 * each stream has its own StreamConfig instance which hold the important parameters
 **************************************************/
public class StreamConfig {

    /**
     * Used whenever the requested interval is 5 or less.
     */
    private static final int DEFAULT_IFRAME_INTERVAL = 150;

    private int streamId;
    /**
     * Stored as given; getRealBitrate multiplies it by 1000.
     */
    private int bitrate;// user set value
    private int originWidth;
    private int originHeight;
    /**
     * Starts equal to originWidth and changes only through setCaptureWidth.
     */
    private int captureWidth;
    private int captureHeight;
    private int format;
    private int fps;

    private int iFrameInterval;

    // multi stream encoding mode
    private int svcMode;

    //if support or mandatory request IFrame for this stream
    private boolean requestIFrame;
    //the last request IFrame time.
    private long lastRequestIFrameTime;
    private boolean started;
    /**
     * Replaced by the constructor's bitrateModel argument, and no setter exists.
     */
    private int bitrateMode = 3;
    /**
     * Starts true and changes only through setFirstTimeAddStream.
     */
    private boolean isFirstTimeAddStream = true;

    public int getBitrate() {
        return bitrate;
    }

    public int getBitrateMode() {
        return bitrateMode;
    }

    public int getCaptureHeight() {
        return captureHeight;
    }

    public int getCaptureWidth() {
        return captureWidth;
    }

    public int getFormat() {
        return format;
    }

    public int getFps() {
        return fps;
    }

    /**
     * Returns the converted value, not the argument given to the constructor or setter.
     */
    public int getIFrameInterval() {
        return iFrameInterval;
    }

    public long getLastRequestIFrameTime() {
        return lastRequestIFrameTime;
    }

    public int getOriginHeight() {
        return originHeight;
    }

    public int getOriginWidth() {
        return originWidth;
    }

    /**
     * Multiplies in int arithmetic, so 512 gives 512000. A stored bitrate above 2147483 overflows.
     */
    public int getRealBitrate() {
        return bitrate * 1000;
    }

    public boolean getRequestIFrame() {
        return requestIFrame;
    }

    public int getStreamId() {
        return streamId;
    }

    public int getSvcMode() {
        return svcMode;
    }

    public boolean isFirstTimeAddStream() {
        return isFirstTimeAddStream;
    }

    public boolean isStarted() {
        return started;
    }

    public void setBitrate(int bitrate) {
        this.bitrate = bitrate;
    }

    public void setCaptureHeight(int captureHeight) {
        this.captureHeight = captureHeight;
    }

    public void setCaptureWidth(int captureWidth) {
        this.captureWidth = captureWidth;
        
    }

    public void setFirstTimeAddStream(boolean isFirstTimeAddStream) {
        this.isFirstTimeAddStream = isFirstTimeAddStream;
    }

    public void setFormat(int format) {
        this.format = format;
    }

    public void setFps(int fps) {
        this.fps = fps;
    }

    public void setIFrameInterval(int iFrameInterval) {
        // Uses the same conversion as the constructor: 3 becomes 150, and 10 becomes 300 (10 *
        // 30).
        this.iFrameInterval = iFrameInterval <= 5 ? StreamConfig.DEFAULT_IFRAME_INTERVAL : iFrameInterval * 30;
    }

    public void setLastRequestIFrameTime(long lastRequestIFrameTime) {
        this.lastRequestIFrameTime = lastRequestIFrameTime;
    }

    public void setRequestIFrame(boolean requestIFrame) {
        this.requestIFrame = requestIFrame;
    }

    public void setStarted(boolean started) {
        this.started = started;
    }

    public void setStreamId(int streamId) {
        this.streamId = streamId;
    }

    public void setSvcMode(int svcMode) {
        this.svcMode = svcMode;
    }

    public StreamConfig(int streamId, int bitrate, int originWidth, int originHeight, int format, int fps, int iFrameInterval, int svcMode, int bitrateModel) {
        super();
        this.streamId = streamId;
        this.bitrate = bitrate;
        this.originWidth = originWidth;
        this.originHeight = originHeight;
        this.format = format;
        this.fps = fps;
        this.iFrameInterval = iFrameInterval <= 5 ? StreamConfig.DEFAULT_IFRAME_INTERVAL : iFrameInterval * 30;
        this.svcMode = svcMode;
        this.captureWidth = originWidth;
        this.captureHeight = originHeight;
        // Stays -1 until setLastRequestIFrameTime stores a time.
        this.lastRequestIFrameTime = -1;
        this.started = false;
        this.bitrateMode = bitrateModel;

    }

}
