/*
 * A plain mutable bean of nine int settings, with one getter and one setter for each. Nothing is
 * checked or derived here: every setter stores its argument unchanged. A field that is never set
 * keeps Java's default of 0, so a caller that skips a setter passes 0 for that setting.
 */
package com.huawei.rtc.models;

/**
 * The output of a transcoded RTMP publish: video size, bitrate (kbit/s), frame rate and GOP,
 * audio sample rate, bitrate and channels, and the layout template. startPublishStream checks
 * the ranges.
 */
public class HRTCRtmpConfig {
    /**
     * Width and height are stored separately with no aspect check, and a value of 0 or a negative
     * one is kept as given.
     */
    private int width;

    private int height;

    private int videoBitrate;

    private int videoFramerate;

    private int videoGop;

    private int audioSampleRate;

    private int audioBitrate;

    private int audioChannels;

    /**
     * The field and both accessors all use the name tmplate, so callers must go through getTmplate
     * and setTmplate.
     */
    private int tmplate;

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public int getVideoBitrate() {
        return videoBitrate;
    }

    public void setVideoBitrate(int videoBitrate) {
        this.videoBitrate = videoBitrate;
    }

    public int getVideoFramerate() {
        return videoFramerate;
    }

    public void setVideoFramerate(int videoFramerate) {
        this.videoFramerate = videoFramerate;
    }

    public int getVideoGop() {
        return videoGop;
    }

    public void setVideoGop(int videoGop) {
        this.videoGop = videoGop;
    }

    public int getAudioSampleRate() {
        return audioSampleRate;
    }

    public void setAudioSampleRate(int audioSampleRate) {
        this.audioSampleRate = audioSampleRate;
    }

    public int getAudioBitrate() {
        return audioBitrate;
    }

    public void setAudioBitrate(int audioBitrate) {
        this.audioBitrate = audioBitrate;
    }

    public int getAudioChannels() {
        return audioChannels;
    }

    public void setAudioChannels(int audioChannels) {
        this.audioChannels = audioChannels;
    }

    public int getTmplate() {
        return tmplate;
    }

    public void setTmplate(int tmplate) {
        this.tmplate = tmplate;
    }
}
