/*
 * Wraps the system AudioManager so each query and change of output routing, speakerphone,
 * Bluetooth SCO and audio mode is logged before it returns. Most methods pass straight through to
 * AudioManager. Speakerphone state is the exception: setSpeakerphoneOn records the value and time
 * in static fields, and isSpeakerphoneOn reads them back for a short window. Because those fields
 * are static, the cache is shared by every instance of the wrapper.
 */
package com.huawei.allplatform.audiorouter;

import android.content.Context;
import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Handler;

import com.huawei.allplatform.utils.logger.Logger;

public class AudioManagerWrapper {
    private static final String TAG = "AudioManagerWrapper";

    /**
     * Length in milliseconds of the window after setSpeakerphoneOn during which isSpeakerphoneOn
     * answers from the cached value instead of the system.
     */
    private static final int INTERVAL_TIME = 500;

    private static boolean lastIsOn = true;
    /**
     * Zero until the first setSpeakerphoneOn. Until then every query goes to AudioManager, because
     * the current time is far past the window.
     */
    private static long lastSetTime = 0;

    private final AudioManager audioManager;

    public AudioManagerWrapper(Context context) {
        audioManager = (AudioManager)context.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
    }

    public AudioDeviceInfo[] getDevices() {
        // Only output devices are listed. Each type code is appended with a trailing comma for the
        // log line.
        AudioDeviceInfo[] audDevInfos = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
        StringBuilder devTypes = new StringBuilder("[");
        for (AudioDeviceInfo devInfo : audDevInfos) {
            devTypes.append(devInfo.getType()).append(",");
        }
        devTypes.append("]");
        Logger.i(TAG, "getDevices size:" + audDevInfos.length + " " + devTypes);

        return audDevInfos;
    }

    public int getMode() {
        int mode = audioManager.getMode();
        Logger.i(TAG, "getMode mode:" + mode);

        return mode;
    }

    public boolean isBluetoothA2dpOn() {
        boolean isOn = audioManager.isBluetoothA2dpOn();
        Logger.i(TAG, "isBluetoothA2dpOn on:" + isOn);

        return isOn;
    }

    public boolean isBluetoothScoOn() {
        boolean isOn = audioManager.isBluetoothScoOn();
        Logger.i(TAG, "isBluetoothScoOn on:" + isOn);

        return isOn;

    }

    public boolean isSpeakerphoneOn() {
        /// Within the interval time after the speaker was set,
        /// return the cached value that was set last
        if (System.currentTimeMillis() - lastSetTime < INTERVAL_TIME) {
            Logger.i(TAG, "isSpeakerphoneOn lastIsOn:" + lastIsOn);
            return lastIsOn;
        }
        // Outside the window the live system state is read. Example: after setSpeakerphoneOn(true)
        // at t=1000 ms, a call at t=1300 ms returns the cached true since 300 < 500, while a call
        // at t=1600 ms asks AudioManager again.
        boolean isOn = audioManager.isSpeakerphoneOn();
        Logger.i(TAG, "isSpeakerphoneOn on:" + isOn);

        return isOn;
    }

    public boolean isWiredHeadsetOn() {
        boolean isOn = audioManager.isWiredHeadsetOn();
        Logger.i(TAG, "isWiredHeadsetOn on:" + isOn);

        return isOn;
    }

    public void registerAudioDeviceCallback(AudioDeviceCallback callback, Handler handler) {
        audioManager.registerAudioDeviceCallback(callback, handler);
    }

    public void setBluetoothScoOn(boolean on) {
        audioManager.setBluetoothScoOn(on);
        Logger.i(TAG, "setBluetoothScoOn on:" + on);
    }

    public void setMode(int mode) {
        audioManager.setMode(mode);
        Logger.i(TAG, "setMode mode:" + mode);
    }

    public void setSpeakerphoneOn(boolean on) {
        audioManager.setSpeakerphoneOn(on);
        // The time and value are stored after the system call, so an isSpeakerphoneOn call within
        // 500 ms reports this value rather than the system's.
        lastSetTime = System.currentTimeMillis();
        lastIsOn = on;
        Logger.i(TAG, "setSpeakerphoneOn on:" + on);
    }

    public void startBluetoothSco() {
        audioManager.startBluetoothSco();
        Logger.i(TAG, "startBluetoothSco");
    }

    public void stopBluetoothSco() {
        audioManager.stopBluetoothSco();
        Logger.i(TAG, "stopBluetoothSco");
    }
}
