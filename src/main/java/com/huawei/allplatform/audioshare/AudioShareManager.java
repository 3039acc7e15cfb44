/*
 * Runs a single background recording loop that captures shared audio through AudioShareRecord and
 * pushes each full 10 ms frame to HRTCPlatFormAndroid. The process-wide instance starts the loop
 * only when sharing is enabled and a MediaProjection has been set. enableAudioShare and
 * setMediaProjection update their state under LOCK and call trigger, which starts or stops sharing
 * to match. The volatile recording flag is shared between callers and the worker thread: start
 * sets it, stop clears it to end the loop, and the worker clears it when it exits.
 */
package com.huawei.allplatform.audioshare;

import android.media.projection.MediaProjection;
import android.os.Build;

import com.huawei.allplatform.HRTCPlatFormAndroid;
import com.huawei.allplatform.utils.logger.Logger;
import com.huawei.rtc.utils.HRTCEnums;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class AudioShareManager {
    private static final String TAG = "AudioShareManager";

    /**
     * volatile so the double-checked creation in getInstance publishes a fully built object.
     */
    private static volatile AudioShareManager instance;
    /**
     * Serialises the public setters so a state change and the start or stop it triggers do not
     * interleave. getInstance locks on the class instead.
     */
    private static final Object LOCK = new Object();

    private ExecutorService recordExecutor = null;
    private Future<Integer> future = null;

    private volatile MediaProjection mediaProj = null;
    private volatile boolean enabled = false;
    private volatile boolean recording = false;
    /**
     * One object for the manager's lifetime; setAudioShareParams changes its sampleRate in place.
     */
    private volatile AudioShareParams params = AudioShareParams.getDefaultParams();

    private AudioShareManager() {
        Logger.i(TAG, "new AudioShareManager instance");
    }

    private int getBufferLength(AudioShareParams params) {
        if (params == null) {
            return 0;
        }
        // One 10 ms frame. With 16000 Hz, 1 channel and 2 bytes per sample, 16000 / 100 * 1 * 2 =
        // 320 bytes; at 48000 Hz it is 960 bytes. Null params give 0.
        int buffLen = params.sampleRate / 100 * params.channels * params.bytesPerSample;
        Logger.i(TAG, "the length of buff is " + buffLen);
        return buffLen;
    }

    public static AudioShareManager getInstance() {
        if (instance == null) {
            synchronized (AudioShareManager.class) {
                if (instance == null) {
                    instance = new AudioShareManager();
                }
            }
        }
        return instance;
    }

    private int selfRecordingProc(AudioShareParams params) {
        int countTimes = 0;
        AudioShareRecord audioShareRecord = new AudioShareRecord(null, params, mediaProj);

        Logger.i(TAG, "print audioShareParam params: " + params.toString());
        int ret = audioShareRecord.start();
        // A failed start becomes the task's result without entering the loop.
        if (ret != 0) {
            Logger.e(TAG, "audioShareRecord.start failed: " + ret);
            return ret;
        }

        int buffLen = getBufferLength(params);
        byte[] buffer = new byte[buffLen];

        // Each pass reads one frame, and the loop runs until another thread clears recording.
        while (recording) {
            // Read audio data and skip reads that do not fill the buffer
            int length = audioShareRecord.read(buffer, buffLen);
            // Counts every read, full or short, and is used only in the log.
            countTimes++;
            if (length != buffLen) {
                Logger.i(TAG, "audioShareRecord failed: " + length + ", count = " + countTimes);
                continue;
            }
            // The same buffer is reused for every frame, so the next read overwrites it after this
            // call returns.
            HRTCPlatFormAndroid.pushAudioShareData(buffer, length, params.sampleRate, params.samplesPerChannel, params.channels);
        }

        // Finally, stop proc
        audioShareRecord.stop();
        return 0;
    }

    private void startAudioShare() {
        Logger.i(TAG, "start Audio Share --> begin");

        // Below API level 29 nothing starts and recording stays false.
        if (Build.VERSION.SDK_INT < 29) { // VERSION_CODES.Q
            Logger.e(TAG, "INVALID Android SDK Version: " + Build.VERSION.SDK_INT);
            return;
        }

        // A second start while the loop is running is ignored.
        if (recording) {
            Logger.e(TAG, "Audio-Share-Record thread is running, so return. Please execute STOP firstly");
            return;
        }

        // An executor left from an earlier run is shut down before a new one replaces it.
        if (recordExecutor != null) {
            recordExecutor.shutdown();
        }

        // A single worker thread. Daemon threads do not keep the JVM alive once all other threads
        // end.
        recordExecutor = new ThreadPoolExecutor(1, 1, 10000,
            TimeUnit.MILLISECONDS, new LinkedBlockingDeque<>(), new ThreadFactory() {
            @Override
            public Thread newThread(Runnable runnable) {
                Thread thread = new Thread(runnable, "HRTCAudioShare");
                if (!thread.isDaemon()) {
                    thread.setDaemon(true);
                }
                return thread;
            }
        });
        // recording is set here, before the task is submitted, so stop and a second start see it
        // at once.
        recording = true;
        future = recordExecutor.submit(new Callable<Integer>() {
            @Override
            public Integer call() {
                int RetCode = 0;
                try {
                    Logger.i(TAG, "Enter shareRecordingProc");

                    /// do proc
                    RetCode = selfRecordingProc(params);


                    Logger.i(TAG, "Leave shareRecordingProc. ret = " + RetCode);
                } catch (Exception e) {
                    Logger.e(TAG, "shareRecordingProc Exception: " + e.getMessage());
                } finally {
                    // Cleared in finally, so a failed start, an exception or a normal exit all let
                    // the next startAudioShare proceed.
                    recording = false;
                }
                return RetCode;
            }
        });

        Logger.i(TAG, "start Audio Share <-- end");
    }

    private void stopAudioShare() {
        Logger.i(TAG, "stop Audio Share --> begin");

        // Nothing to do when no loop is running and no executor exists.
        if (!recording && recordExecutor == null) {
            Logger.e(TAG, "Audio-Share-Record thread is already stopped");
            return;
        }

        if (future != null && !future.isDone()) {
            Logger.i(TAG, "stop Audio-Share-Record Future");
            try {
                // Clearing recording ends the read loop. The wait is bounded by
                // params.stopTimeout, 2000 ms by default, and a timeout is logged but not
                // rethrown.
                recording = false;
                int ret = future.get(params.stopTimeout, TimeUnit.MILLISECONDS);
                Logger.i(TAG, "stop Audio-Share-Record Future. ret = " + ret);
            } catch (Exception e) {
                Logger.e(TAG, "stop Audio-Share-Record Future Exception: " + e.getMessage());
            }
        }
        future = null;

        if (recordExecutor != null && !recordExecutor.isShutdown()) {
            Logger.i(TAG, "stop Audio-Share-Record Executor");
            // shutdown lets a running task finish but accepts no new ones.
            recordExecutor.shutdown();
        }
        recordExecutor = null;

        Logger.i(TAG, "stop Audio Share <-- end");
    }

    private void trigger() {
        // Starts only when sharing is enabled and a projection is present. Any other combination,
        // such as a null projection, stops sharing.
        if (enabled && mediaProj != null) {
            startAudioShare();
        } else {
            stopAudioShare();
        }
    }

    public int enableAudioShare(boolean  enable) {
        // When checkVersion fails, 90000065 is returned and the enabled flag is left as it was.
        if (!AudioShareRecord.checkVersion()) {
            return 90000065;
        }

        synchronized (LOCK) {
            enabled = enable;
            trigger();
        }

        return 0;
    }

    public boolean isAudioShareEnabled() {
        return enabled;
    }

    public boolean isRecording() {
        return recording;
    }

    public void setAudioShareParams(HRTCEnums.HRTCAudioSceneType audioSceneType) {
        synchronized (LOCK) {
            // Only sampleRate changes: 16000 for the default scene, 48000 for any other. The
            // buffer length is computed when the loop starts, so the new rate sizes frames from
            // the next start.
            params.sampleRate = audioSceneType == HRTCEnums.HRTCAudioSceneType.HRTC_AUDIO_SCENE_DEFAULT ? 16000 : 48000;
            Logger.i(TAG, "Audio Scene Type is " + audioSceneType + ", so sampleRate is " + params.sampleRate);
        }
    }

    public void setMediaProjection(MediaProjection projection) {

        synchronized (LOCK) {
            // Setting null stops sharing through trigger even while sharing is enabled.
            mediaProj = projection;
            trigger();
        }

    }
}
