package com.huawei.allplatform.audioshare;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioPlaybackCaptureConfiguration;
import android.media.AudioRecord;
import android.media.projection.MediaProjection;
import android.os.Build;

import com.huawei.allplatform.utils.logger.Logger;

/**
 * Records what other apps play (media, game and unknown usages) through the screen projection,
 * as 16-bit PCM in the given rate and channels. Needs API 29.
 */
public class AudioShareRecord {
    private static final String TAG = "AudioShareRecord";

    private final Context context;

    private final AudioShareParams params;

    private final MediaProjection projection;

    private AudioRecord record;

    /**
     * @param context the context the recording belongs to, or null
     * @param params rate and channels
     * @param projection the granted projection
     */
    public AudioShareRecord(Context context, AudioShareParams params, MediaProjection projection) {
        this.context = context;
        this.params = params;
        this.projection = projection;
    }

    /**
     * Whether playback capture exists on this device.
     *
     * @return true from API 29
     */
    public static boolean checkVersion() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    }

    /**
     * Starts recording.
     *
     * @return 0, or -1 when there is no projection or the recorder does not start
     */
    @SuppressLint("MissingPermission")
    public int start() {
        if (!checkVersion() || projection == null) {
            return -1;
        }
        AudioPlaybackCaptureConfiguration config = new AudioPlaybackCaptureConfiguration.Builder(projection)
            .addMatchingUsage(AudioAttributes.USAGE_MEDIA)
            .addMatchingUsage(AudioAttributes.USAGE_GAME)
            .addMatchingUsage(AudioAttributes.USAGE_UNKNOWN)
            .build();
        AudioFormat format = new AudioFormat.Builder()
            .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
            .setSampleRate(params.sampleRate)
            .setChannelMask(params.channels == 2 ? AudioFormat.CHANNEL_IN_STEREO : AudioFormat.CHANNEL_IN_MONO)
            .build();
        try {
            AudioRecord.Builder builder = new AudioRecord.Builder().setAudioFormat(format)
                .setAudioPlaybackCaptureConfig(config);
            if (context != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                builder.setContext(context);
            }
            record = builder.build();
            record.startRecording();
        } catch (RuntimeException e) {
            Logger.e(TAG, "start failed: " + e.getMessage());
            if (record != null) {
                record.release();
                record = null;
            }
            return -1;
        }
        if (record.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
            record.release();
            record = null;
            return -1;
        }
        return 0;
    }

    /**
     * Reads recorded bytes, blocking until length bytes came or an error.
     *
     * @param buffer where to
     * @param length how many bytes
     * @return the bytes read, or a negative AudioRecord error
     */
    public int read(byte[] buffer, int length) {
        return record.read(buffer, 0, length);
    }

    /**
     * Stops and releases the recorder.
     */
    public void stop() {
        if (record != null) {
            record.stop();
            record.release();
            record = null;
        }
    }
}
