/*
 * Turns route modes into Android AudioManager calls: 0 speaker, 1 earpiece, 2 wired headset and 3
 * Bluetooth, with scenario 0 selecting communication mode and 1 normal mode.
 * audioRouteChangeWithMode dispatches by mode, and each switch is queued as a task on one
 * single-thread executor, so switches run in submission order off the caller's thread. Wired and
 * Bluetooth headset flags are read once in the constructor and afterwards change only through
 * their setters, while the Bluetooth link state used by the speaker and earpiece checks is read
 * live from the adapter and AudioManager.
 */
package com.huawei.allplatform.audiorouter;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.media.AudioManager;

import com.huawei.allplatform.utils.logger.Logger;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * RouterChangeHelper
 */
public class RouterChangeHelper {
    private static final String TAG = "RouterChangeHelper";

    private AudioManager audioManager;

    /**
     * With one worker thread, the 500 ms sleep in setBluetoothA2dpOn holds back every task queued
     * after it.
     */
    private Executor singleThreadExecutor;

    private boolean isWireHeadSetConnected;

    private boolean isBluetoothHeadSetConnected;

    public RouterChangeHelper(AudioManager mAudioManager) {
        this.audioManager = mAudioManager;
        // Any failure, such as a device without a default Bluetooth adapter, leaves both flags
        // false, even a wired state already read.
        try {
            isWireHeadSetConnected = audioManager.isWiredHeadsetOn();
            isBluetoothHeadSetConnected =
                BluetoothAdapter.getDefaultAdapter().getProfileConnectionState(BluetoothProfile.HEADSET)
                    != BluetoothProfile.STATE_DISCONNECTED;
        } catch (Exception e) {
            Logger.e(TAG, "getProfileConnectionState error: " + e.getMessage());
            isBluetoothHeadSetConnected = false;
            isWireHeadSetConnected = false;
        }
        singleThreadExecutor = Executors.newSingleThreadExecutor();
        Logger.i(TAG, "WireHeadSetConnected: " + isWireHeadSetConnected + ", BluetoothHeadSetConnected: "
            + isBluetoothHeadSetConnected);
    }

    /**
     * Scenario 0 enters communication mode and requests SCO, which setBluetoothScoService starts
     * only during a call; any other scenario enters normal mode and routes to A2DP.
     */
    private void changeToBlueTooth(final int scenario) {
        Logger.i(TAG, "changeToBlueTooth scenario:" + scenario);

        Runnable task = null;

        //switch to bluetooth
        if (scenario == 0) {
            task = new Runnable() {
                @Override
                public void run() {
                    // Read before setMode only so the log shows the mode before and after.
                    int currentMode = audioManager.getMode();
                    audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                    enableBluetooth(true);
                    Logger.i(TAG, "audioManager.setMode : scenario is " + scenario + ", current Mode is " + currentMode
                        + ", target mode is " + audioManager.getMode());
                }
            };
        } else {
            task = new Runnable() {
                @Override
                public void run() {
                    int currentMode = audioManager.getMode();
                    audioManager.setMode(AudioManager.MODE_NORMAL);
                    setBluetoothA2dpOn();
                    Logger.i(TAG, "audioManager.setMode : scenario is " + scenario + ", current Mode is " + currentMode
                        + ", target mode is " + audioManager.getMode());
                }
            };
        }

        singleThreadExecutor.execute(task);
    }

    private void changeToEarpieceMode(final int scenario) {
        Logger.i(TAG, "changeToEarpieceMode scenario:" + scenario + " ,isBluetoothConnected: "
            + isBluetoothConnected());

        // The Bluetooth check runs on the caller's thread at queuing time; with Bluetooth
        // connected nothing is queued at all.
        if (!isBluetoothConnected()) {
            singleThreadExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    setAudioMode(scenario);
                    audioManager.setSpeakerphoneOn(false);
                }
            });

            // Logged when the task is queued, not when it finishes.
            Logger.i(TAG, "changeToEarpieceMode setSpeakerphoneOn done ");
        }
    }

    private void changeToSpeakerMode(final int scenario) {
        Logger.i(TAG, "changeToSpeakerMode scenario:" + scenario + " ,isBluetoothConnected: "
            + isBluetoothConnected());

        if (!isBluetoothConnected()) {
            singleThreadExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    setAudioMode(scenario);
                    audioManager.setSpeakerphoneOn(true);
                }
            });
            Logger.i(TAG, "changeToSpeakerMode setSpeakerphoneOn done ");
        }
    }

    /**
     * Wired wins when both flags are set: 1 wired, 2 Bluetooth, 0 neither, from the cached flags
     * only.
     */
    private int isHeadSetOrBluetoothConnect() {
        if (isWireHeadSetConnected) {
            return 1;
        }

        if (isBluetoothHeadSetConnected) {
            return 2;
        }

        return 0;
    }

    /**
     * Negative scenarios are ignored, 0 means communication and 1 normal mode, and other positive
     * values only log; setMode is called only when the current mode differs.
     */
    private void setAudioMode(int scenario) {
        if (scenario < 0) {
            Logger.i(TAG, "Invalid scenario: " + scenario);
            return;
        }

        int currentMode = audioManager.getMode();
        Logger.i(TAG, "Begin: audioManager.setMode ");

        if (scenario == 0) {
            if (currentMode != AudioManager.MODE_IN_COMMUNICATION) {
                audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            }
        } else if (scenario == 1) {
            if (currentMode != AudioManager.MODE_NORMAL) {
                audioManager.setMode(AudioManager.MODE_NORMAL);
            }
        }

        Logger.i(TAG, "End: audioManager.setMode : scenario is " + scenario + ", current Mode is " + currentMode
            + ", target mode is " + audioManager.getMode());
    }

    /**
     * Modes outside 0 to 3 are ignored, and the headset switch ignores scenario.
     */
    public void audioRouteChangeWithMode(int mode, int scenario) {
        Logger.i(TAG, "audio router change - mode:" + mode + ", scenario:" + scenario);

        switch (mode) {
            case 0:
                changeToSpeakerMode(scenario);
                break;
            case 1:
                changeToEarpieceMode(scenario);
                break;
            case 2:
                changeToHeadsetMode();
                break;
            case 3:
                changeToBlueTooth(scenario);
                break;
            default:
                break;
        }
    }

    /**
     * Stops SCO and turns the speaker off but leaves the audio mode as it is.
     */
    public void changeToHeadsetMode() {
        Logger.i(TAG, "changeToHeadsetMode create ");
        singleThreadExecutor.execute(new Runnable() {
            @Override
            public void run() {
                //switch to headset
                enableBluetooth(false);
                audioManager.setSpeakerphoneOn(false);
            }
        });
        Logger.i(TAG, "changeToHeadsetMode setSpeakerphoneOff done ");
    }

    /**
     * Always returns 0, the only value setBluetoothScoService gives.
     */
    public int enableBluetooth(boolean isEnable) {
        Logger.i(TAG, "====>enableBluetooth is enable: " + isEnable);
        return setBluetoothScoService(isEnable);
    }

    /**
     * Values other than 0 and 1 leave SCO untouched.
     */
    public void enableBluetoothSco(int mode) {
        if (mode == 1) {
            audioManager.setBluetoothScoOn(true);
        } else if (mode == 0) {
            audioManager.setBluetoothScoOn(false);
        }
    }

    public boolean isBluetoothConnected() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

        if (adapter == null || !adapter.isEnabled()) {
            return false;
        }
        // In communication mode the SCO state decides; otherwise the A2DP state does. A missing or
        // disabled adapter always gives false.
        if (audioManager.getMode() == AudioManager.MODE_IN_COMMUNICATION) {
            return audioManager.isBluetoothScoOn();
        } else {
            return audioManager.isBluetoothA2dpOn();
        }
    }

    public boolean isBluetoothHeadSetConnected() {
        return isBluetoothHeadSetConnected;
    }

    /**
     * isWireHeadSetConnected
     *
     * @return boolean
     */
    public boolean isWireHeadSetConnected() {
        return isWireHeadSetConnected;
    }

    /**
     * setBluetoothA2dpOn
     */
    public void setBluetoothA2dpOn() {
        Logger.i(TAG, "setBluetoothA2dpOn ");
        try {
            // SCO is switched off and stopped, then the task waits 500 ms before routing
            // normal-mode audio to A2DP; an interrupt during the wait skips the setRouting call.
            audioManager.setBluetoothScoOn(false);
            audioManager.stopBluetoothSco();
            Logger.i(TAG, "setBluetoothA2dpOn isBluetoothScoOn = " + audioManager.isBluetoothScoOn());
            Thread.sleep(500);
            audioManager.setRouting(
                AudioManager.MODE_NORMAL,
                AudioManager.ROUTE_BLUETOOTH_A2DP,
                AudioManager.ROUTE_BLUETOOTH_SCO);
        } catch (InterruptedException e) {
            Logger.e(TAG, "exception ", e);
        }
    }

    /**
     * Only updates the cached flag read by isHeadSetOrBluetoothConnect and the getter; no route
     * change follows.
     */
    public void setBluetoothHeadSetConnected(boolean isBluetoothHeadSetConnected) {
        this.isBluetoothHeadSetConnected = isBluetoothHeadSetConnected;
    }

    /**
     * SCO is started only when enabling while HWAudioManager reports a call in progress; enabling
     * outside a call does nothing, and disabling always stops SCO.
     */
    public int setBluetoothScoService(boolean isEnable) {
        if (isEnable && HWAudioManager.getInstance().getInCall()) {
            this.audioManager.startBluetoothSco();
            Logger.i(TAG, "setBluetoothScoService 启动蓝牙 ");
        } else if (isEnable) {
            return 0;
        } else {
            this.audioManager.stopBluetoothSco();
            Logger.i(TAG, "setBluetoothScoService 关闭蓝牙 ");
        }

        return 0;
    }

    /**
     * setWireHeadSetConnected
     *
     * @param isWireHeadSetConnected boolean
     */
    public void setWireHeadSetConnected(boolean isWireHeadSetConnected) {
        this.isWireHeadSetConnected = isWireHeadSetConnected;
    }
}
