/*
 * Keeps the device's audio output route (route codes 0 speaker, 1 earpiece, 2 wired headset, 3
 * Bluetooth) in step with hardware and call events through one shared instance. init builds the
 * AudioManager, a RouterChangeHelper that applies routes and tracks headset flags, and an
 * AudioDirector that picks the route code, then registers a headset/Bluetooth broadcast receiver
 * and an AudioDeviceCallback. Plug, unplug and Bluetooth events go to the director, the chosen
 * code is applied through the helper, and registered listeners are told under mRouterChangeLock,
 * usually only when the code differs from currentAudioMode. setInCall switches the call state,
 * registers a phone-state receiver and starts the background handler that changeAudioRouter needs.
 * Bluetooth SCO start attempts are counted and watched by a main-thread timeout.
 */
package com.huawei.allplatform.audiorouter;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.huawei.allplatform.HRTCEnums;
import com.huawei.allplatform.utils.logger.Logger;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class HWAudioManager {
    /**
     * Delay before btTimeoutRunnable runs after startTimer posts it on the main handler: 4000 ms.
     */
    private static final int BLUETOOTH_SCO_TIMEOUT_MS = 4000;
    /**
     * BT_A2DP and BT_SCO are the btType strings passed to listeners in onDeviceChanged once
     * Bluetooth audio is engaged through A2DP or SCO.
     */
    private static final String BT_A2DP = "A2DP";
    private static final String BT_SCO = "SCO";
    /**
     * Guards curScenario in getCurrentScenario and setCurrentScenario. Other readers use the
     * volatile field without this lock.
     */
    private static final Object LOCK = new Object();
    /**
     * Created lazily by getInstance under the class monitor, and reused for the life of the
     * process.
     */
    private static HWAudioManager mHWAudioManager;
    private static final String TAG = "HWAudioManager";
    // Bluetooth connection state.
    public enum BluetoothState {
        /**
         * UNINITIALIZED is the starting value of bluetoothState. Receivers, SCO start/stop, the
         * timeout and the profile proxy callback move it between the other values.
         */
        UNINITIALIZED,
        ERROR,
        HEADSET_UNAVAILABLE,
        HEADSET_AVAILABLE,
        DISCONNECTING,
        CONNECTING,
        CONNECTED
    }
    /**
     * Makes init one-shot: a second call returns without reading the new context or loudSpeakMode.
     */
    private boolean hasInit = false; // If HWAudioManager has invoked init.
    private Context mContext;
    private BluetoothHeadset bluetoothHeadset;
    private boolean isInCall = false; // if call state is active.
    /**
     * Set in innerInit; before init it is null, and every method that routes audio dereferences
     * it.
     */
    public AudioManager audioManager;
    /**
     * Chooses the route code from plug events, user clicks and stored defaults. Code here treats a
     * result of -1 as "no route to apply" and skips routing and notification for it.
     */
    public AudioDirector audioDirector;
    /**
     * Every add, remove and iteration in this class holds mRouterChangeLock. This keeps listener
     * changes from racing with notifications sent from receivers, timers and handler threads.
     */
    public List<AudioRouterChangeReceiver> routerChangeListeners = new ArrayList<>();
    private RouterChangeHelper mRouterChangeHelper; // Audio Router Change helper.
    private final Object mRouterChangeLock = new Object();
    /**
     * 0 selects SCO with MODE_IN_COMMUNICATION when Bluetooth is used in a call; any other value
     * selects A2DP with MODE_NORMAL. It is volatile because timer, handler and worker threads read
     * it.
     */
    private volatile int curScenario = 0; // Current scenario.
    /**
     * Main-looper handler created in innerInit. It runs the SCO timeout and the in-call Bluetooth
     * step posted by BlueToothThread.
     */
    private Handler mHandler;
    private HandlerThread mBackgroundThread;
    /**
     * Non-null only between setInCall(true) and setInCall(false). changeAudioRouter relies on that
     * to refuse route changes outside a call.
     */
    private Handler mBackHandler;
    /**
     * Last route code sent to listeners, or -1 before any. Most notify paths compare against it to
     * drop repeats; setInCall(true) overwrites it unconditionally.
     */
    private int currentAudioMode = -1;
    /**
     * USB headset presence as last seen by onHeadsetPluggedInChanged. Only changes against this
     * value trigger rerouting. setAudioMode also reads it to stay in MODE_NORMAL while a headset
     * is attached.
     */
    private boolean mIsPluggedIn = false;
    private BluetoothDevice bluetoothDevice;
    /**
     * Device type reported through onDeviceChanged. setDeviceType sets it, and the wired-plug
     * branch refines it by the microphone flag.
     */
    private int deviceType = 0;
    /**
     * deviceName and btType are also reported through onDeviceChanged. setDeviceType resets both
     * to "unknown" for every non-Bluetooth route, so Bluetooth details survive only while route 3
     * is current.
     */
    private String deviceName = "unknown";
    private String btType = "unknown";

    /**
     * Raw action string for the headset profile's active-device change. The receiver acts on it
     * only from SDK 28 on.
     */
    private static final String ACTION_ACTIVE_DEVICE_CHANGED =
        "android.bluetooth.headset.profile.action.ACTIVE_DEVICE_CHANGED";
    private static final String AUDIO_STATE_CHANGED =
        "android.bluetooth.headset.profile.action.AUDIO_STATE_CHANGED";

    /**
     * startScoAudio refuses once scoConnectionAttempts reaches this value. The counter is reset to
     * 0 on headset connect and when the timeout finds audio connected.
     */
    private static final int MAX_SCO_CONNECTION_ATTEMPTS = 2;
    // Bluetooth connection state.
    private BluetoothState bluetoothState = BluetoothState.UNINITIALIZED;
    // Number of SCO connection attempts.
    public int scoConnectionAttempts;
    /**
     * Turns broadcasts into devicePlugForChange(kind, plugged) calls. kind 3 is Bluetooth and 2 is
     * wired, and plugged is 1 on connect and 0 on disconnect. The chosen route is then applied and
     * shared state updated. All branches that do not return early fall through to one common
     * notify step at the end.
     */
    private BroadcastReceiver headsetAndBluetoothReceiver = new BroadcastReceiver() {
        private void onReceiveInternal(Context context, Intent intent) {
            // output -1 means no route was chosen. Branches clear notifyBusiness whenever there is
            // nothing to report, so the common step runs only for real route results.
            int output = -1;
            boolean notifyBusiness = true;

            if (intent == null) {
                Logger.e(TAG, "intent is null return ");
                return;
            }
            String action = intent.getAction();
            Logger.i(TAG, "headsetAndBluetoothReceiver action: " + action);
            if (TextUtils.isEmpty(action)) {
                Logger.e(TAG, "action is null or 0-length return ");
                return;
            }
            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                // A missing extra or a read failure leaves ERROR, which falls into the default
                // branch and reports nothing.
                int event = BluetoothAdapter.ERROR;
                try {
                    event = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                } catch (Exception e) {
                    Logger.e(TAG, "getIntExtra BluetoothAdapter.EXTRA_STATE Exception ");
                }
                switch (event) {
                    // Adapter off: clear the Bluetooth flag, ask the director for the fallback
                    // route, and drop SCO. The fallback is applied only if the director returned
                    // one. Example: output 0 calls audioRouteChangeWithMode(0, curScenario),
                    // setDeviceType(0) sets deviceType 7, and listeners then get 0 unless
                    // currentAudioMode is already 0.
                    case BluetoothAdapter.STATE_OFF:
                        mRouterChangeHelper.setBluetoothHeadSetConnected(false);
                        output = audioDirector.devicePlugForChange(3, 0);
                        Logger.i(TAG, "audioLog: BluetoothAdapter STATE_OFF, devicePlugForChange, output = " + output);
                        mRouterChangeHelper.enableBluetooth(false);
                        bluetoothState = BluetoothState.DISCONNECTING;
                        if (output != -1) {
                            mRouterChangeHelper.audioRouteChangeWithMode(output, curScenario);
                            setDeviceType(output);
                        } else {
                            notifyBusiness = false;
                        }
                        Logger.i(TAG, "debug info BluetoothAdapter STATE_OFF");
                        break;
                    // Adapter on alone changes nothing; routing waits for a headset connection or
                    // active-device broadcast.
                    case BluetoothAdapter.STATE_ON:
                        Logger.i(TAG, "debug info BluetoothAdapter STATE_ON");
                        notifyBusiness = false;
                        break;
                    default:
                        notifyBusiness = false;
                        break;
                }
            } else if (action.equals(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)) {
                int state = -1;
                try {
                    // -1 matches neither DISCONNECTED nor CONNECTED, so an unreadable state only
                    // updates the device fields below.
                    state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, -1);
                } catch (Exception e) {
                    Logger.e(TAG, "getIntExtra BluetoothProfile.EXTRA_STATE Exception ");
                }
                Logger.i(TAG, "ACTION_CONNECTION_STATE_CHANGED state = " + state);
                try {
                    // Replaces the shared bluetoothDevice with this broadcast's device, or null if
                    // the extra is absent. If the read throws, the previous device is kept.
                    bluetoothDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                } catch (Exception e) {
                    Logger.e(TAG, "getParcelableExtra BluetoothDevice.EXTRA_DEVICE Exception");
                }
                if (bluetoothDevice != null) {
                    deviceName = bluetoothDevice.getName();
                }
                // Disconnect cancels any pending SCO timeout. Below SDK 28 the fallback route is
                // chosen here. From 28 on it is left to ACTION_ACTIVE_DEVICE_CHANGED with a null
                // device, so this branch reports nothing.
                if (state == BluetoothProfile.STATE_DISCONNECTED) {
                    bluetoothState = BluetoothState.HEADSET_UNAVAILABLE;
                    cancelTimer();
                    if (Build.VERSION.SDK_INT < 28) {
                        mRouterChangeHelper.setBluetoothHeadSetConnected(false);
                        output = audioDirector.devicePlugForChange(3, 0);
                        Logger.i(TAG, "audioLog: BluetoothProfile STATE_DISCONNECTED devicePlugForChange output = " + output);
                        mRouterChangeHelper.enableBluetooth(false);
                        bluetoothState = BluetoothState.DISCONNECTING;
                        if (output != -1) {
                            mRouterChangeHelper.audioRouteChangeWithMode(output, curScenario);
                            setDeviceType(output);
                        } else {
                            notifyBusiness = false;
                        }
                    } else {
                        notifyBusiness = false;
                    }
                    if (bluetoothDevice == null) {
                        Logger.i(TAG, "ACTION_CONNECTION_STATE_CHANGED BluetoothProfile STATE_DISCONNECTED, bluetoothDevice is null");
                    } else {
                        Logger.i(TAG, "ACTION_CONNECTION_STATE_CHANGED BluetoothProfile STATE_DISCONNECTED");
                    }
                } else {
                    // Connect resets the SCO attempt count and cancels the timeout. Below SDK 28
                    // BlueToothThread routes to Bluetooth from here. From 28 on the active-device
                    // broadcast starts it. BlueToothThread notifies listeners itself, so this
                    // branch always leaves notifyBusiness false.
                    if (state == BluetoothProfile.STATE_CONNECTED) {
                        bluetoothState = BluetoothState.CONNECTED;
                        scoConnectionAttempts = 0;
                        cancelTimer();
                        Logger.i(TAG, "ACTION_CONNECTION_STATE_CHANGED BluetoothProfile STATE_CONNECTED,SDK_INT< 9？ = " + (Build.VERSION.SDK_INT < 28));
                        if (Build.VERSION.SDK_INT < 28) {
                            mRouterChangeHelper.setBluetoothHeadSetConnected(true);
                            BlueToothThread mBThread = new BlueToothThread();
                            mBThread.start();
                        }
                    }
                    notifyBusiness = false;
                }
            } else if (action.equals(ACTION_ACTIVE_DEVICE_CHANGED)) {
                // Below SDK 28 the connection-state branch already handles connect and disconnect,
                // so this broadcast is ignored.
                if (Build.VERSION.SDK_INT < 28) {
                    Logger.i(TAG, "ACTION_ACTIVE_DEVICE_CHANGED SDK_INT < 9, return");
                    return;
                } else {
                    try {
                        bluetoothDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    } catch (Exception e) {
                        Logger.e(TAG, "getParcelableExtra Exception");
                    }
                    // A null active device means no Bluetooth headset is active. It takes the same
                    // fallback as adapter-off, but the route is applied before SCO is disabled.
                    if (bluetoothDevice == null) {
                        mRouterChangeHelper.setBluetoothHeadSetConnected(false);
                        output = audioDirector.devicePlugForChange(3, 0);
                        Logger.i(TAG, "ACTION_ACTIVE_DEVICE_CHANGED bluetoothDevice is null, devicePlugForChange output = " + output);
                        if (output != -1) {
                            mRouterChangeHelper.audioRouteChangeWithMode(output, curScenario);
                            setDeviceType(output);
                        } else {
                            notifyBusiness = false;
                        }
                        mRouterChangeHelper.enableBluetooth(false);
                        bluetoothState = BluetoothState.DISCONNECTING;
                    } else {
                        // BlueToothThread chooses the route, notifies and engages SCO or A2DP on
                        // its own thread. Returning skips the common notify step so listeners are
                        // not told twice.
                        mRouterChangeHelper.setBluetoothHeadSetConnected(true);
                        BlueToothThread mBThread = new BlueToothThread();
                        mBThread.start();
                        Logger.i(TAG, "ACTION_ACTIVE_DEVICE_CHANGED bluetoothDevice not null");
                        return;
                    }
                }
            } else if (action.equals(Intent.ACTION_HEADSET_PLUG)) {
                // ACTION_HEADSET_PLUG extras: "state" 0 is unplugged and 1 is plugged;
                // "microphone" 1 means the headset has a mic. A value that cannot be read stays -1
                // and lands in the default branch or the no-mic case.
                int state = -1;
                try {
                    state = intent.getIntExtra("state", -1);
                } catch (Exception e) {
                    Logger.e(TAG, "getIntExtra state Exception ");
                }

                int microphone = -1;
                try {
                    microphone = intent.getIntExtra("microphone", -1);
                } catch (Exception e) {
                    Logger.e(TAG, "getIntExtra microphone Exception ");
                }
                Logger.i(TAG, "ACTION_HEADSET_PLUG mic = " + microphone);

                switch (state) {
                    // Unplug: clear the wired flag and let the director pick the next route from
                    // the remaining devices.
                    case 0:
                        mRouterChangeHelper.setWireHeadSetConnected(false);
                        output = audioDirector.devicePlugForChange(2, 0);
                        if (output != -1) {
                            // Falling back to Bluetooth outside a call needs no SCO route.
                            if (output == 3 && !isInCall) {
                                Logger.i(TAG, "AudioRouterConstant MODE_BLUETOOTH, not need soc, output = " + output + ", isInCall = " + isInCall);
                                return;
                            }
                            mRouterChangeHelper.audioRouteChangeWithMode(output, curScenario);
                            setDeviceType(output);
                        } else {
                            notifyBusiness = false;
                        }
                        Logger.i(TAG, "audioLog: devicePlugForChange = " + output);
                        break;
                    // Plug: a connected Bluetooth headset has SCO turned off first so the wired
                    // headset takes the audio, and the director is then told of the insert.
                    case 1:
                        mRouterChangeHelper.setWireHeadSetConnected(true);
                        if (mRouterChangeHelper.isBluetoothHeadSetConnected()) {
                            Logger.i(TAG, "debug info isBluetoothHeadSetConnected");
                            mRouterChangeHelper.enableBluetooth(false);
                            bluetoothState = BluetoothState.DISCONNECTING;
                        }
                        output = audioDirector.devicePlugForChange(2, 1);
                        Logger.i(TAG, "audioLog: MODE_HEADSET PLUGIN_INSERT devicePlugForChange:" + output);
                        if (output != -1) {
                            mRouterChangeHelper.audioRouteChangeWithMode(output, curScenario);
                            setDeviceType(output);
                            // Runs after setDeviceType because setDeviceType(2) always gives 4.
                            // Here a mic flag of 1 makes it 3, and any other value keeps 4.
                            if (microphone == 1) {
                                deviceType = 3; // HRTC_DEVICE_TYPE_WITH_MIC
                            } else {
                                deviceType = 4; // HRTC_DEVICE_TYPE_NO_MIC
                            }
                        } else {
                            notifyBusiness = false;
                        }
                        Logger.i(TAG, "debug info WireHeadSetConnected");
                        break;
                    default:
                        notifyBusiness = false;
                        break;
                }
            } else {
                // Other registered actions, such as SCO audio state and AUDIO_STATE_CHANGED, reach
                // here and change nothing.
                return;
            }
            // Each listener gets the route code, then the device details. Example:
            // currentAudioMode 2 and output 2 sends nothing; output 0 sends 0 and stores it.
            if (notifyBusiness) {
                Logger.i(TAG, "Notify to business, output ===  " + output);
                synchronized (mRouterChangeLock) {
                    Logger.i(TAG, "headsetAndBluetoothReceiver : "
                                + "output === " + output + ", currentAudioMode = " + currentAudioMode);
                    if (currentAudioMode != output) {
                        for (AudioRouterChangeReceiver listener : routerChangeListeners) {
                            listener.onAudioRouterChanged(output);
                            listener.onDeviceChanged(deviceType, btType, deviceName, 0);
                        }
                        currentAudioMode = output;
                    }
                }
            }
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Any exception thrown while handling a broadcast is logged here and not rethrown to
            // the broadcast dispatch.
            try {
                onReceiveInternal(context, intent);
            } catch (Exception e) {
                Logger.e(TAG, "onReceiveInternal exception");
            }
        }
    };


    /**
     * Registered only while setInCall(true) is in effect. When telephony returns to idle it
     * re-asserts this module's route after a phone call has changed the audio setup.
     */
    private BroadcastReceiver phoneStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Logger.i(TAG, "on phone state receive");
            if (TextUtils.equals(intent.getAction(), Intent.ACTION_NEW_OUTGOING_CALL)) {
                Logger.i(TAG, "on call outgoing");
            } else {
                // Any other action, here ACTION_PHONE_STATE_CHANGED, reads the state from
                // TelephonyManager and not from intent extras.
                TelephonyManager telephonyManager =
                    (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                switch (telephonyManager.getCallState()) {
                    case TelephonyManager.CALL_STATE_IDLE: // 空闲状态
                        Logger.i(TAG, "CallState -> CALL_STATE_IDLE");

                        // During this module's call the route is re-applied after a delay, so the
                        // telephony stack can finish releasing audio first. Bluetooth (3) is
                        // re-engaged after 1 s. Other routes are re-applied after 2 s, and only if
                        // the director still reports the same code.
                        if (isInCall) {
                            int output = audioDirector.getAudioRouter(false);
                            Logger.d(TAG, "CALL_STATE_IDLE output : " + output);
                            TimerTask timerTask;
                            Timer timer;
                            if (output == 3) {
                                timerTask = new TimerTask() {
                                    @Override
                                    public void run() {
                                        // Scenario 0 re-opens SCO in communication mode; any other
                                        // scenario uses A2DP in normal mode. bluetoothState
                                        // becomes CONNECTING either way.
                                        if (curScenario == 0) {
                                            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                                            mRouterChangeHelper.enableBluetooth(true);
                                            btType = BT_SCO;
                                        } else {
                                            audioManager.setMode(AudioManager.MODE_NORMAL);
                                            mRouterChangeHelper.setBluetoothA2dpOn();
                                            btType = BT_A2DP;
                                        }
                                        bluetoothState = BluetoothState.CONNECTING;
                                        Logger.i(TAG, "CallState -> CALL_STATE_IDLE，enableBluetooth output == " + output);
                                        synchronized (mRouterChangeLock) {
                                            Logger.i(TAG, "phoneStateReceiver 0: "
                                                        + "output === " + output + ", currentAudioMode = " + currentAudioMode);
                                            if (currentAudioMode != output) {
                                                for (AudioRouterChangeReceiver listener : routerChangeListeners) {
                                                    listener.onAudioRouterChanged(output);
                                                    listener.onDeviceChanged(deviceType, btType, deviceName, 0);
                                                }
                                                currentAudioMode = output;
                                            }
                                        }
                                    }
                                };
                                timer = new Timer();
                                // One-shot run 1000 ms later on the Timer's own thread, not the
                                // main thread.
                                timer.schedule(timerTask, 1000);
                            } else if (output != -1) {
                                timerTask = new TimerTask() {
                                    @Override
                                    public void run() {
                                        // Re-reads the route so that a change during the 2 s wait
                                        // cancels this step. Example: idle gave 0 and it is still
                                        // 0, so speaker is re-applied and reported; if it is now
                                        // 2, nothing happens.
                                        int newOutput = audioDirector.getAudioRouter(false);
                                        Logger.d(TAG, "CALL_STATE_IDLE newOutput : " + newOutput + " , output : " + output);
                                        if (newOutput == output) {
                                            mRouterChangeHelper.audioRouteChangeWithMode(output, curScenario);
                                            setDeviceType(output);
                                            Logger.i(TAG, "CallState -> CALL_STATE_IDLE，audioRouteChangeWithMode output == " + output);
                                            synchronized (mRouterChangeLock) {
                                                Logger.i(TAG, "phoneStateReceiver 1: "
                                                            + "output === " + output + ", currentAudioMode = " + currentAudioMode);
                                                if (currentAudioMode != output) {
                                                    for (AudioRouterChangeReceiver listener : routerChangeListeners) {
                                                        listener.onAudioRouterChanged(output);
                                                        listener.onDeviceChanged(deviceType, btType, deviceName, 0);
                                                    }
                                                    currentAudioMode = output;
                                                }
                                            }
                                        }
                                    }
                                };
                                timer = new Timer();
                                timer.schedule(timerTask, 2000);
                            }
                        } else { // outside communication
                            // The route is re-read on a separate thread after a 2 s sleep, so
                            // onReceive does not block. An interrupt is logged and the read goes
                            // ahead anyway.
                            setInCall(0, false);
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    // Wait before re-reading the route.
                                    try {
                                        Thread.sleep(2000);
                                    } catch (InterruptedException e) {
                                        Logger.e(TAG, "exception ", e);
                                    }
                                    int output = audioDirector.getAudioRouter(false);
                                    Logger.i(TAG, "CALL_STATE_IDLE, getAudioRouter() output == " + output);
                                    if (output != -1) {
                                        // Outside a call a Bluetooth route is left alone; only
                                        // speaker, earpiece and wired routes are re-applied, and
                                        // no listener is notified.
                                        if (output != 3) {
                                            mRouterChangeHelper.audioRouteChangeWithMode(output, curScenario);
                                            setDeviceType(output);
                                        }
                                    }
                                }
                            }).start();
                        }
                        break;
                    // Off-hook and ringing are only logged; rerouting waits for idle.
                    case TelephonyManager.CALL_STATE_OFFHOOK:
                        Logger.i(TAG, "CallState -> CALL_STATE_OFFHOOK");
                        break;
                    case TelephonyManager.CALL_STATE_RINGING:
                        Logger.i(TAG, "CallState -> CALL_STATE_RINGING");
                        break;
                    default:
                        break;
                }
            }
        }
    };

    /**
     * Re-checks the wired headset state whenever audio devices are added or removed.
     */
    public class WiredHeadsetCallback extends AudioDeviceCallback {
        /**
         * Private, so only innerInit creates it.
         */
        private WiredHeadsetCallback() {}

        /**
         * Rescans all current devices on each callback rather than trusting the added/removed
         * arrays. onHeadsetPluggedInChanged then acts only on a real change.
         */
        private void updateHeadsetStatus() {
            boolean isPluggedIn = isWiredHeadsetPluggedIn();
            Logger.i(TAG, "updateHeadsetStatus isPluggedIn: " + isPluggedIn);
            onHeadsetPluggedInChanged(isPluggedIn);
        }
        @Override
        public void onAudioDevicesAdded(AudioDeviceInfo[] addedDevices) {
            Logger.i(TAG, "onAudioDevicesAdded");
            for (AudioDeviceInfo device : addedDevices) {
                Logger.i(TAG, "onAudioDevicesAdded - audio deviceType: " + device.getType()
                            + " audio deviceId:" + device.getId());
            }
            updateHeadsetStatus();
        }
        @Override
        public void onAudioDevicesRemoved(AudioDeviceInfo[] removedDevices) {
            Logger.i(TAG, "onAudioDevicesRemoved");
            for (AudioDeviceInfo device : removedDevices) {
                Logger.i(TAG, "onAudioDevicesRemoved - audio deviceType: " + device.getType()
                            + " audio deviceId:" + device.getId());
            }
            updateHeadsetStatus();
        }
    }

    /**
     * A single instance lets cancelTimer remove a pending timeout by identity before a new one is
     * armed.
     */
    private final Runnable btTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            btTimeout();
        }
    };

    private HWAudioManager() {}

    // Route codes: 0 speaker, 1 earpiece, 2 wired headset, 3 Bluetooth.
    private int getCurrentRouteState() {
        // Bluetooth counts only if the helper flag is set and the director reports 3. Wired is
        // checked the same way with 2. Otherwise the speakerphone flag picks 0 or 1, so a stale
        // director code with no headset flag falls back to speaker or earpiece.
        int mode;
        if (isBluetoothHeadSetConnected() && audioDirector.getAudioRouter(true) == 3) {
            mode = 3;
        } else if (isWireHeadSetConnected() && audioDirector.getAudioRouter(true) == 2) {
            mode = 2;
        } else {
            if (audioManager.isSpeakerphoneOn()) {
                mode = 0;
            } else {
                mode = 1;
            }
        }
        return mode;
    }

    /**
     * Lazy creation under the class monitor, so concurrent first calls still get one instance.
     */
    public static HWAudioManager getInstance() {
        synchronized (HWAudioManager.class) {
            if (mHWAudioManager == null) {
                mHWAudioManager = new HWAudioManager();
            }
            return mHWAudioManager;
        }
    }

    /**
     * Order matters: RouterChangeHelper is built from audioManager, the director and helper must
     * exist before setRouter or initRouter, and mHandler must exist before any timer is started.
     * Below SDK 28, or with no Bluetooth headset flagged, the route is set at once. Otherwise
     * initRouter first queries the active Bluetooth device through the profile proxy.
     */
    private void innerInit(Context context, int loudSpeakMode) {
        mContext = context;
        audioManager = (AudioManager)mContext.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        Logger.i(TAG, "current mode=" + audioManager.getMode());
        mRouterChangeHelper = new RouterChangeHelper(audioManager);
        audioDirector = new AudioDirector();
        mHandler = new Handler(Looper.getMainLooper());
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P || !mRouterChangeHelper.isBluetoothHeadSetConnected()) {
            setRouter(loudSpeakMode);
        } else {
            initRouter(loudSpeakMode);
        }
        // Receivers are registered on the application context, so they are not tied to the
        // lifetime of the context passed in.
        registerOutputDevicesChangeObserver();
        audioManager.registerAudioDeviceCallback(new WiredHeadsetCallback(), null);
    }

    private boolean isScoOn() {
        return audioManager.isBluetoothScoOn();
    }

    /**
     * Only TYPE_USB_DEVICE counts here; jack headsets arrive through ACTION_HEADSET_PLUG. The scan
     * stops at the first match and records its product name in deviceName. An empty device list
     * gives false.
     */
    private boolean isWiredHeadsetPluggedIn() {
        boolean isPluggedIn = false;
        AudioDeviceInfo[] devices = audioManager.getDevices(AudioManager.GET_DEVICES_ALL);
        for (AudioDeviceInfo device : devices) {
            Logger.i(TAG, "isWiredHeadsetPluggedIn: " + device.getType());
            if (device.getType() == AudioDeviceInfo.TYPE_USB_DEVICE) {
                if (device.getProductName() != null){
                    deviceName = device.getProductName().toString();
                }
                isPluggedIn = true;
            }
            if (isPluggedIn){
                break;
            }
        }
        Logger.i(TAG, "isWiredHeadsetPluggedIn2: " + isPluggedIn);
        return isPluggedIn;
    }

    /**
     * Acts only on transitions against mIsPluggedIn, so repeated callbacks with the same state do
     * nothing. Plug-in forces MODE_NORMAL, drops SCO and tells the director of the insert. Unplug
     * asks the director for the next route.
     */
    private void onHeadsetPluggedInChanged(boolean isPluggedIn) {
        Logger.i(TAG, "isPluggedIn:" + isPluggedIn + " mIsPluggedIn: " + mIsPluggedIn);
        int output = -1;
        boolean needPostNotify = false;
        if (isPluggedIn && !mIsPluggedIn) {
            mIsPluggedIn = true;
            audioManager.setMode(AudioManager.MODE_NORMAL);
            mRouterChangeHelper.setWireHeadSetConnected(true);
            if (mRouterChangeHelper.isBluetoothHeadSetConnected()) {
                Logger.i(TAG, "debug info WireHeadSetConnected, BluetoothHeadSetConnected");
                mRouterChangeHelper.enableBluetooth(false);
                bluetoothState = BluetoothState.DISCONNECTING;
            }
            needPostNotify = true;
            output = audioDirector.devicePlugForChange(2, 1);
            Logger.i(TAG, "audioLog: MODE_HEADSET PLUGIN_INSERT devicePlugForChange:" + output);
            if (output != -1) {
                mRouterChangeHelper.audioRouteChangeWithMode(output, curScenario);
                setDeviceType(output);
            } else {
                needPostNotify = false;
            }
            Logger.i(TAG, "debug info WireHeadSetConnected needPostNotify:" + needPostNotify);
        } else if (!isPluggedIn && mIsPluggedIn) {
            mIsPluggedIn = false;
            mRouterChangeHelper.setWireHeadSetConnected(false);
            needPostNotify = true;
            output = audioDirector.devicePlugForChange(2, 0);
            if (output != -1) {
                // As in the broadcast receiver, falling back to Bluetooth outside a call returns
                // without routing or notifying. mIsPluggedIn is already false by then.
                if (output == 3 && !isInCall) {
                    Logger.i(TAG, "MODE_BLUETOOTH,not need sco , output = " + output + ", isInCall = " + isInCall);
                    return;
                }
                mRouterChangeHelper.audioRouteChangeWithMode(output, curScenario);
                setDeviceType(output);
            } else {
                needPostNotify = false;
            }
            Logger.i(TAG, "audioLog: WireHeadSetDisConnected, devicePlugForChange = " + output);
        }
        // Same de-duplicated notify as the broadcast receiver: nothing is sent when output equals
        // currentAudioMode.
        if (needPostNotify){
            Logger.i(TAG, "onHeadsetPluggedInChanged Notify to business, output ===  " + output);
            synchronized (mRouterChangeLock) {
                Logger.i(TAG, "headsetAndBluetoothReceiver : "
                            + "output === " + output + ", currentAudioMode = " + currentAudioMode);
                if (currentAudioMode != output) {
                    for (AudioRouterChangeReceiver listener : routerChangeListeners) {
                        listener.onAudioRouterChanged(output);
                        listener.onDeviceChanged(deviceType, btType, deviceName, 0);
                    }
                    currentAudioMode = output;
                }
            }
        }
    }


    /**
     * Registers for headset and Bluetooth route broadcasts.
     */
    private void registerOutputDevicesChangeObserver() {
        Logger.i(TAG, "registerOutputDevicesChangeObserver");
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(AudioManager.ACTION_SCO_AUDIO_STATE_CHANGED);
        intentFilter.addAction(Intent.ACTION_HEADSET_PLUG);
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        intentFilter.addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
        intentFilter.addAction(ACTION_ACTIVE_DEVICE_CHANGED);
        intentFilter.addAction(AUDIO_STATE_CHANGED);
        // The permission argument limits which senders can deliver these broadcasts to holders of
        // android.permission.BLUETOOTH.
        mContext.getApplicationContext().registerReceiver(headsetAndBluetoothReceiver,
            intentFilter, "android.permission.BLUETOOTH", null);
    }

    /**
     * Called only from setInCall(true). setInCall's same-state guard keeps it paired with
     * unregisterPhoneStateReceiver, because the platform throws IllegalArgumentException when a
     * receiver that is not registered is unregistered.
     */
    private void registerPhoneStateReceiver() {
        IntentFilter phoneIntentFilter = new IntentFilter();
        phoneIntentFilter.addAction(Intent.ACTION_NEW_OUTGOING_CALL);
        phoneIntentFilter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        mContext.getApplicationContext().registerReceiver(phoneStateReceiver, phoneIntentFilter);
    }

    /**
     * Maps the audio route to the reported device type.
     */
    private void setDeviceType(int mode) {
        Logger.i(TAG, "setDeviceType output:" + mode);
        // Bluetooth keeps the deviceName and btType set by the Bluetooth paths. Other known routes
        // reset both to "unknown". Any other code, such as -1, leaves all three fields unchanged.
        switch (mode) {
            case 1:
                deviceType = 0; // HRTC_DEVICE_TYPE_OUTPUT_EARPIECE
                deviceName = "unknown";
                btType = "unknown";
                break;
            case 2:
                deviceType = 4; // HRTC_DEVICE_TYPE_NO_MIC
                deviceName = "unknown";
                btType = "unknown";
                break;
            case 3:
                deviceType = 6; // HRTC_DEVICE_TYPE_BLUETOOTH
                break;
            case 0:
                deviceType = 7; // HRTC_DEVICE_TYPE_SPEAKER
                deviceName = "unknown";
                btType = "unknown";
                break;
            default:
                break;
        }
    }

    private void setRouter(int loudSpeakMode) {
        // Builds the director's candidate list: first speaker (0) or earpiece (1), then 2 if
        // wired, then 3 if Bluetooth. Example: loudSpeakMode -1 with speakerphone off and a wired
        // headset gives [1, 2]. Any loudSpeakMode other than 1, such as 5, counts as speaker.
        boolean head = mRouterChangeHelper.isWireHeadSetConnected();
        boolean bt = mRouterChangeHelper.isBluetoothHeadSetConnected();
        ArrayList<Integer> routers = new ArrayList<>();
        if (loudSpeakMode <= -1) {
            boolean isSpeakerphoneOn = audioManager.isSpeakerphoneOn();
            Logger.i(TAG, "init : isSpeakerphoneOn == " + isSpeakerphoneOn);
            loudSpeakMode = isSpeakerphoneOn ? 0 : 1;
        }
        routers.add(loudSpeakMode == 1 ? 1 : 0);
        if (head) {
            routers.add(2);
        }
        if (bt) {
            routers.add(3);
        }
        int output = audioDirector.init(routers);
        Logger.i(TAG, "init : output == " + output + " ,loudSpeakMode == " + loudSpeakMode);
        // Only speaker or earpiece results update deviceType here. For headset routes the plug
        // paths fill in the device details.
        if (output == 0 || output == 1) {
            Logger.i(TAG, "init : setDeviceType");
            setDeviceType(output);
        }
    }

    private void startBackgroundThread() {
        // Gives changeAudioRouter a looper for its delayed listener notifications. Created in
        // setInCall(true) and cleared by stopBackgroundThread.
        mBackgroundThread = new HandlerThread("background");
        mBackgroundThread.start();
        mBackHandler = new Handler(mBackgroundThread.getLooper());
    }

    private void stopBackgroundThread() {
        if (mBackgroundThread != null) {
            // quitSafely runs messages already due and drops those with future due times. A
            // changeAudioRouter notification still in its 800 ms wait is discarded. join then
            // waits for the thread to end.
            mBackgroundThread.quitSafely();
            try {
                mBackgroundThread.join();
            } catch (InterruptedException iE) {
                Logger.i(TAG, "mHandlerThread quit, exception: " + iE.getMessage());
            }
            Logger.i(TAG, "mHandlerThread quit, alive: " + mBackgroundThread.isAlive());
            mBackgroundThread = null;
        }
        if (mBackHandler != null) {
            mBackHandler = null;
        }
    }

    private void unregisterPhoneStateReceiver() {
        mContext.getApplicationContext().unregisterReceiver(phoneStateReceiver);
    }

    /**
     * Add a listener for audio route changes.
     *
     * @param listener The listener you want to add.
     */
    public void addRouterChangeListener(AudioRouterChangeReceiver listener) {
        if (listener == null){
            return;
        }
        synchronized (mRouterChangeLock) {
            // The add happens inside the log expression, so deleting or changing this log line
            // removes the registration.
            Logger.i(TAG, "addRouterChangeListener :" + routerChangeListeners.add(listener) + " now number is : " + routerChangeListeners.size());
        }
    }

    /**
     * Calibrate the audio route.
     */
    public int calibration() {
        // Re-applies whatever the director reports, without notifying listeners, and returns the
        // code unchanged, including -1.
        int output = audioDirector.getAudioRouter(false);
        Logger.i(TAG, "calibration : output === " + output);
        mRouterChangeHelper.audioRouteChangeWithMode(output, curScenario);
        setDeviceType(output);
        return output;
    }

    /**
     * Change audio route.
     *
     * @return 0 on success, 90000006 before a call has started, 90000053 if no route change is
     *         possible.
     */
    public int changeAudioRouter() {
        if (mBackHandler == null) {
            Logger.d(TAG, "mHandler not init yet!");
            return 90000006;
        }
        // The director decides the next route for a user click. -1 means no change is possible.
        int output = audioDirector.userClickForChange();
        Logger.i(TAG, "changeAudioRouter : output === " + output);
        if (output == -1) {
            return 90000053;
        }
        if (mRouterChangeHelper != null) {
            mRouterChangeHelper.audioRouteChangeWithMode(output, curScenario);
        }
        // The route is applied at once, but listeners hear 800 ms later on the background thread,
        // and only if the code differs from currentAudioMode. deviceType is updated inside that
        // step.
        mBackHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                synchronized (mRouterChangeLock) {
                    Logger.i(TAG, "changeAudioRouter 0 : "
                                + "output === " + output + ", currentAudioMode = " + currentAudioMode);
                    if (currentAudioMode != output){
                        setDeviceType(output);
                        for (AudioRouterChangeReceiver listener : routerChangeListeners) {
                            listener.onAudioRouterChanged(output);
                            listener.onDeviceChanged(deviceType, btType, deviceName, 0);
                        }
                        currentAudioMode = output;
                    }
                }
            }
        }, 800);
        return 0;
    }

    public int changeAudioRouter(boolean isSpeaker) {
        if (mBackHandler == null) {
            Logger.d(TAG, "mHandler not init yet!");
            return 90000006;
        }

        // calibration first re-applies the current route so that output reflects it. Any connected
        // headset then rejects the request with 90000052.
        int output = calibration();
        Logger.i(TAG, "changeAudioRouter : output === " + output + ", isSpeaker = " + isSpeaker);

        if (isBluetoothHeadSetConnected() || isWireHeadSetConnected()) {
            Logger.d(TAG, "BluetoothHeadSet or headSet is connected!");
            return 90000052;
        }

        // do/while(false) lets the speaker case break out to return 0. Speaker wanted and route 0:
        // speaker is re-applied with a delayed notify. Speaker wanted and another valid route:
        // toggle through changeAudioRouter(). Not wanted and route 1 to 3: 90000053. Not wanted
        // and route 0: toggle. Route -1: 90000054.
        do {
            if (isSpeaker) {
                if (output == 0) {
                    mRouterChangeHelper.audioRouteChangeWithMode(output, curScenario);
                    mBackHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            synchronized (mRouterChangeLock) {
                                Logger.i(TAG, "changeAudioRouter 1: "
                                            + "output === " + output + ", currentAudioMode = " + currentAudioMode);
                                if (currentAudioMode != output) {
                                    setDeviceType(output);
                                    for (AudioRouterChangeReceiver listener : routerChangeListeners) {
                                        listener.onAudioRouterChanged(output);
                                        listener.onDeviceChanged(deviceType, btType, deviceName, 0);
                                    }
                                    currentAudioMode = output;
                                }
                            }
                        }
                    }, 800);
                    break;
                } else if (output != -1) {
                    return changeAudioRouter();
                }
            } else {
                if (output != 0 && output != -1) {
                    Logger.i(TAG, "current mode is MODE_SPEAKER, NO_NEED_CHANGE");
                    return 90000053;
                } else if (output == 0) {
                    return changeAudioRouter();
                }
            }
            Logger.i(TAG, "changeAudioRouter : output === " + output + ", AUDIO_ROUTE_CHANGE_ERROR");
            return 90000054;
        } while (false);
        return 0;
    }

    public void checkUsbWiredHeadsetPluggedIn() {
        // Handles only the plugged-in case; an absent USB headset here never triggers the unplug
        // transition.
        boolean isPlugedIn = isWiredHeadsetPluggedIn();
        if (isPlugedIn) {
            onHeadsetPluggedInChanged(isPlugedIn);
        }
    }

    public int enableAAudio() {
        // The local variable hides the audioManager field; getInstance returns this same
        // singleton.
        HWAudioManager audioManager = HWAudioManager.getInstance();
        int scenario = audioManager.getCurrentScenario();
        // Scenario 1 calls setAudioMode(1, true), which sets MODE_NORMAL because only scenario 0
        // selects communication mode. Any other scenario returns -1 without touching the mode.
        if(scenario == 1){
            setAudioMode(scenario, true);
            return 0;
        }
        return -1;
    }
    /**
     * Get the current scenario.
     *
     * @return the current scenario
     */
    public int getCurrentScenario() {
        synchronized (LOCK) {
            return curScenario;
        }
    }

    public boolean getInCall() {
        return isInCall;
    }

    /**
     * Initialize Hwa.
     *
     * @param context Instance of application.
     * @param loudSpeakMode 0 is SPEAKER mode and 1 is EARPIECE mode. When use <0, Hwa will select the current systemSetting.
     */
    public void init(Context context, int loudSpeakMode) {
        Logger.i(TAG, "init : loudSpeakMode == " + loudSpeakMode);
        // Only the first call initializes; later calls are logged and ignored.
        if (hasInit) {
            Logger.i(TAG, "init : hasInit == true, loudSpeakMode == " + loudSpeakMode);
            return;
        }
        hasInit = true;
        innerInit(context, loudSpeakMode);
    }

    /**
     * Use getProfileProxy to get BluetoothHeadset.
     */
    public void initRouter(int loudSpeakMode) {
        Logger.i(TAG, "initRouter start");
        // Asynchronous: the route is set in onServiceConnected. getActiveDevice is looked up by
        // reflection; if that fails, the error is logged and setRouter still runs.
        BluetoothAdapter.getDefaultAdapter()
                        .getProfileProxy(mContext, new BluetoothProfile.ServiceListener() {
                            @Override
                            public void onServiceConnected(int profile, BluetoothProfile proxy) {
                                Logger.i(TAG, "getProfileProxy, onServiceConnected ");
                                if (proxy instanceof BluetoothHeadset) {
                                    // Keeps the proxy for btTimeout, which reads connected devices
                                    // and SCO audio state from it.
                                    bluetoothHeadset = (BluetoothHeadset) proxy;

                                    try {
                                        Class<?> audioClas = Class.forName("android.bluetooth.BluetoothHeadset");
                                        Method getDeviceMethod = audioClas.getMethod("getActiveDevice");
                                        Logger.i(TAG, "getActiveDevice: ");
                                        // Overwrites the shared device with the active one, or
                                        // null if none is active. The Bluetooth flag below follows
                                        // that result before setRouter builds its candidate list.
                                        bluetoothDevice = (BluetoothDevice) getDeviceMethod.invoke(bluetoothHeadset);
                                        //根据返回值去判断
                                        mRouterChangeHelper.setBluetoothHeadSetConnected(bluetoothDevice!=null);
                                        if (bluetoothDevice != null) {
                                            String name = bluetoothDevice.getName();
                                            deviceName = name;
                                            Logger.i(TAG, "active device name: " + name);
                                        } else {
                                            Logger.i(TAG, "active device == null ");
                                        }
                                    } catch (Exception e) {
                                        Logger.e(TAG,"initRouter error: ", e);
                                    }
                                    //用setRouter初始化路由
                                    setRouter(loudSpeakMode);
                                } else {
                                    bluetoothHeadset = (BluetoothHeadset) proxy;
                                }
                            }

                            @Override
                            public void onServiceDisconnected(int profile) {
                                Logger.i(TAG, "getProfileProxy, onServiceDisconnected ");
                                // Clearing the proxy makes any later btTimeout return at once.
                                bluetoothHeadset = null;
                                bluetoothDevice = null;
                                bluetoothState = BluetoothState.HEADSET_UNAVAILABLE;
                            }
                        }, BluetoothProfile.HEADSET);
    }

    public boolean isBluetoothHeadSetConnected() {
        return mRouterChangeHelper.isBluetoothHeadSetConnected();
    }

    public int isSpeakerphoneEnabled() {
        int mode = getCurrentRouteState();
        // Reports 1 only when getCurrentRouteState gives speaker (0); earpiece and headset routes
        // give 0.
        return mode == 0 ? 1 : 0;
    }

    public boolean isWireHeadSetConnected() {
        return mRouterChangeHelper.isWireHeadSetConnected();
    }

    /**
     * Remove listener.
     *
     * @param listener The listener you want to remove.
     */
    public void removeRouterChangeListener(AudioRouterChangeReceiver listener) {
        if (listener == null){
            return;
        }
        synchronized (mRouterChangeLock) {
            Logger.i(TAG, "removeRouterChangeListener :" + routerChangeListeners.remove(listener) + " now number is : " + routerChangeListeners.size());
        }
    }

    /**
     * set the current audiomode.
     *
     * @param curScenario 0 during a call without a wired headset selects MODE_IN_COMMUNICATION, anything else MODE_NORMAL.
     */
    public void setAudioMode(final int curScenario, boolean isInCall) {
        Logger.i(TAG, "setAudioMode : mode === " + curScenario + ", inCall = " + isInCall + ", mIsPluggedIn = " + mIsPluggedIn);
        // The parameters hide the fields of the same names, so the caller's values decide.
        // Example: (0, true) with no USB headset gives MODE_IN_COMMUNICATION; (0, true) with one
        // attached, or any other scenario, gives MODE_NORMAL.
        if (curScenario == 0 && isInCall && !mIsPluggedIn) {
            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        } else {
            audioManager.setMode(AudioManager.MODE_NORMAL);
        }
    }

    /**
     * set current scenario.
     *
     * @param scenario Current scenario.
     */
    public void setCurrentScenario(int scenario) {
        synchronized (LOCK) {
            // Does not reroute by itself. The new scenario takes effect at the next Bluetooth
            // engage or route change that reads curScenario.
            if (this.curScenario != scenario) {
                this.curScenario = scenario;
            }
        }
    }

    public int setDefaultSpeakerMode(HRTCEnums.HRTCSpeakerModel mode) {
        // Any value other than EARPIECE maps to speaker (0). The director default and deviceType
        // are updated even when a headset blocks the route change.
        int loudSpeakMode = (mode == HRTCEnums.HRTCSpeakerModel.HRTC_SPEAKER_MODE_EARPIECE) ? 1 : 0;
        audioDirector.setDefaultAudioMode(loudSpeakMode);
        setDeviceType(loudSpeakMode);
        Logger.i(TAG, "setDefaultSpeakerMode : audioRouteChangeWithMode loudSpeakMode : " + loudSpeakMode);
        // The default is applied only when no wired or Bluetooth device is connected; otherwise
        // -10 is returned and the current route stays.
        if (!mRouterChangeHelper.isWireHeadSetConnected() && !mRouterChangeHelper.isBluetoothConnected()) {
            mRouterChangeHelper.audioRouteChangeWithMode(loudSpeakMode, curScenario);
        } else {
            Logger.w(TAG, "setDefaultSpeakerMode return, isWireHeadSetConnected:%s isBluetoothConnected:%s",
                        mRouterChangeHelper.isWireHeadSetConnected(), mRouterChangeHelper.isBluetoothConnected());
            return -10;
        }
        return 0;
    }

    /**
     * Set whether a call is active and update the audio route accordingly.
     */
    public void setInCall(final int mode, boolean isInCall) {
        Logger.i(TAG, "current setInCall status is : " + this.isInCall + ", now input setInCall status is : " + isInCall  + ", input setInCall mode :" + mode);
        // The same-state guard keeps receiver registration and the background thread paired: each
        // true is followed by at most one false.
        if (this.isInCall == isInCall) {
            Logger.i(TAG, "setInCall current setInCall status is same as input, so return!");
            return;
        }
        this.isInCall = isInCall;
        if (isInCall) {
            registerPhoneStateReceiver();
            startBackgroundThread();
        } else {
            unregisterPhoneStateReceiver();
            stopBackgroundThread();
        }

        // The mode is set on a separate thread, so the routing steps below may run before the mode
        // change lands.
        new Thread(new Runnable() {
            @Override
            public void run() {
                setAudioMode(mode, isInCall);
            }
        }).start();
        // do/while(false) lets the first matching headset branch break out. Speaker and earpiece
        // routes need no action here.
        do {
            if (isBluetoothHeadSetConnected() && audioDirector.getAudioRouter(true) == 3) {
                // In a call, scenario 0 opens SCO and other scenarios use A2DP. Leaving a call
                // always falls back to A2DP.
                if (isInCall) {
                    if (mode == 0) {
                        mRouterChangeHelper.enableBluetooth(true);
                        btType = BT_SCO;
                    } else {
                        mRouterChangeHelper.setBluetoothA2dpOn();
                        btType = BT_A2DP;
                    }
                    bluetoothState = BluetoothState.CONNECTING;
                } else {
                    mRouterChangeHelper.setBluetoothA2dpOn();
                    btType = BT_A2DP;
                }
                break;
            } else if (isWireHeadSetConnected() && audioDirector.getAudioRouter(true) == 2) {
                if (isInCall) {
                    mRouterChangeHelper.changeToHeadsetMode();
                }
                break;
            }
        } while (false);
        // Entering a call always notifies every listener of the current route, even if it equals
        // currentAudioMode. Leaving a call notifies no one.
        if (isInCall) {
            int newOutput =  getCurrentRouteState();
            synchronized (mRouterChangeLock) {
                Logger.i(TAG, "setInCall : " + "output === " + newOutput + ", currentAudioMode = " + currentAudioMode);
                for (AudioRouterChangeReceiver listener : routerChangeListeners) {
                    listener.onAudioRouterChanged(newOutput);
                    listener.onDeviceChanged(deviceType, btType, deviceName, 0);
                }
                currentAudioMode = newOutput;
            }
        }
    }

    /**
     * Starts Bluetooth SCO connection with remote device.
     * Gives up once MAX_SCO_CONNECTION_ATTEMPTS attempts have been made.
     */
    public boolean startScoAudio() {
        Logger.d(TAG, "attempts: " + scoConnectionAttempts + ", SCO is on:" + isScoOn());
        // After two unanswered starts it gives up and returns false, leaving the count as is until
        // a connect or a successful timeout check resets it.
        if (scoConnectionAttempts >= MAX_SCO_CONNECTION_ATTEMPTS) {
            Logger.e(TAG, "BT SCO connection fails - no more attempts");
            return false;
        }
        Logger.d(TAG, "Starting Bluetooth SCO and waits for ACTION_AUDIO_STATE_CHANGED...");
        // Start BT SCO channel and wait for ACTION_AUDIO_STATE_CHANGED.
        bluetoothState = BluetoothState.CONNECTING;
        audioManager.startBluetoothSco();
        audioManager.setBluetoothScoOn(true);
        // Each start counts as one attempt and arms the 4 s timeout. btTimeout then decides
        // whether SCO came up.
        scoConnectionAttempts++;
        startTimer();
        Logger.d(TAG, "startScoAudio done: SCO is on: " + isScoOn());
        return true;
    }

    /**
     * Stops Bluetooth SCO connection with remote device.
     */
    public void stopScoAudio() {
        Logger.d(TAG, "stopScoAudio: SCO is on: " + isScoOn());
        // The pending timeout is cancelled first, so it cannot fire after SCO has been stopped.
        cancelTimer();
        audioManager.stopBluetoothSco();
        audioManager.setBluetoothScoOn(false);
        bluetoothState = BluetoothState.DISCONNECTING;
        Logger.d(TAG, "stopScoAudio done: SCO is on: " + isScoOn());
    }

    /**
     * Starts or stops SCO audio to match the current route.
     */
    public void updateAudioDeviceState() {
        int mode = getCurrentRouteState();
        Logger.d(TAG, "updateAudioDeviceState mode:" + mode);
        // Stop takes precedence over start. Example: CONNECTING with route 0 stops SCO;
        // HEADSET_AVAILABLE with route 3 starts it; CONNECTED with route 3 does nothing.
        boolean shouldStartSco = bluetoothState == BluetoothState.HEADSET_AVAILABLE
                    && mode == 3;
        boolean shouldStopSco = (bluetoothState == BluetoothState.CONNECTED
                    || bluetoothState == BluetoothState.CONNECTING)
                    && mode != 3;
        if (bluetoothState == BluetoothState.HEADSET_AVAILABLE
                    || bluetoothState == BluetoothState.CONNECTING
                    || bluetoothState == BluetoothState.CONNECTED) {
            Logger.d(TAG, "need BT audio: start=" + shouldStartSco + ",stop=" + shouldStopSco + ", BT state=" + bluetoothState);
        }
        if (shouldStopSco) {
            stopScoAudio();
        }
        if (shouldStartSco && !shouldStopSco) {
            startScoAudio();
        }
    }

    private void cancelTimer() {
        Logger.d(TAG, "cancelTimer");
        // Removes only pending posts of btTimeoutRunnable; other main-handler work is untouched.
        mHandler.removeCallbacks(btTimeoutRunnable);
    }

    /**
     * Called when the SCO connection timer expires; checks whether SCO audio is connected.
     */
    private void btTimeout() {
        // Runs on the main thread. Without a profile proxy it does nothing, not even a state
        // update.
        if (bluetoothHeadset == null) {
            return;
        }
        List<BluetoothDevice> connectedDevices = bluetoothHeadset.getConnectedDevices();
        boolean audioConnected = false;
        // Only the first connected device is checked, and it replaces the shared bluetoothDevice.
        // An empty list counts as not connected.
        if (connectedDevices.size() > 0) {
            bluetoothDevice = connectedDevices.get(0);
            if (bluetoothHeadset.isAudioConnected(bluetoothDevice)) {
                Logger.d(TAG, "SCO connected with " + bluetoothDevice.getName());
                audioConnected = true;
            } else {
                Logger.d(TAG, "SCO is not connected with " + bluetoothDevice.getName());
            }
        }
        if (audioConnected) {
            // We thought BT had timed out, but it's actually on; updating state.
            scoConnectionAttempts = 0;
        } else {
            // Give up and stop Bluetooth SCO connection.
            Logger.d(TAG, "BT failed to connect after timeout");
            stopScoAudio();
        }
        // After a failed check stopScoAudio has set DISCONNECTING, so this call cannot restart
        // SCO. After success it may still stop SCO if the route is no longer Bluetooth.
        updateAudioDeviceState();
    }

    private void startTimer() {
        Logger.d(TAG, "startTimer");
        mHandler.postDelayed(btTimeoutRunnable, BLUETOOTH_SCO_TIMEOUT_MS);
    }

    /**
     * Started when a Bluetooth headset connects or becomes active. On its own thread it asks the
     * director to route to Bluetooth and notifies route listeners if the code changed. In a call
     * it posts the SCO or A2DP switch to the main thread; outside a call it switches to A2DP at
     * once.
     */
    public class BlueToothThread extends Thread {
        private BlueToothThread() {}

        @Override
        public void run() {
            // Plug event for Bluetooth. -1 skips notification, but the in-call and A2DP steps
            // below still run.
            int newOutput = audioDirector.devicePlugForChange(3, 1);
            Logger.i(TAG, "BlueToothThread output = " + newOutput);
            if (newOutput != -1) {
                synchronized (mRouterChangeLock) {
                    Logger.i(TAG, "BlueToothThread notify to business, output = " + newOutput + " , routerChangeListeners size = " + routerChangeListeners.size());
                    Logger.i(TAG, "BlueToothThread : output === " + newOutput + ", currentAudioMode = " + currentAudioMode);
                    if (currentAudioMode != newOutput){
                        setDeviceType(newOutput);
                        // Only onAudioRouterChanged is sent here. Device details follow once
                        // btType is known, from the call or no-call step below.
                        for (AudioRouterChangeReceiver listener : routerChangeListeners) {
                            listener.onAudioRouterChanged(newOutput);
                        }
                        currentAudioMode = newOutput;
                    }
                }
            }

            Logger.i(TAG, "BlueToothThread isInCall = " + isInCall);
            if (isInCall) {
                // Final copy so the posted runnable can compare against it; the runnable's own
                // newOutput hides the outer one.
                final int output = newOutput;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        int newOutput = audioDirector.getAudioRouter(false);
                        Logger.d(TAG, "BlueToothThread newOutput : " + newOutput + " , output : " + output);
                        // Bluetooth is engaged only if the director still reports the same route
                        // on the main thread, so a change made since this thread started cancels
                        // it.
                        if (newOutput == output) {
                            Logger.i(TAG, "BlueToothThread enableBluetooth true. curScenario is " + curScenario);
                            audioManager.setSpeakerphoneOn(false);
                            if (curScenario == 0) {
                                audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                                // At SDK 26 and below the main thread sleeps 2 s after entering
                                // communication mode, before SCO is enabled.
                                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.O) {
                                    Logger.i(TAG, "BlueToothThread android sdk version <= 26");
                                    try {
                                        Thread.sleep(2000);
                                    } catch (InterruptedException e) {
                                        Logger.e(TAG, "BlueToothThread thread sleep error");
                                    }
                                }
                                mRouterChangeHelper.enableBluetooth(true);
                                btType = BT_SCO;
                            }else {
                                audioManager.setMode(AudioManager.MODE_NORMAL);
                                mRouterChangeHelper.setBluetoothA2dpOn();
                                btType = BT_A2DP;
                            }
                            bluetoothState = BluetoothState.CONNECTING;
                            // The attempt counter and timeout are armed as in startScoAudio, but
                            // this path does not check MAX_SCO_CONNECTION_ATTEMPTS first.
                            scoConnectionAttempts++;
                            startTimer();
                            synchronized (mRouterChangeLock) {
                                for (AudioRouterChangeReceiver listener : routerChangeListeners) {
                                    listener.onDeviceChanged(deviceType, btType, deviceName, 0);
                                }
                            }
                        }
                    }
                });
            } else {
                // Outside a call, A2DP is selected directly on this worker thread, and listeners
                // get the device details with btType A2DP.
                audioManager.setSpeakerphoneOn(false);
                audioManager.setMode(AudioManager.MODE_NORMAL);
                mRouterChangeHelper.setBluetoothA2dpOn();
                btType = BT_A2DP;
                synchronized (mRouterChangeLock) {
                    for (AudioRouterChangeReceiver listener : routerChangeListeners) {
                        listener.onDeviceChanged(deviceType, btType, deviceName, 0);
                    }
                }
            }
        }
    }
}
