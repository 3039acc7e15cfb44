/*
 * Carries the description of an audio frame: its type, two rate values, sample width and channel
 * count. The constructor sets all five, and accessors then read or change them. The frame type is
 * held as an enum but exchanged as its int ordinal in both directions.
 */
package com.huawei.rtc.models;

import com.huawei.rtc.utils.HRTCEnums;

public class HRTCAudioFrameParam{
    private HRTCEnums.HRTCAudioFrameType frameType;
    private int sampleRate;     //samples per second
    /**
     * Stored separately from sampleRate; neither value is derived from the other.
     */
    private int samplesPerSec;
    private int bytesPerSample;     //bytes per sample
    private int channels;  //number of channels

    public HRTCAudioFrameParam(HRTCEnums.HRTCAudioFrameType frameType, int sampleRate, int samplesPerSec, int bytesPerSample, int channels) {
        this.frameType = frameType;
        this.sampleRate = sampleRate;
        this.samplesPerSec = samplesPerSec;
        this.bytesPerSample = bytesPerSample;
        this.channels = channels;
    }

    public int getBytesPerSample() {
        return bytesPerSample;
    }

    public int getChannels() {
        return channels;
    }

    /**
     * Returns the constant's declaration index, so reordering HRTCAudioFrameType changes the
     * numbers callers see; throws NullPointerException if a null type was passed to the
     * constructor.
     */
    public int getFrameType() {
        return frameType.ordinal();
    }

    public int getSampleRate() {
        return sampleRate;
    }

    public int getSamplesPerSec() {
        return samplesPerSec;
    }

    public void setBytesPerSample(int bytesPerSample) {
        this.bytesPerSample = bytesPerSample;
    }

    public void setChannels(int channels) {
        this.channels = channels;
    }

    /**
     * Maps an ordinal back to the enum constant. Any value below zero, or not less than the number
     * of constants, is ignored and the previous type is kept; for example, -1 leaves the field
     * unchanged.
     */
    public void setFrameType(int frameType) {
        if (frameType < 0 || frameType >= HRTCEnums.HRTCAudioFrameType.values().length) {
            return;
        }
        this.frameType = HRTCEnums.HRTCAudioFrameType.values()[frameType];
    }

    public void setSampleRate(int sampleRate) {
        this.sampleRate = sampleRate;
    }

    public void setSamplesPerSec(int samplesPerSec) {
        this.samplesPerSec = samplesPerSec;
    }

}
