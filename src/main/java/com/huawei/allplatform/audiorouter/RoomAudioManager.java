/*
 * Tracks the audio output route (speaker, earpiece, wired headset, bluetooth) for a room session,
 * switches it, and tells registered listeners whenever the route changes. init must run first: it
 * builds the RouterHelper and AudioManagerWrapper, then registers an audio device callback and a
 * broadcast receiver for headset plug, bluetooth adapter, headset profile, A2DP and SCO events.
 * joinRoom saves the system audio mode, picks a mode and route for the conference or music
 * scenario, and registers a phone state receiver; leaveRoom restores the mode and unregisters that
 * receiver. Event handlers and public route setters all end in onChangeAudio, which records
 * curRouteState and notifies a copy of the listener list taken under mRouterChangeLock.
 * setAudioModeWithCallback runs on the main looper and checks the system mode every 100 ms,
 * invoking its callback once the mode matches the target.
 */
package com.huawei.allplatform.audiorouter;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothA2dp;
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
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import app.audio.route.callback.ScoResetCallback;
import app.audio.route.callback.SideIndexView;

import com.huawei.allplatform.utils.logger.Logger;
import com.huawei.rtc.utils.HRTCEnums;

import java.util.ArrayList;
import java.util.List;

public class RoomAudioManager {
    private static final String TAG = "RoomAudioManager";

    /**
     * Eager singleton. The private constructor makes getInstance the only way to reach it, and its
     * helper fields stay null until init runs.
     */
    private static final RoomAudioManager INSTANCE = new RoomAudioManager();
    private static final String BT_A2DP = "A2DP";
    private static final String BT_SCO = "SCO";
    /**
     * Both helpers are assigned only in init, so every method that uses them needs init to have
     * completed first.
     */
    public AudioManagerWrapper audioWrapper;
    public RouterHelper routerHelper;

    /**
     * The single pending mode-polling runnable. Each setAudioModeWithCallback cancels and replaces
     * it. It is set back to null when the target mode is reached or when the room has been left.
     */
    private Runnable checkAudioTask;

    private Context mContext;

    private Handler mainHandler;

    private List<AudioRouterChangeReceiver> routerChangeListeners = new ArrayList<>();

    // route: 0 speaker, 1 earpiece, 2 wired headset, 3 bluetooth
    private int lastBuildInRoute = 0;
    /**
     * The last state passed to onChangeAudio. Handlers compare it with 0 and 3 to decide whether a
     * bluetooth reset or earpiece switch is needed.
     */
    public int curRouteState = 0;

    /**
     * Makes init run only once; later calls return early.
     */
    private boolean hasInit = false;
    /**
     * Set by joinRoom and cleared by leaveRoom. The device callback, the broadcast receivers and
     * the polling task all ignore events while it is false.
     */
    private boolean isInRoom = false;

    /**
     * True only while phoneStateReceiver is registered, so unregistering is attempted only after a
     * registration succeeded.
     */
    private boolean registerListener = false;

    /**
     * Captured in joinRoom before any mode change and written back in leaveRoom.
     */
    private int originAudioMode = AudioManager.MODE_NORMAL;

    // scenario: 0 conference, 1 music
    private int curScenario = 0;
    /**
     * The name of the last bluetooth device read from an A2DP connect intent. It is reused for SCO
     * and route-3 reports and stays "unknown" until then.
     */
    private String deviceName = "unknown";

    /**
     * When set, a later headset-profile connect in the conference scenario with route 3 clears it
     * and resets the audio mode with a ScoResetCallback. leaveRoom also clears it.
     */
    public boolean needResetSco = false;
    /**
     * Guards only routerChangeListeners; the route fields are not read or written under it.
     */
    private final Object mRouterChangeLock = new Object();

    public static RoomAudioManager getInstance() {
        return INSTANCE;
    }

    private RoomAudioManager() {
    }


    public final boolean isConfScenario() {
        return curScenario == 0;
    }

    private boolean isMusicScenario() {
        return curScenario == 1;
    }

    /**
     * Registers on the application context. registerListener becomes true only if registration
     * returns normally; any exception is logged by class name only.
     */
    private void registerPhoneStateReceiver() {
        IntentFilter phoneStateFilter = new IntentFilter();
        phoneStateFilter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        try {
            validFilter(phoneStateFilter);
            if (mContext != null) {
                mContext.getApplicationContext().registerReceiver(phoneStateReceiver, phoneStateFilter);
                registerListener = true;
            }
        } catch (Exception e) {
            Logger.i(TAG, "registerReceiver e:" + e.getClass());
        }
    }

    @SuppressLint("MissingPermission")
    private void setDeviceNameByIntent(Intent intent) {
        try {
            bluetoothDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        } catch (Exception e) {
            Logger.e(TAG, "getParcelableExtra BluetoothDevice.EXTRA_DEVICE Exception");
        }
        try {
            deviceName = bluetoothDevice.getName();
            Logger.i(TAG, "deviceName: " + deviceName);
        } catch (Exception e) {
            Logger.e(TAG, "deviceName error:" + e.getClass());
        }
    }

    /**
     * Acts only after a successful registration, and clears the flag so a second leaveRoom does
     * not unregister again.
     */
    private void unregisterPhoneStateReceiver() {
        try {
            if (mContext != null && registerListener) {
                mContext.getApplicationContext().unregisterReceiver(phoneStateReceiver);
                registerListener = false;
            }
        } catch (Exception e) {
            Logger.i(TAG, "unregisterReceiver e:" + e.getClass());
        }
    }

    /**
     * Only logs whether the filter carries the phone-state and adapter-state actions; it never
     * rejects or changes the filter.
     */
    private void validFilter(IntentFilter filter) {
        Logger.i(TAG, "phoneStateAction:"
            + (filter != null && filter.hasAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED))
            + " blueStateAction:"
            + (filter != null && filter.hasAction(BluetoothAdapter.ACTION_STATE_CHANGED)));
    }

    @SuppressLint("NewApi")
    public class WiredHeadsetCallback extends AudioDeviceCallback {

        private WiredHeadsetCallback() {
        }

        @Override
        public void onAudioDevicesAdded(AudioDeviceInfo[] addedDevices) {
            if (!isInRoom) {
                Logger.i(TAG, "onAudioDevicesAdded return");
                return;
            }
            StringBuilder sb = new StringBuilder();
            sb.append("onAudioDevicesAdded [");
            for (AudioDeviceInfo device : addedDevices) {
                sb.append(device.getType());
                sb.append(",");
                // For each SCO entry in the array, communication mode is forced before SCO is
                // started, so several SCO entries repeat both calls.
                if (device.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_SCO && isConfScenario()) {
                    Logger.i(TAG, "onAudioDevicesAdded TYPE_BLUETOOTH_SCO");
                    setAudioMode(true);
                    routerHelper.bluetoothSco(true);
                }
            }
            sb.append("]");
            Logger.i(TAG, sb.toString());
        }

        @Override
        public void onAudioDevicesRemoved(AudioDeviceInfo[] removedDevices) {
            if (!isInRoom) {
                Logger.i(TAG, "onAudioDevicesRemoved return");
                return;
            }
            StringBuilder sb = new StringBuilder();
            sb.append("onAudioDevicesRemoved [");
            for (AudioDeviceInfo device : removedDevices) {
                sb.append(device.getType()).append(":").append(device.getId()).append(", ");
            }
            sb.append("]");
            Logger.i(TAG, sb.toString());
        }
    }

    private BluetoothDevice bluetoothDevice;

    /**
     * Dispatches by intent action. The outer onReceive catches every exception from this handler,
     * so a failure in one branch is logged and the broadcast is dropped.
     */
    private final BroadcastReceiver headsetAndBluetoothReceiver = new BroadcastReceiver() {
        @SuppressLint("MissingPermission")
        private void onReceiveInternal(Context context, Intent intent) {
            if (intent == null) {
                Logger.e(TAG, "intent is null return ");
                return;
            }
            String action = intent.getAction();
            Logger.i(TAG, "ReceiveIntent action: " + action);
            // The action is logged before the room check, so events arriving outside a room are
            // still visible in logs but change nothing.
            if (!isInRoom) {
                Logger.i(TAG, "onReceiveInternal return");
                return;
            }
            if (TextUtils.isEmpty(action)) {
                Logger.e(TAG, "action is null or 0-length return ");
                return;
            }
            if (action.equals(Intent.ACTION_HEADSET_PLUG)) {
                int state = -1;
                int microphone = -1;
                try {
                    state = intent.getIntExtra("state", -1);
                } catch (Exception e) {
                    Logger.e(TAG, "getIntExtra state Exception ");
                }
                try {
                    microphone = intent.getIntExtra("microphone", -1);
                } catch (Exception e) {
                    Logger.e(TAG, "getIntExtra microphone Exception ");
                }
                Logger.i(TAG, "ACTION_HEADSET_PLUG state=" + state + " mic = " + microphone);

                // State 1 means plugged in. Routing moves to the headset only in the conference
                // scenario, but listeners are told state 2 in either scenario.
                if (state == 1) {
                    if (isConfScenario()) {
                        routerHelper.change2Headset();
                    }

                    // device type: 3 wired with mic, 4 wired without mic
                    int deviceType;
                    // This local shadows the field, so plug events never overwrite the stored
                    // bluetooth device name.
                    String deviceName;
                    if (microphone == 1) {
                        deviceType = 3;
                        deviceName = "handset with mic";
                    } else {
                        deviceType = 4;
                        deviceName = "handset without mic";
                    }

                    onChangeAudio(2, deviceType, "unknown", deviceName);
                } else if (state == 0) {
                    // On unplug with no bluetooth, the last built-in route is restored: earpiece
                    // when lastBuildInRoute is 1, otherwise speaker. Listeners hear of it only
                    // when the helper returns 0. For example, lastBuildInRoute 1 leads to
                    // change2Earpiece(1), and a result of 0 reports device 0, "earpiece".
                    if (isConfScenario() && !routerHelper.isBlueToothConnected()) {
                        int toTypeTemp = lastBuildInRoute;
                        int speaker = lastBuildInRoute == 1 ? routerHelper.change2Earpiece(toTypeTemp) : routerHelper.change2Speaker();
                        if (speaker == 0) {
                            onChangeAudioOutPut(toTypeTemp);
                        }
                    } else if (isConfScenario() && routerHelper.isBlueToothConnected()) {
                        // With bluetooth still connected, the route is sent back to bluetooth
                        // through change2Earpiece(3) unless the current state is 0 (speaker). No
                        // listener notification is sent from this branch.
                        if (curRouteState != 0) {
                            setAudioMode(true);
                            routerHelper.change2Earpiece(3);
                        }
                    } else {
                        // Music scenario: no route is changed; listeners get whatever route
                        // RouterHelper now reports.
                        onChangeAudioOutPut();
                    }
                }

            } else if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                // Integer.MIN_VALUE as the default means a missing extra matches neither OFF nor
                // ON. Adapter state changes are only logged.
                int state = Integer.MIN_VALUE;
                try {
                    state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, Integer.MIN_VALUE);
                } catch (Exception e) {
                    Logger.e(TAG, "getIntExtra BluetoothAdapter.EXTRA_STATE Exception ");
                }
                if (state == BluetoothAdapter.STATE_OFF) {
                    Logger.i(TAG, "BluetoothAdapter STATE_OFF");
                } else if (state == BluetoothAdapter.STATE_ON) {
                    Logger.i(TAG, "BluetoothAdapter STATE_ON");
                }

            } else if (action.equals(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)) {
                int state = -1;
                try {
                    state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, -1);
                } catch (Exception e) {
                    Logger.e(TAG, "getIntExtra BluetoothProfile.EXTRA_STATE Exception ");
                }
                // The headset-profile extra is compared with BluetoothAdapter constants;
                // STATE_DISCONNECTED and STATE_CONNECTED have the same values in BluetoothAdapter
                // and BluetoothProfile.
                if (state == BluetoothAdapter.STATE_DISCONNECTED) {
                    Logger.i(TAG, "BluetoothAdapter STATE_DISCONNECTED");
                    // The connected flag is cleared before hasOtherOutput is asked, so that check
                    // runs with the device already marked as gone.
                    routerHelper.setDeviceConnected(false);
                    if (isConfScenario() && !routerHelper.hasOtherOutput()) {
                        int toTypeTemp = lastBuildInRoute;
                        int speaker = lastBuildInRoute == 1 ? routerHelper.change2Earpiece(toTypeTemp) : routerHelper.change2Speaker();
                        if (speaker == 0) {
                            onChangeAudioOutPut(toTypeTemp);
                        }
                    } else {
                        onChangeAudioOutPut();
                    }

                } else if (state == BluetoothAdapter.STATE_CONNECTED) {
                    routerHelper.setDeviceConnected(true);
                    Logger.i(TAG, "BluetoothAdapter STATE_CONNECTED");
                    // Needs all three conditions. Clearing the flag first makes the reset happen
                    // once per setting of needResetSco.
                    if (needResetSco && isConfScenario() && curRouteState == 3) {
                        needResetSco = false;
                        setAudioModeWithCallback(new ScoResetCallback(this));
                    }
                }

            } else if (action.equals(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED)) {
                // The device name is refreshed on every A2DP connect, but listeners are notified
                // (state 3, device type 6) only in the music scenario.
                int state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE,
                        BluetoothProfile.STATE_DISCONNECTED);
                if (state == BluetoothProfile.STATE_CONNECTED) {
                    setDeviceNameByIntent(intent);
                    if (isMusicScenario()) {
                        // device type 6: bluetooth
                        onChangeAudio(3, 6, BT_A2DP, deviceName);
                    }
                    Logger.i(TAG, "AUDIO_A2dp state=CONNECTED");
                } else if (state == BluetoothProfile.STATE_DISCONNECTED) {
                    Logger.i(TAG, "AUDIO_A2dp state=" + state);
                }
            } else if (action.equals(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED)) {
                // SCO connected notifies state 3 in either scenario, using the name stored from
                // the most recent A2DP connect.
                int state = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE,
                        AudioManager.SCO_AUDIO_STATE_DISCONNECTED);
                if (state == AudioManager.SCO_AUDIO_STATE_CONNECTED) {
                    onChangeAudio(3, 6, BT_SCO, deviceName);
                    Logger.i(TAG, "AUDIO_SCO state=CONNECTED");
                } else {
                    Logger.i(TAG, "AUDIO_SCO state=" + state);
                }
            }
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                onReceiveInternal(context, intent);
            } catch (Exception e) {
                Logger.e(TAG, "onReceiveInternal exception");
            }
        }
    };

    /**
     * Reads the call state from TelephonyManager rather than from the intent. When a call ends
     * while in a room, it resets the audio mode and waits for the target mode before invoking the
     * SideIndexView callback.
     */
    private BroadcastReceiver phoneStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Logger.i(TAG, "on phone state receive");
            if (TextUtils.equals(intent.getAction(), Intent.ACTION_NEW_OUTGOING_CALL)) {
                Logger.i(TAG, "on call outgoing");
                return;
            }
            int state = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getCallState();
            switch (state) {
                case TelephonyManager.CALL_STATE_IDLE:
                    Logger.i(TAG, "CallState -> CALL_STATE_IDLE, curRouteState:" + curRouteState);
                    if (!isInRoom) {
                        Logger.i(TAG, "CALL_STATE_IDLE, break");
                        break;
                    }
                    setAudioModeWithCallback(new SideIndexView(this));
                    break;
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
    };

    @SuppressLint("MissingPermission")
    public void addDeviceListener() {
        Logger.i(TAG, "addDeviceListener start");
        audioWrapper.registerAudioDeviceCallback(new WiredHeadsetCallback(), null);
        IntentFilter intentFilter = new IntentFilter();

        intentFilter.addAction(Intent.ACTION_HEADSET_PLUG);
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        intentFilter.addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
        intentFilter.addAction(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED);
        intentFilter.addAction(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED);

        try {
            validFilter(intentFilter);
            if (mContext != null) {
                mContext.getApplicationContext().registerReceiver(headsetAndBluetoothReceiver, intentFilter);
            }
        } catch (Exception e) {
            Logger.i(TAG, "registerReceiver e:" + e.getClass());
        }
        Logger.i(TAG, "addDeviceListener end");
    }

    /**
     * 线程安全
     *
     * @param changeReceiver
     */
    public void addRouterChangeListener(AudioRouterChangeReceiver changeReceiver) {
        // Null is ignored. Duplicates are not checked, so a receiver added twice is notified twice
        // per change.
        if (changeReceiver == null) {
            return;
        }
        synchronized (mRouterChangeLock) {
            boolean add = routerChangeListeners.add(changeReceiver);
            Logger.i(TAG,
                "addRouterChangeListener :" + add + " now number is : " + routerChangeListeners.size());
        }
    }

    /**
     * Only the music scenario is accepted: it sets normal mode and returns 0. Any other scenario
     * returns -1 without touching the mode.
     */
    public int enableAAudio() {
        if (isMusicScenario()) {
            setAudioMode();
            return 0;
        }
        return -1;
    }

    /**
     * Earpiece and speaker are always listed; the headset and bluetooth entries depend on
     * RouterHelper. Here earpiece is written as 0 and speaker as 1, in a fixed order. For example,
     * a headset with no bluetooth gives [0,1,2], and bluetooth with no headset gives [0,1,3].
     */
    public int[] getAudioRouteDevice() {
        boolean earPieceEnabled = true;//always true
        boolean speakerEnabled = true;//always true
        boolean headsetEnabled = routerHelper.isWiredHeadsetOn();
        boolean blueToothEnable = routerHelper.isBlueToothConnected();

        // The array size is the count of enabled routes, so cnt never exceeds its bounds.
        int[] routes =
            new int[(earPieceEnabled ? 1 : 0) + (speakerEnabled ? 1 : 0) + (headsetEnabled ? 1 : 0) +
                (blueToothEnable ? 1 : 0)];
        int cnt = 0;
        if (earPieceEnabled) {
            routes[cnt] = 0;
            cnt++;
        }
        if (speakerEnabled) {
            routes[cnt] = 1;
            cnt++;
        }
        if (headsetEnabled) {
            routes[cnt] = 2;
            cnt++;
        }
        if (blueToothEnable) {
            routes[cnt] = 3;
        }
        return routes;
    }

    public int getCurrentScenario() {
        return curScenario;
    }

    /**
     * 必须初始化,获取系统服务
     *
     * @param context
     */
    public void init(Context context) {
        Logger.i(TAG, "init hasInit:" + hasInit);
        // A null context or a repeat call returns early. hasInit is set before the helpers are
        // built, so a failure while building them would not allow a retry.
        if (context == null) {
            Logger.e(TAG, "init err, context is null");
            return;
        }
        if (this.hasInit) {
            Logger.w(TAG, "already init");
            return;
        }
        this.hasInit = true;
        this.mContext = context.getApplicationContext();
        // Main-looper handler used by setAudioModeWithCallback for reposting and polling.
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.routerHelper = new RouterHelper(this.mContext);
        this.audioWrapper = new AudioManagerWrapper(this.mContext);
        this.addDeviceListener();
    }

    /**
     * Reports 1 or 0 as an int; returns 0 before init.
     */
    public int isSpeakerphoneEnabled() {
        if (audioWrapper != null) {
            return audioWrapper.isSpeakerphoneOn() ? 1 : 0;
        }
        return 0;
    }

    /**
     * Conference with another output present: the speakerphone is closed, and SCO is started only
     * when bluetooth is connected, no wired headset is on and SCO is not already on. Conference
     * with no other output: defaultAudioRouter 0 selects speaker, and any other value selects
     * earpiece with user route 1. Music: normal mode and speaker.
     */
    public void joinRoom(int scenario, int defaultAudioRouter) {
        Logger.i(TAG,
            "RoomAudioManager joinRoom scenario:" + scenario + ", defaultAudioRouter: " + defaultAudioRouter);
        // Read before any setMode here, so leaveRoom restores the mode that was in effect before
        // the room.
        originAudioMode = audioWrapper.getMode();
        isInRoom = true;

        curScenario = scenario;
        // Resets the user route to 0 on every join; only the earpiece default changes it to 1.
        routerHelper.setUserRoute(0);

        if (isConfScenario()) {
            if (routerHelper.hasOtherOutput()) {
                routerHelper.closeSpeakerPhone();
                if (!routerHelper.isWiredHeadsetOn() && routerHelper.isBlueToothConnected()) {
                    if (!audioWrapper.isBluetoothScoOn()) {
                        setAudioMode(true);
                        routerHelper.bluetoothSco(true);
                    }
                }
            } else {
                setAudioMode();
                if (defaultAudioRouter == 0) {
                    routerHelper.change2Speaker();
                } else {
                    routerHelper.setUserRoute(1);
                    routerHelper.change2Earpiece();
                }
            }
        } else if (isMusicScenario()) {
            setAudioMode();
            routerHelper.change2Speaker();
        }

        // Listeners are notified of the route RouterHelper reports after the switch, and only then
        // is the phone receiver registered.
        onChangeAudioOutPut();

        registerPhoneStateReceiver();
    }

    public void leaveRoom() {
        // Clearing isInRoom stops device events and makes a pending polling task exit on its next
        // run. Listeners are not notified, and the device receiver stays registered.
        isInRoom = false;
        this.needResetSco = false;
        audioWrapper.setMode(originAudioMode);
        unregisterPhoneStateReceiver();
    }

    /**
     * State codes: 0 speaker, 1 earpiece, 2 wired, 3 bluetooth. The listener list is copied under
     * the lock and iterated outside it, so listeners may add or remove themselves during a
     * callback. Only onDeviceChanged is wrapped in try/catch, and it always receives 0 as its last
     * argument.
     */
    public void onChangeAudio(int state, int deviceType, String bluetoothState, String deviceName) {
        curRouteState = state;
        if (curRouteState == 0 || curRouteState == 1) {
            lastBuildInRoute = curRouteState;
        }

        List<AudioRouterChangeReceiver> listeners;
        synchronized (mRouterChangeLock) {
            listeners = new ArrayList<>(routerChangeListeners);
        }
        for (AudioRouterChangeReceiver routerListener : listeners) {
            Logger.i(TAG, "onAudioRouterChanged state:" + state);
            routerListener.onAudioRouterChanged(state);

            try {
                Logger.i(TAG,
                    "onDeviceChanged deviceType:" + deviceType + " btType:" + bluetoothState + " deviceName:"
                        + deviceName);
                routerListener.onDeviceChanged(deviceType, bluetoothState, deviceName, 0);
            } catch (Exception e) {
                Logger.e(TAG, "onDeviceChanged Exception " + e.getMessage());
            }
        }
    }

    /**
     * Asks RouterHelper for the current route of the active scenario and reports it.
     */
    public void onChangeAudioOutPut() {
        int state = routerHelper.getCurrentRouter(curScenario);
        onChangeAudioOutPut(state);
    }

    /**
     * Maps a route state to a device type and name. For example, state 3 with SCO on gives device
     * 6, "SCO" and the stored bluetooth name; with neither SCO nor A2DP on, the bluetooth type
     * stays "unknown". Any state outside 0 to 3 keeps device 7 with name "unknown".
     */
    public void onChangeAudioOutPut(int state) {
        // device type: 7 speaker, 0 earpiece, 3 wired with mic, 4 wired without mic, 6 bluetooth
        int device = 7;
        String bluetooth = "unknown";
        String deviceName2 = deviceName;
        switch (state) {
            case 0:
                deviceName2 = "speaker";
                break;
            case 1:
                device = 0;
                deviceName2 = "earpiece";
                break;
            case 2:
                if (mContext != null) {
                    // registerReceiver with a null receiver returns the last sticky
                    // ACTION_HEADSET_PLUG intent without registering anything; its "microphone"
                    // extra picks device 3 or 4.
                    Intent intent = mContext.getApplicationContext().registerReceiver(null,
                        new IntentFilter(Intent.ACTION_HEADSET_PLUG));
                    int microphone = intent.getIntExtra("microphone", -1);
                    if (microphone == 1) {
                        device = 3;
                        deviceName2 = "handset with mic";
                    } else {
                        device = 4;
                        deviceName2 = "handset with no mic";
                    }
                }

                break;
            case 3:
                device = 6;
                if (audioWrapper.isBluetoothScoOn()) {
                    bluetooth = BT_SCO;
                } else if (audioWrapper.isBluetoothA2dpOn()) {
                    bluetooth = BT_A2DP;
                }
                break;
            default:
                deviceName2 = "unknown";
                break;
        }
        onChangeAudio(state, device, bluetooth, deviceName2);
    }

    /**
     * Implemented by callbacks passed to setAudioModeWithCallback; onInvoke runs on the main
     * thread once the system mode reaches the target.
     */
    public interface Callback {
        public void onInvoke();
    }

    /**
     * 线程安全
     *
     * @param changeReceiver
     */
    public void removeRouterChangeListener(AudioRouterChangeReceiver changeReceiver) {
        // Null is ignored. List.remove drops only the first matching entry, so a receiver added
        // twice stays registered once.
        if (changeReceiver == null) {
            return;
        }
        synchronized (mRouterChangeLock) {
            boolean remove = routerChangeListeners.remove(changeReceiver);
            Logger.i(TAG,
                "removeRouterChangeListener :" + remove + " now number is : " + routerChangeListeners.size());
        }
    }

    public void setAudioMode() {
        // Non-forcing variant: it writes the mode only when it differs from the scenario's target.
        setAudioMode(false);
    }

    public void setAudioMode(boolean forceBt) {
        // With forceBt, the mode is written unconditionally: communication in conference, normal
        // in music. Otherwise it is written only on mismatch. For example, conference with the
        // mode at NORMAL switches to IN_COMMUNICATION, while conference already at
        // IN_COMMUNICATION writes nothing.
        Logger.i(TAG, "setAudioMode scenario: " + curScenario + " force:" + forceBt);
        int mode = audioWrapper.getMode();
        if (forceBt) {
            audioWrapper.setMode(isConfScenario() ? AudioManager.MODE_IN_COMMUNICATION : AudioManager.MODE_NORMAL);
        } else if (isConfScenario() && mode != AudioManager.MODE_IN_COMMUNICATION) {
            audioWrapper.setMode(AudioManager.MODE_IN_COMMUNICATION);
        } else if (isMusicScenario() && mode != AudioManager.MODE_NORMAL) {
            audioWrapper.setMode(AudioManager.MODE_NORMAL);
        }
        audioWrapper.getMode();
    }

    public void setAudioModeWithCallback(
        final Callback callback) {
        // Calls from other threads repost themselves to the main looper, so the mode change and
        // polling always happen there; mainHandler must exist, which requires init.
        if (Looper.getMainLooper() != Looper.myLooper()) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    setAudioModeWithCallback(callback);
                }
            });
            Logger.i(TAG, "post setAudioModeWithCallback");
            return;
        }
        Logger.i(TAG, "setAudioModeWithCallback");

        setAudioMode();
        // A null callback still gets the mode change, but no polling is started.
        if (callback == null) {
            Logger.i(TAG, "callback is null, return");
            return;
        }

        // The target is fixed when polling starts; a later scenario change is not reflected in it.
        final int targetMode = isConfScenario() ? AudioManager.MODE_IN_COMMUNICATION : AudioManager.MODE_NORMAL;

        // Cancelling the earlier task means only the newest callback waits for the mode; an older
        // callback is never invoked.
        if (checkAudioTask != null) {
            mainHandler.removeCallbacks(checkAudioTask);
        }
        Logger.i(TAG, "targetMode:" + targetMode);
        // polls the system mode until it reaches the target, then invokes the callback
        checkAudioTask = new Runnable() {
            @Override
            public void run() {
                // Each run rereads the system mode. Polling continues every 100 ms while the room
                // is joined and the mode differs, and the callback runs once, on the first match.
                int sysMode = audioWrapper.getMode();
                if (!isInRoom) {
                    Logger.i(TAG, "not inRoom sysMode:" + sysMode);
                    checkAudioTask = null;
                    return;
                }
                if (targetMode == sysMode) {
                    callback.onInvoke();
                    checkAudioTask = null;
                } else {
                    mainHandler.postDelayed(checkAudioTask, 100L);
                }
            }
        };
        mainHandler.post(checkAudioTask);
    }

    public int setAudioRouteDevice(int route) {
        Logger.i(TAG, "setAudioRouteDevice:" + route);
        // The music scenario rejects manual routing with a fixed error code and changes nothing.
        if (isMusicScenario()) {
            Logger.e(TAG, "curScenario:" + curScenario + " not support changeSpeaker");
            return 90000054;
        }
        // Only route 3 (bluetooth) forces the mode write. Route 0 goes to the speaker; 1, 2 and 3
        // go through change2Earpiece(route).
        setAudioMode(route == 3);

        int speaker;
        if (route == 0) {
            speaker = routerHelper.change2Speaker();
        } else {
            speaker = routerHelper.change2Earpiece(route);
        }

        // A helper result of 0 is treated as success: the user route is recorded and listeners
        // hear the requested route. Any other value is returned as is, with no notification.
        if (speaker == 0) {
            routerHelper.setUserRoute(route);
            onChangeAudioOutPut(route);
        }
        return speaker;
    }

    public void setCurrentScenario(int scenario) {
        // Only stores the value; the audio mode and route are not updated until a later call such
        // as joinRoom or setAudioMode.
        if (curScenario != scenario) {
            curScenario = scenario;
        }
        Logger.i(TAG, "setCurrentScenario:" + scenario);
    }

    public int setSpeakerMode(HRTCEnums.HRTCSpeakerModel model) {
        Logger.i(TAG, "setSpeakerMode:" + model);
        // The music scenario is rejected with the same error code as setAudioRouteDevice.
        if (isMusicScenario()) {
            Logger.e(TAG, "curScenario:" + curScenario + " not support changeSpeaker");
            return 90000054;
        }
        // Forces the mode write when bluetooth is connected, so communication mode is reapplied in
        // the conference scenario.
        setAudioMode(routerHelper.isBlueToothConnected());
        if (model == HRTCEnums.HRTCSpeakerModel.HRTC_SPEAKER_MODE_SPEAKER) {
            routerHelper.setUserRoute(0);
            routerHelper.change2Speaker();
        } else {
            routerHelper.setUserRoute(1);
            routerHelper.change2Earpiece();
            // With bluetooth connected, the earpiece request returns before any listener
            // notification.
            if (routerHelper.isBlueToothConnected()) {
                return 0;
            }
        }
        // Reports whatever route RouterHelper now sees. The method returns 0 whatever the change
        // calls did.
        onChangeAudioOutPut();
        return 0;
    }

}
