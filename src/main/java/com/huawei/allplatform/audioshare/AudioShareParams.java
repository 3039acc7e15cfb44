/*
 * Holds the audio format and stop timeout for audio sharing as public mutable fields. The defaults
 * are 16 kHz mono 16-bit audio in 10 ms frames, with a 2000 ms stop wait.
 */
package com.huawei.allplatform.audioshare;

public class AudioShareParams {
    public int sampleRate;
    public int samplesPerChannel;
    public int channels;
    public int bytesPerSample;
    /**
     * Milliseconds AudioShareManager waits for the recording task to finish when stopping.
     */
    public long stopTimeout;

    public AudioShareParams() {
        sampleRate = 16000;
        samplesPerChannel = 160;
        channels = 1;
        bytesPerSample = 2;
        stopTimeout = 2000;
    }

    public static AudioShareParams getDefaultParams() {
        AudioShareParams params = new AudioShareParams();
        params.sampleRate = 16000 ;
        // 16000 / 100 = 160 samples per channel, one 10 ms frame, the same as the constructor's
        // fixed value.
        params.samplesPerChannel = params.sampleRate /100;
        params.channels = 1;
        params.bytesPerSample = 2;
        params.stopTimeout = 2000;
        return params;
    }

    @Override
    public String toString() {
        return "AudioShareParams{" +
                "sampleRate=" + sampleRate +
                ", samplesPerChannel=" + samplesPerChannel +
                ", channels=" + channels +
                ", bytesPerSample=" + bytesPerSample +
                ", stopTimeout=" + stopTimeout +
                '}';
    }
}
