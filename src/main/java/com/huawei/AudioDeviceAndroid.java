/*
 * Connects Android audio input, output and routing to a native engine. An AudioTrack and an
 * AudioRecord on the voice-call path move PCM through 960-byte buffers, and output is switched
 * among earpiece, speaker, wired headset and Bluetooth SCO. Once registered, an inner
 * BroadcastReceiver handles SCO, adapter, headset-profile, active-device, headset-plug and volume
 * broadcasts by updating static flags and calling updateRouteStatusNow. That method reports
 * through Notify to a JNI implementation chosen by jniType. isBluetoothSupported must run before
 * any Bluetooth check can succeed, and GetCPU_ABI sets _JavaInitialized, which gates SCO changes
 * and route notifications.
 */
package com.huawei;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.File;
import java.io.FileFilter;
import java.nio.ByteBuffer;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Pattern;

/**
 * Most status fields below are static, so every instance and the receiver callback read and write
 * the same flags.
 */
public class AudioDeviceAndroid extends BroadcastReceiver {
    public static String logTag = "iMedia HME AD java";
    public static int STATE_DISCONNECTED = 0;
    public static int STATE_CONNECTED = 2;
    public static String ACTION_ACTIVE_DEVICE_CHANGED = "android.bluetooth.headset.profile.action.ACTIVE_DEVICE_CHANGED";
    public static String BT_STAT_CHANGED = "android.bluetooth.headset.action.STATE_CHANGED";
    public static String VOLUME_CHANGED_ACTION = "android.media.VOLUME_CHANGED_ACTION";
    public static String EXTRA_VOLUME_STREAM_TYPE = "android.media.EXTRA_VOLUME_STREAM_TYPE";
    public static String BT_EXTRA = "android.bluetooth.headset.extra.STATE";
    /**
     * Event codes sent as the first argument of Notify. They differ from the instance Type_*
     * values, which only pick a branch in updateRouteStatusNow.
     */
    public static int _BlueToothConnect = 1;
    public static int _BlueToothDisconnect = 2;
    public static int _BlueToothInuse = 3;
    public static int _BlueToothUnuse = 4;
    public static int _HeadsetPlugIn = 5;
    public static int _HeadSetPlugOut = 6;
    public static int _RouteChange = 7;
    public static int _VolumeChange = 8;
    public static boolean _blueToothStatus = true;
    public static boolean mBluetoothConnect = false;
    public static int _ResetCardID = 100;
    /**
     * Last route code reported or cached, in GetJavaRouteStatus terms (1 speaker, 2 SCO, 3
     * default, 4 wired). updateRouteStatusNow compares against it so that an unchanged route is
     * not reported again.
     */
    public static int _RouteStatusNow = 3;
    public static int NotifyType = 0;
    /**
     * Set to 1 when a headset plug-in is seen. An unplug broadcast is handled only while it is 1,
     * and updateRouteStatusNow clears it after reporting the unplug.
     */
    public static int notifyFlag = 0;
    public static boolean _HeadSetConnectStatus = false;
    public static int jniType = 0;
    /**
     * Lazily filled cache of JNI implementations, indexed by jniType (slot 0 and slot 1). See
     * getAudioJniImpl.
     */
    public static JNIAudioDeviceImpl[] arrImpl = new JNIAudioDeviceImpl[2];
    public static boolean mSTB_OtherFlag = false;
    /**
     * Fixed AudioTrack buffer size in bytes, used whatever getMinBufferSize returns. At 44100 Hz
     * mono 16-bit, 17640 bytes is 8820 samples, or 200 ms.
     */
    public static int _PlayBufSize = 17640;
    /**
     * Directory whose cpuN entries GetCpuNumCores counts.
     */
    public static String fileName = "/sys/devices/system/cpu/";
    public static boolean _BlueToothInuseStatus = false;
    /**
     * True between a startBluetoothSco call made here and the matching stop. Together with
     * _BlueToothInuseStatus it decides whether SetPlayoutSpeaker must go through the SCO teardown.
     */
    public static boolean _startSco = false;
    /**
     * Set only by isBluetoothSupported. While false, isBluetoothAvailable returns 0, so
     * isBluetoothConnected and every Bluetooth branch stay inactive.
     */
    public static boolean _BlueToothSupport = false;
    public static boolean _BlueToothConnectStatus = false;
    public static boolean mBluetoothToSpeaker = false;
    public static int _defaultRoute = 1;
    public static int _APILEVEL = 0;
    /**
     * When false, route, mode, focus and SCO changes are skipped throughout. Volume broadcasts are
     * still forwarded.
     */
    public static boolean mEnableAudioRouteManager = true;
    public static boolean _loudspeakerOn = false;
    public static boolean _JavaInitialized = false;
    public static boolean _isPlaying = false;
    public static boolean _isRecording = false;
    public BluetoothAdapter _bluetoothAdapter;
    public ByteBuffer _playBuffer;
    public ByteBuffer _recBuffer;
    public byte[] _tempBufPlay;
    public byte[] _tempBufRec;
    public Context _context;
    public AudioManager _audioManager;
    public AudioTrack _audioTrack = null;
    public AudioRecord _audioRecord = null;
    /**
     * Count of 32-bit wraparounds of the track's playback head, kept by getPlaybackHeadPosition so
     * that positions keep increasing.
     */
    public long _rawPlaybackHeadWrapCount;
    public final ReentrantLock _playLock = new ReentrantLock();
    public final ReentrantLock _recLock = new ReentrantLock();
    /**
     * Set on each (re)initialisation so that the next PlayAudio call raises its thread priority
     * once. _doRecInit plays the same role for RecordAudio.
     */
    public boolean _doPlayInit = true;
    public boolean _doRecInit = true;
    /**
     * Set by InitRecording to five milliseconds' worth of samples (rate*5/200). At 16000 Hz that
     * is 400.
     */
    public int _bufferedRecSamples = 0;
    public int _bufferedPlaySamples = 0;
    public long _lastRawPlaybackHeadPosition = 0;
    /**
     * Playback head position from the previous PlayAudio call. It is used to subtract the samples
     * consumed since then from _bufferedPlaySamples.
     */
    public long _playPosition = 0;
    /**
     * Scale of the volume levels exchanged with callers (0..255), mapped to and from the
     * voice-call stream's own range.
     */
    public int maxLevel = 255;
    public int headseton = 0;
    /**
     * Internal event types passed to updateRouteStatusNow. Type_SetSpeakerOn is 0 and
     * Type_JustUpdateRoute is 10, the receiver's default, which ends in no notification.
     */
    public int Type_HeadSetPlugOut = 1;
    public int Type_HeadSetPlugIn = 2;
    public int Type_BlueToothDisconnect = 3;
    public int Type_BlueToothConnect = 4;
    public int Type_BlueToothInUse = 5;
    public int Type_BlueToothEnable = 6;
    public int Type_SetSpeakerOn = 0;
    public int Type_BlueToothUnUse = 7;
    public int Type_JustUpdateRoute = 10;
    /**
     * True when InitPlaybackPrepare took transient audio focus from active music, so
     * StopPlaybackPrepare knows to abandon it.
     */
    public boolean _musicPause = false;
    public boolean mAudioLowLatencySupported = false;
    public int sampleRate_LowLatency = 0;
    public int framesPerBuffer_LowLatency = 0;
    /**
     * Receiver registered by RegBroadcastReceiver. The outer class's own onReceive is empty, so
     * all broadcast handling happens here.
     */
    public BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i(AudioDeviceAndroid.logTag, "into BroadcastReceiver!");
            // Each branch below may replace this default. If none does, updateRouteStatusNow(10)
            // at the end sends nothing.
            int notifyType = Type_JustUpdateRoute;
            String action = intent.getAction();
            getAudioManager();
            if (_audioManager == null) {
                DoLogErr("Could not  Receiver BroadcastReceiver - no audio manager");
                return;
            }
            if (action == null) {
                return;
            }
            // Only volume changes on stream type 0 (voice call) are forwarded, scaled to 0..255.
            // This runs before the route-manager check, and the volume action then matches no
            // later branch.
            if (action.equals(VOLUME_CHANGED_ACTION) && intent.getIntExtra(EXTRA_VOLUME_STREAM_TYPE, -1) == 0) {
                try {
                    NotifyType = _VolumeChange;
                    int j = GetPlayoutVolume();
                    Log.i(logTag, "BroadcastReceiver VOLUME_CHANGED_ACTION! volume:" + j);
                    Notify(NotifyType, j);
                } catch (Exception e) {
                    return;
                }
            }
            if (!mEnableAudioRouteManager) {
                Log.i(logTag, "broadcastReceiver mEnableAudioRouteManager=false HME_A_routeManager Closed!");
                return;
            }
            if (action.equals("android.media.SCO_AUDIO_STATE_CHANGED")) {
                Log.i(logTag, "onReceive AudioManager.ACTION_SCO_AUDIO_STATE_CHANGED");
                try {
                    int state = intent.getIntExtra("android.media.extra.SCO_AUDIO_STATE", -1);
                    Log.i(logTag, "BroadcastReceiver AudioManager.ACTION_SCO_AUDIO_STATE_CHANGED bluetooth=" + state);
                    // SCO state 0 means the SCO link went down. Any nonzero state counts as in use
                    // only while the adapter is enabled; otherwise SCO is stopped.
                    if (state == 0) {
                        notifyType = Type_BlueToothUnUse;
                        _BlueToothInuseStatus = false;
                        if (_startSco) {
                            enableBluetooth(0);
                        }
                        Log.i(logTag, "BroadcastReceiver BlueTooth is Unuse 1 mBluetoothToSpeaker=" + mBluetoothToSpeaker);
                        // This is the second half of SetPlayoutSpeaker's handoff: that method
                        // stops SCO and records in mBluetoothToSpeaker whether the speaker was
                        // asked for, and the resulting disconnect turns the speaker on here if so.
                        if (mBluetoothToSpeaker) {
                            Log.i(logTag, "BroadcastReceiver BlueTooth is Unuse mBluetoothToSpeaker open speaker");
                            if (_isPlaying && _isRecording && !checkDevice_MODE_IN_COMMUNICATION()) {
                                _audioManager.setMode(3);
                                Log.i(logTag, "set mode communication incall");
                            }
                            _audioManager.setSpeakerphoneOn(true);
                            notifyType = Type_SetSpeakerOn;
                            mBluetoothToSpeaker = false;
                        }
                    } else if (1 == isBluetoothAvailable()) {
                        _BlueToothInuseStatus = true;
                        _BlueToothConnectStatus = true;
                        notifyType = Type_BlueToothInUse;
                        Log.i(logTag, "BroadcastReceiver BlueTooth is Inuse");
                    } else {
                        notifyType = Type_BlueToothUnUse;
                        _BlueToothInuseStatus = false;
                        enableBluetooth(0);
                        Log.i(logTag, "BroadcastReceiver BlueTooth is Unuse 2");
                    }
                } catch (Exception e) {
                    return;
                }
            } else if (action.equals("android.bluetooth.adapter.action.STATE_CHANGED")) {
                Log.i(logTag, "onReceive BluetoothAdapter.ACTION_STATE_CHANGED");
                try {
                    int extraData = intent.getIntExtra("android.bluetooth.adapter.extra.STATE", -1);
                    Log.i(logTag, "BroadcastReceiver BluetoothAdapter.ACTION_STATE_CHANGED");
                    // When the adapter turns off, SCO is torn down, all Bluetooth flags are
                    // cleared, and a requested loudspeaker is applied again so that audio does not
                    // stay routed to a lost device.
                    if (extraData == BluetoothAdapter.STATE_OFF) {
                        Log.i(logTag, "BroadcastReceiver extraData == BluetoothAdapter.STATE_OFF");
                        if (1 == isBluetoothAvailable() || _startSco) {
                            enableBluetooth(0);
                        }
                        _BlueToothConnectStatus = false;
                        _BlueToothInuseStatus = false;
                        mBluetoothConnect = false;
                        notifyType = Type_BlueToothDisconnect;
                        if (_loudspeakerOn) {
                            SetPlayoutSpeaker(true);
                        }
                    } else {
                        Log.i(logTag, "BroadcastReceiver extraData == BluetoothAdapter.STATE_ON");
                    }
                } catch (Exception e) {
                    return;
                }
            } else if (action.equals("android.bluetooth.headset.profile.action.CONNECTION_STATE_CHANGED")) {
                Log.i(logTag, "onReceive BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED");
                try {
                    // Profile state 2 is connected and 0 is disconnected. Any other value changes
                    // no flags and leaves notifyType at its default.
                    int extraData2 = intent.getIntExtra("android.bluetooth.profile.extra.STATE", STATE_DISCONNECTED);
                    Log.i(logTag, "OS3.0 BroadcastReceiver BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED extraData=" + extraData2);
                    if (extraData2 == 2) {
                        _BlueToothConnectStatus = true;
                        // Any pending SCO is stopped first. If a call (playing and recording) is
                        // active, BlueToothThread restarts SCO two seconds later.
                        enableBluetooth(0);
                        if (1 == isBluetoothAvailable() && _isPlaying && _isRecording) {
                            if (!checkDevice_MODE_IN_COMMUNICATION()) {
                                _audioManager.setMode(3);
                                Log.i(logTag, "now is incall set mode com");
                            }
                            Log.i(logTag, "BroadcastReceiver BlueTooth is connected 1 == isBluetoothAvailable() && _isPlaying");
                            mBluetoothConnect = true;
                            new BlueToothThread().start();
                        }
                        notifyType = Type_BlueToothConnect;
                        Log.i(logTag, "BroadcastReceiver OS 3.0 BlueTooth is connected no thread");
                    } else if (extraData2 == 0) {
                        if (1 == isBluetoothAvailable() || _startSco) {
                            enableBluetooth(0);
                        }
                        _BlueToothConnectStatus = false;
                        _BlueToothInuseStatus = false;
                        mBluetoothConnect = false;
                        notifyType = Type_BlueToothDisconnect;
                        Log.i(logTag, "BroadcastReceiver OS 3.0 BlueTooth is disconnected");
                    }
                } catch (Exception e) {
                    return;
                }
            } else if (!action.equals(ACTION_ACTIVE_DEVICE_CHANGED)) {
                if (action.equals("android.intent.action.HEADSET_PLUG")) {
                    Log.i(logTag, "onReceive Intent.ACTION_HEADSET_PLUG");
                    try {
                        // The "state" extra is 1 on plug-in. On plug-in, the earpiece or headset
                        // path wins: SCO is stopped during playback and the speaker is switched
                        // off.
                        if (intent.getIntExtra("state", 0) == 1) {
                            notifyFlag = 1;
                            Log.i(logTag, "headset in!!!");
                            if (!checkDevice_MODE_IN_COMMUNICATION() && _isPlaying && _isRecording) {
                                _audioManager.setMode(3);
                                Log.i(logTag, "BroadcastReceiver set mode in communication!!!");
                            }
                            if (_isPlaying && 1 == isBluetoothAvailable()) {
                                enableBluetooth(0);
                            }
                            _audioManager.setSpeakerphoneOn(false);
                            _HeadSetConnectStatus = true;
                            notifyType = Type_HeadSetPlugIn;
                            Log.i(logTag, "BroadcastReceiver headset plugged in!");
                        } else if (notifyFlag == 0) {
                            return;
                        } else {
                            // On unplug with a Bluetooth headset still connected, the code waits
                            // 500 ms and then tries to start SCO. enableBluetooth(1) only proceeds
                            // during playback or recording.
                            if (_BlueToothConnectStatus) {
                                try {
                                    Thread.sleep(500);
                                } catch (InterruptedException e) {
                                    DoLog(e.getMessage());
                                }
                                enableBluetooth(1);
                            }
                            _HeadSetConnectStatus = false;
                            notifyType = Type_HeadSetPlugOut;
                            Log.i(logTag, "BroadcastReceiver headset plugged out!");
                        }
                    } catch (Exception e) {
                        return;
                    }
                }
            } else {
                Log.i(logTag, "onReceive ACTION_ACTIVE_DEVICE_CHANGED");
                // Active-device broadcasts are ignored below API level 28.
                _APILEVEL = Integer.parseInt(Build.VERSION.SDK);
                if (_APILEVEL < 28) {
                    Log.i(logTag, "ACTION_ACTIVE_DEVICE_CHANGED Android 9 以下版本，不需要关注");
                    return;
                }
                // A non-null device extra is taken as connected. notifyType stays at its default
                // here, so no event is sent now, and the route is handled by BlueToothThread. A
                // null device is treated as a disconnect.
                if (((BluetoothDevice) intent.getParcelableExtra("android.bluetooth.device.extra.DEVICE")) != null) {
                    _BlueToothConnectStatus = true;
                    enableBluetooth(0);
                    new BlueToothThread().start();
                    Log.i(logTag, "BroadcastReceiver OS 9.0 BlueTooth is connected");
                } else {
                    if (1 == isBluetoothAvailable() || _startSco) {
                        enableBluetooth(0);
                    }
                    _BlueToothConnectStatus = false;
                    _BlueToothInuseStatus = false;
                    mBluetoothConnect = false;
                    notifyType = Type_BlueToothDisconnect;
                    Log.i(logTag, "BroadcastReceiver OS 9.0 BlueTooth is disconnected");
                }
            }
            Log.i(logTag, "onReceive updateRouteStatusNow _JavaInitialized=" + _JavaInitialized + ",type=" + notifyType);
            // Before initialisation, events are not reported. A plug-in only refreshes the cached
            // route, so the first report after initialisation compares against it.
            if (_JavaInitialized) {
                updateRouteStatusNow(notifyType);
            } else if (notifyType == Type_HeadSetPlugIn) {
                _RouteStatusNow = GetJavaRouteStatus();
            }
        }
    };

    /**
     * Allocates the 960-byte direct exchange buffers and their matching heap arrays, then fetches
     * the default Bluetooth adapter. A failure there leaves _bluetoothAdapter null, and Bluetooth
     * checks then report unavailable.
     */
    public AudioDeviceAndroid() {
        try {
            this._playBuffer = ByteBuffer.allocateDirect(960);
            this._recBuffer = ByteBuffer.allocateDirect(960);
        } catch (Exception e) {
            DoLog(e.getMessage());
        }
        this._tempBufPlay = new byte[960];
        this._tempBufRec = new byte[960];
        try {
            if (_bluetoothAdapter == null) {
                _bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            }
        } catch (Exception e2) {
            Log.i(logTag, "====>AudioDeviceAndroid getDefaultAdapter fail.");
        }
    }

    public static void setConnectStatus(boolean z) {
        _BlueToothConnectStatus = z;
    }

    /**
     * Counts CPUs by listing fileName with a filter. Falls back to 1 if the listing is null or
     * throws.
     */
    private int GetCpuNumCores() {
        try {
            class CpuFilter implements FileFilter {
                CpuFilter() {
                }

                @Override
                public boolean accept(File pathname) {
                    // Pattern.matches needs the whole name to match, so cpu0 through cpu9 are
                    // counted while entries such as cpufreq or cpuidle are not.
                    if (Pattern.matches("cpu[0-9]", pathname.getName())) {
                        return true;
                    }
                    return false;
                }
            }
            File[] pCount = new File(fileName).listFiles(new CpuFilter());
            int CpuNum = 1;
            if (pCount != null) {
                Log.d(logTag, "CPU Count: " + pCount.length);
                CpuNum = pCount.length;
            }
            return CpuNum;
        } catch (Exception e) {
            Log.e(logTag, "CPU Count: Failed.");
            return 1;
        }
    }

    private int CheckLowLatency() {
        return 0;
    }

    /**
     * Maps the ABI string to 1 for armeabi-v7a, 0 for other armeabi variants and 2 for anything
     * else. v7a is tested first because "armeabi-v7a" also contains "armeabi".
     */
    private int GetCPU_ABI() {
        int cpuSdkLevel = 0;
        if (Build.CPU_ABI.contains("armeabi-v7a")) {
            cpuSdkLevel = 1;
        } else if (Build.CPU_ABI.contains("armeabi-v6a") || Build.CPU_ABI.contains("armeabi")) {
            cpuSdkLevel = 0;
        } else {
            cpuSdkLevel = 2;
        }
        // Side effect: this is the only place that sets _JavaInitialized, which enables
        // enableBluetooth, receiver notifications and focus handling.
        _JavaInitialized = true;
        return cpuSdkLevel;
    }

    private void DoLog(String msg) {
        Log.d(logTag, msg);
    }

    private void DoLogErr(String msg) {
        Log.e(logTag, msg);
    }

    private int GetBlueToothConnectStatus() {
        if (isBluetoothConnected()) {
            return 1;
        }
        return 0;
    }

    /**
     * Returns 0 for none, 1 for wired headset only, 2 for Bluetooth headset only, 3 for both, and
     * -1 without an audio manager.
     */
    private int GetConnectDevType() {
        getAudioManager();
        if (_audioManager == null) {
            return -1;
        }
        boolean isWiredHSon = _audioManager.isWiredHeadsetOn();
        boolean isBTon = isBluetoothConnected();
        if (isWiredHSon && isBTon) {
            return 3;
        }
        if (isWiredHSon) {
            return 1;
        }
        if (isBTon) {
            return 2;
        }
        return 0;
    }

    /**
     * Precedence: speakerphone gives 1 regardless of the rest. SCO gives 2 only when it is on and
     * the receiver marked it in use, and that beats a wired headset (4). Otherwise the result is
     * 3.
     */
    private int GetJavaRouteStatus() {
        getAudioManager();
        if (_audioManager == null) {
            return -1;
        }
        boolean isWiredHSon = _audioManager.isWiredHeadsetOn();
        boolean isBTon = false;
        try {
            isBTon = _audioManager.isBluetoothScoOn();
        } catch (Exception e) {
            DoLog(e.getMessage());
        }
        boolean isSpeakeron = _audioManager.isSpeakerphoneOn();
        int routeStatus = 3;
        if (isWiredHSon) {
            routeStatus = 4;
        }
        if (isBTon && _BlueToothInuseStatus) {
            routeStatus = 2;
        }
        if (isSpeakeron) {
            return 1;
        }
        return routeStatus;
    }

    private int GetAPILevel() {
        _APILEVEL = Build.VERSION.SDK_INT;
        return _APILEVEL;
    }

    public static void SetContext(Context context1) {
        setAndroidObjects(context1, "com/huawei/AudioDeviceAndroid");
    }

    private void getAudioManager() {
        if (this._audioManager == null && this._context != null) {
            // Lazily obtains the AudioManager once _context is set. Many methods call this first
            // and treat a still-null manager as failure.
            this._audioManager = (AudioManager) this._context.getSystemService("audio");
        }
    }

    private void checkVision() {
        setVision(Build.DEVICE.toString(), Integer.parseInt(Build.VERSION.SDK), Build.MODEL.toString(), Build.HARDWARE.toString());
    }

    /**
     * Returns the minimum buffer size on success, -2 without an audio manager, -3 if construction
     * throws, and -4 if the track is not initialised (state 1).
     */
    private int InitPlayback(int sampleRate) {
        getAudioManager();
        if (this._audioManager == null) {
            return -2;
        }
        _APILEVEL = Integer.parseInt(Build.VERSION.SDK);
        InitPlaybackPrepare();
        // Channel mask 4 and encoding 2 are mono and 16-bit PCM. The track below uses stream 0
        // (voice call) in streaming mode (1).
        int minBufSize = AudioTrack.getMinBufferSize(sampleRate, 4, 2);
        Log.d(logTag, "min play buf size is " + minBufSize);
        this._bufferedPlaySamples = 0;
        // A track that is still present is stopped and released first. If stop throws, the track
        // is still released.
        if (this._audioTrack != null) {
            try {
                this._audioTrack.stop();
            } catch (Exception e) {
                Log.e(logTag, e.toString());
            }
            this._audioTrack.release();
            this._audioTrack = null;
        }
        try {
            this._audioTrack = new AudioTrack(0, sampleRate, 4, 2, _PlayBufSize, 1);
            Log.d(logTag, "Tag: after AudioTrack create");
            if (this._audioTrack.getState() == 1) {
                return minBufSize;
            }
            Log.e(logTag, " AudioTrack state is not ready to be used !");
            return -4;
        } catch (Exception e2) {
            DoLog(e2.getMessage());
            return -3;
        }
    }

    /**
     * Prepares routing before playback, and assumes getAudioManager already succeeded.
     */
    private void InitPlaybackPrepare() {
        Log.i(logTag, "===>InitPlaybackPrepare mEnableAudioRouteManager:" + mEnableAudioRouteManager);
        getAudioManager();
        // Active music is paused by requesting transient focus (gain type 2) on the music stream
        // (3). A result of 0 means the request failed.
        if (this._audioManager.isMusicActive() && _JavaInitialized && mEnableAudioRouteManager) {
            this._musicPause = true;
            if (this._audioManager.requestAudioFocus(null, 3, 2) == 0) {
                Log.e(logTag, " Rsequest AudioFocus failed!");
            }
        }
        if (mEnableAudioRouteManager) {
            // With a Bluetooth headset connected, SCO routing is enabled and the thread waits 200
            // ms. The link itself is started later by StartPlaybackPrepare.
            if (isBluetoothConnected()) {
                this._audioManager.setBluetoothScoOn(true);
                Log.i(logTag, "===>InitPlaybackPrepare setBluetoothScoOn:true");
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    Log.d(logTag, "thread sleep exception:" + e.getMessage());
                }
            } else {
                int routeStatusNow = GetJavaRouteStatus();
                Log.i(logTag, "===>InitPlaybackPrepare updateRouteStatusNow:" + routeStatusNow);
                // With default route 1 the speaker is preferred: route 3 (earpiece) switches to
                // the speaker. If neither wired headset nor SCO is on, the speaker is already
                // active and nothing changes. Any other default always clears the speaker.
                if (_defaultRoute == 1) {
                    if (routeStatusNow == 3) {
                        SetPlayoutSpeaker(true);
                        return;
                    }
                    boolean isWiredHSon = this._audioManager.isWiredHeadsetOn();
                    boolean isBTon = false;
                    try {
                        isBTon = this._audioManager.isBluetoothScoOn();
                    } catch (Exception e2) {
                        DoLog(e2.getMessage());
                    }
                    Log.i(logTag, "===>InitPlaybackPrepare isWiredHeadsetOn:" + isWiredHSon + ",isBluetoothScoOn:" + isBTon);
                    if (!isWiredHSon && !isBTon) {
                        return;
                    }
                }
                SetPlayoutSpeaker(false);
            }
        }
    }

    /**
     * The first of playback or recording to start sets communication mode. Returns 0 on success,
     * -5 without a track, -7 if the track is not in play state 3, and -6 if play throws.
     */
    private int StartPlayback() {
        Log.d(logTag, "Tag: enter AudioTrack start");
        if (!_isRecording) {
            SetAudioMode(true);
        }
        if (this._audioTrack == null) {
            return -5;
        }
        StartPlaybackPrepare();
        try {
            this._audioTrack.play();
            Log.d(logTag, "Tag: after AudioTrack start");
            if (this._audioTrack.getPlayState() != 3) {
                Log.e(logTag, "AudioTrack state is no Playing");
                return -7;
            }
            // The head is reset so that PlayAudio's position accounting starts from zero.
            this._audioTrack.setPlaybackHeadPosition(0);
            return 0;
        } catch (IllegalStateException e) {
            Log.e(logTag, e.toString());
            return -6;
        }
    }

    private void StartPlaybackPrepare() {
        Log.i(logTag, "===>StartPlaybackPrepare mEnableAudioRouteManager:" + mEnableAudioRouteManager);
        if (isBluetoothConnected() && mEnableAudioRouteManager) {
            this._audioManager.startBluetoothSco();
            _startSco = true;
            Log.i(logTag, "===>StartPlaybackPrepare startBluetoothSco");
        }
        _isPlaying = true;
    }

    /**
     * Holding _playLock keeps PlayAudio from writing to the track while it is stopped and
     * released. If stop throws, -1 is returned before release and before mode or SCO cleanup.
     */
    private int StopPlayback() {
        Log.d(logTag, "Tag: enter AudioTrack stop");
        this._playLock.lock();
        try {
            if (this._audioTrack == null) {
                return -1;
            }
            if (this._audioTrack.getPlayState() == 3) {
                try {
                    this._audioTrack.stop();
                } catch (IllegalStateException e) {
                    Log.e(logTag, e.toString());
                    this._doPlayInit = true;
                    return -1;
                }
                this._audioTrack.flush();
            }
            this._audioTrack.release();
            this._audioTrack = null;
            this._doPlayInit = true;
        } finally {
            this._playLock.unlock();
        }
        Log.d(logTag, "Tag: after AudioTrack stop");
        // Normal mode is restored only when recording has also stopped, which mirrors
        // StartPlayback.
        if (!_isRecording) {
            SetAudioMode(false);
        }
        StopPlaybackPrepare();
        return 0;
    }

    private void StopPlaybackPrepare() {
        Log.i(logTag, "===>StopPlaybackPrepare mEnableAudioRouteManager:" + mEnableAudioRouteManager);
        if (isBluetoothConnected() && mEnableAudioRouteManager) {
            // stopBluetoothSco is issued only after initialisation, but the SCO routing flag is
            // cleared either way.
            if (_JavaInitialized) {
                this._audioManager.stopBluetoothSco();
            }
            this._audioManager.setBluetoothScoOn(false);
            _startSco = false;
            Log.i(logTag, "===>StopPlaybackPrepare stopBluetoothSco ; setBluetoothScoOn:false");
        }
        _isPlaying = false;
        if (this._musicPause && mEnableAudioRouteManager) {
            this._audioManager.abandonAudioFocus(null);
            this._musicPause = false;
            return;
        }
        Log.i(logTag, "StopPlaybackPrepare _musicPause:" + this._musicPause + ", mEnableAudioRouteManager:" + mEnableAudioRouteManager);
    }

    /**
     * Uses mono input (16), 16-bit PCM and audio source 7 (voice communication) with three times
     * the minimum buffer. Returns the minimum size on success, -3 if not initialised and -2 if
     * construction throws.
     */
    private int InitRecording(int audioSource, int sampleRate) {
        int minBufSize = AudioRecord.getMinBufferSize(sampleRate, 16, 2);
        Log.d(logTag, "min rec buf size is " + minBufSize);
        int BufSize = minBufSize * 3;
        this._bufferedRecSamples = (sampleRate * 5) / 200;
        if (this._audioRecord != null) {
            try {
                this._audioRecord.release();
                this._audioRecord = null;
            } catch (Exception e) {
                Log.d(logTag, e.getMessage());
            }
        }
        try {
            this._audioRecord = new AudioRecord(7, sampleRate, 16, 2, BufSize);
            Log.d(logTag, "Tag: after audioRecord create");
            if (this._audioRecord.getState() == 1) {
                return minBufSize;
            }
            Log.e(logTag, " AudioRecord state is not ready to be used !");
            return -3;
        } catch (Exception e2) {
            Log.d(logTag, e2.getMessage());
            return -2;
        }
    }

    /**
     * Sets communication mode if playback is not running. _isRecording is set only once the
     * recorder reports state 3; otherwise returns -6, or -5 on IllegalStateException.
     */
    private int StartRecording() {
        Log.d(logTag, "Tag: enter audioRecord start");
        if (!_isPlaying) {
            SetAudioMode(true);
        }
        if (this._audioRecord == null) {
            return -4;
        }
        try {
            this._audioRecord.startRecording();
            Log.d(logTag, "Tag: after audioRecord start");
            if (this._audioRecord.getRecordingState() == 3) {
                _isRecording = true;
                return 0;
            }
            Log.e(logTag, "==========> AudioRecord Device has being used by other Process!!!");
            return -6;
        } catch (IllegalStateException e) {
            Log.e(logTag, e.getMessage());
            return -5;
        }
    }

    private void StartRecordingPrepare() {
        _isRecording = true;
    }

    /**
     * Mirror of StopPlayback under _recLock: stop if recording, then release, and restore normal
     * mode only when playback is also stopped.
     */
    private int StopRecording() {
        Log.d(logTag, "Tag: enter AudioRecord stop");
        this._recLock.lock();
        try {
            if (this._audioRecord == null) {
                return -1;
            }
            if (this._audioRecord.getRecordingState() == 3) {
                try {
                    this._audioRecord.stop();
                } catch (IllegalStateException e) {
                    Log.d(logTag, e.getMessage());
                    this._doRecInit = true;
                    return -1;
                }
            }
            this._audioRecord.release();
            this._audioRecord = null;
            this._doRecInit = true;
        } finally {
            this._recLock.unlock();
        }
        Log.d(logTag, "Tag: after AudioRecord stop");
        if (!_isPlaying) {
            SetAudioMode(false);
        }
        StopRecordingPrepare();
        return 0;
    }

    private void StopRecordingPrepare() {
        _isRecording = false;
    }

    /**
     * Scales the voice-call stream volume to 0..255. For example, volume 5 of max 7 gives 5*255/7
     * = 182.
     */
    private int GetPlayoutVolume() {
        getAudioManager();
        if (this._audioManager != null) {
            return (this._audioManager.getStreamVolume(0) * this.maxLevel) / this._audioManager.getStreamMaxVolume(0);
        }
        return -1;
    }

    /**
     * Rejects levels outside 0..255 and a stream maximum of 0. For example, level 128 with max 7
     * sets 7*128/255 = 3. Returns 0 when set and -1 otherwise.
     */
    private int SetPlayoutVolume(int level) {
        Integer.parseInt(Build.VERSION.SDK);
        Log.e(logTag, "enter SetPlayoutVolume" + level);
        int k = -1;
        if (level > this.maxLevel || level < 0) {
            return -1;
        }
        getAudioManager();
        if (this._audioManager != null) {
            int leve = this._audioManager.getStreamMaxVolume(0);
            Log.e(logTag, "leve getStreamMaxVolume" + leve);
            if (leve == 0) {
                return -1;
            }
            int iDestLevelStream = (leve * level) / this.maxLevel;
            this._audioManager.setStreamVolume(0, iDestLevelStream, 0);
            Log.e(logTag, "iDestLevelStream" + iDestLevelStream);
            k = 0;
        }
        Log.e(logTag, "leave SetPlayoutVolume" + k);
        return k;
    }

    /**
     * Reads into _tempBufRec, with the argument passed to read as its byte count, then copies all
     * 960 bytes into _recBuffer from position 0. A short read returns -1, and exceptions are
     * logged and not rethrown.
     */
    private int RecordAudio(int lengthInSamples) {
        this._recLock.lock();
        try {
            if (this._audioRecord == null) {
                return -2;
            }
            if (this._doRecInit) {
                try {
                    android.os.Process.setThreadPriority(-12);
                } catch (Exception e) {
                    DoLog("Set rec thread priority failed: " + e.getMessage());
                }
                this._doRecInit = false;
            }
            this._recBuffer.rewind();
            int readSamples = this._audioRecord.read(this._tempBufRec, 0, lengthInSamples);
            this._recBuffer.put(this._tempBufRec);
            if (readSamples != lengthInSamples) {
                return -1;
            }
        } catch (Exception e2) {
            Log.e(logTag, "RecordAudio try failed: " + e2.getMessage());
        } finally {
            this._recLock.unlock();
        }
        return this._bufferedPlaySamples;
    }

    /**
     * Copies 960 bytes out of _playBuffer, so the buffer must be at its start with 960 bytes
     * remaining. Only lengthInBytes of them are written, so that length may not exceed 960.
     */
    private int PlayAudio(int lengthInBytes) {
        this._playLock.lock();
        try {
            if (this._audioTrack == null) {
                return -2;
            }
            if (this._doPlayInit) {
                try {
                    android.os.Process.setThreadPriority(-14);
                } catch (Exception e) {
                    DoLog("Set play thread priority failed: " + e.getMessage());
                }
                this._doPlayInit = false;
            }
            this._playBuffer.get(this._tempBufPlay);
            int written = this._audioTrack.write(this._tempBufPlay, 0, lengthInBytes);
            this._playBuffer.rewind();
            // Bytes written are halved to get 16-bit samples added. The head's advance since the
            // last call is then subtracted. For example, writing 640 bytes adds 320; if the head
            // moved from 1000 to 1200, 200 are removed, leaving a net gain of 120.
            this._bufferedPlaySamples += written >> 1;
            long nowInSamples = getPlaybackHeadPosition();
            // A head position below the previous one (for instance after StartPlayback reset it to
            // 0) restarts the baseline so that the subtraction cannot go negative.
            if (nowInSamples < this._playPosition) {
                this._playPosition = 0;
            }
            this._bufferedPlaySamples = (int) (((long) this._bufferedPlaySamples) - (nowInSamples - this._playPosition));
            this._playPosition = nowInSamples;
            if (!_isRecording) {
                int i = this._bufferedPlaySamples;
            }
            if (written != lengthInBytes) {
                return -1;
            }
            return this._bufferedPlaySamples;
        } finally {
            this._playLock.unlock();
        }
    }

    /**
     * Treats the track's int head as unsigned 32-bit and counts wraps. If the raw value drops from
     * 4294967290 to 5, the count becomes 1 and the result is (1<<32)+5 = 4294967301.
     */
    private long getPlaybackHeadPosition() {
        long headPosition = ((long) this._audioTrack.getPlaybackHeadPosition()) & 4294967295L;
        if (this._lastRawPlaybackHeadPosition > headPosition) {
            this._rawPlaybackHeadWrapCount++;
        }
        this._lastRawPlaybackHeadPosition = headPosition;
        return (this._rawPlaybackHeadWrapCount << 32) + headPosition;
    }

    private int SetPlayoutSpeaker(boolean loudspeakerOn) {
        getAudioManager();
        if (this._audioManager == null) {
            Log.e(logTag, "SetPlayoutSpeaker Could not change audio routing - no audio manager");
            return -1;
        } else if (!mEnableAudioRouteManager) {
            Log.d(logTag, "SetPlayoutSpeaker mEnableAudioRouteManager=false HME_A_routeManager Closed");
            return 0;
        } else {
            // The requested state is stored before any early return, so the adapter-off handler
            // can apply it again later.
            _loudspeakerOn = loudspeakerOn;
            Log.i(logTag, "SetPlayoutSpeaker _loudspeakerOn:" + _loudspeakerOn);
            int iApiLevel = GetJavaRouteStatus();
            // Returns early when the route already matches: speaker requested and route 1, or
            // speaker off requested and route 3 or 4.
            if (iApiLevel == 1 && loudspeakerOn) {
                Log.i(logTag, "SetPlayoutSpeaker already loudSpeaker now !");
                return 0;
            } else if ((iApiLevel == 3 || iApiLevel == 4) && !loudspeakerOn) {
                Log.i(logTag, "SetPlayoutSpeaker already earPiece or headset now !");
                return 0;
            } else if (_BlueToothInuseStatus && _startSco) {
                mBluetoothToSpeaker = loudspeakerOn;
                enableBluetooth(0);
                return 0;
            } else {
                iApiLevel = Integer.parseInt(Build.VERSION.SDK);
                // Communication mode is forced only during a full call (playing and recording),
                // unless mSTB_OtherFlag is set. updateRouteStatusNow(0) then always reports the
                // new route.
                if (_isPlaying && _isRecording && !checkDevice_MODE_IN_COMMUNICATION()) {
                    this._audioManager.setMode(3);
                }
                this._audioManager.setSpeakerphoneOn(loudspeakerOn);
                updateRouteStatusNow(this.Type_SetSpeakerOn);
                return 0;
            }
        }
    }

    /**
     * Sets mode 3 (in communication) when a call starts and mode 0 when it ends, unless
     * mSTB_OtherFlag is set. With a track present it also applies restoreVolume(40).
     */
    private void SetAudioMode(boolean startCall) {
        int apiLevel = Build.VERSION.SDK_INT;
        getAudioManager();
        if (this._audioManager == null) {
            Log.e(logTag, "Could not set audio mode - no audio manager");
            return;
        }
        Log.i(logTag, "SetAudioMode startCall:" + startCall + ", mEnableAudioRouteManager:" + mEnableAudioRouteManager);
        if (mEnableAudioRouteManager) {
            int i = 3;
            if (!checkDevice_MODE_IN_COMMUNICATION()) {
                AudioManager audioManager = this._audioManager;
                if (!startCall) {
                    i = 0;
                }
                audioManager.setMode(i);
            }
            if (this._audioTrack != null) {
                restoreVolume(40);
            }
            Log.e(logTag, "other device set mode and volume ");
        }
    }

    private void SetEnableAudioRouteManager(boolean enableAudioRouteManager) {
        Log.d(logTag, "SetEnableAudioRouteManager=" + enableAudioRouteManager);
        mEnableAudioRouteManager = enableAudioRouteManager;
    }

    /**
     * Despite the name, this only reports mSTB_OtherFlag. True makes every setMode call in this
     * class be skipped.
     */
    private boolean checkDevice_MODE_IN_COMMUNICATION() {
        if (mSTB_OtherFlag) {
            return true;
        }
        return false;
    }

    /**
     * Queries the headset profile (1) for state 2 (connected) and stores the answer in
     * _BlueToothConnectStatus. When the adapter is unavailable, or the query throws, returns false
     * and leaves that flag untouched.
     */
    public boolean isBluetoothConnected() {
        if (isBluetoothAvailable() == 1) {
            try {
                if (this._bluetoothAdapter.getProfileConnectionState(1) == 2) {
                    _BlueToothConnectStatus = true;
                    Log.d(logTag, "BlueTooth Headset is connected!");
                    return true;
                }
                _BlueToothConnectStatus = false;
                Log.d(logTag, "BlueTooth Headset is disConnected!");
                return false;
            } catch (Exception e) {
                Log.i(logTag, "====>isBluetoothConnected getProfileConnectionState fail.");
            }
        }
        return false;
    }

    /**
     * Must run before isBluetoothAvailable can return 1, since it alone sets _BlueToothSupport. It
     * also fetches the adapter if the constructor did not.
     */
    private int isBluetoothSupported() {
        getAudioManager();
        if (this._audioManager == null) {
            return -1;
        }
        _APILEVEL = Build.VERSION.SDK_INT;
        if (this._audioManager.isBluetoothScoAvailableOffCall()) {
            _BlueToothSupport = true;
            if (this._bluetoothAdapter == null) {
                try {
                    this._bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                } catch (Exception e) {
                    DoLog(e.getMessage());
                    return 0;
                }
            }
            return 1;
        }
        _BlueToothSupport = false;
        Log.e(logTag, "Bluetooth is Not Supported");
        return 0;
    }

    private int isBluetoothAvailable() {
        if (!_BlueToothSupport) {
            Log.d(logTag, "Local Bluetooth is not Support ");
            return 0;
        } else if (this._bluetoothAdapter == null) {
            return 0;
        } else {
            try {
                if (this._bluetoothAdapter.isEnabled()) {
                    return 1;
                }
                Log.d(logTag, " Local Bluetooth is unAvailable ");
                return 0;
            } catch (Exception e) {
                Log.i(logTag, "====>isBluetoothAvailable _bluetoothAdapter.isEnabled fail.");
                Log.d(logTag, " Local Bluetooth is unAvailable ");
                return 0;
            }
        }
    }

    /**
     * Returns 1 only when A2DP is on and music is active, 0 otherwise, and -1 without an audio
     * manager.
     */
    private int isA2dpMusicOn() {
        getAudioManager();
        if (this._audioManager == null) {
            return -1;
        }
        boolean a2dpStatus = this._audioManager.isBluetoothA2dpOn();
        boolean musicActiveStatus = this._audioManager.isMusicActive();
        Log.d(logTag, "====>BlueTooth a2dp is " + a2dpStatus + "  musicActive is " + musicActiveStatus);
        if (a2dpStatus && musicActiveStatus) {
            return 1;
        }
        return 0;
    }

    /**
     * Without a context nothing is registered, and no broadcast handling or route reporting
     * happens.
     */
    public void RegBroadcastReceiver() {
        Log.i(logTag, "begin RegBroadcastReceiver");
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.media.SCO_AUDIO_STATE_CHANGED");
        filter.addAction("android.intent.action.HEADSET_PLUG");
        filter.addAction("android.bluetooth.headset.profile.action.CONNECTION_STATE_CHANGED");
        filter.addAction(ACTION_ACTIVE_DEVICE_CHANGED);
        filter.addAction("android.bluetooth.adapter.action.STATE_CHANGED");
        filter.addAction("android.media.VOLUME_CHANGED_ACTION");
        if (this._context != null) {
            this._context.registerReceiver(this.broadcastReceiver, filter);
        }
    }

    @Override
    public void onReceive(Context arg0, Intent arg1) {
    }

    public void UnRegBroadcastReceiver() {
        Log.i(logTag, "UnRegBroadcastReceiver!");
        if (this._context != null) {
            this._context.unregisterReceiver(this.broadcastReceiver);
        }
    }

    /**
     * Flag 1 starts SCO, flag 0 stops it, and any other value does nothing. Before initialisation
     * or with the route manager off, returns 0 without acting.
     */
    private int enableBluetooth(int flag) {
        if (!_JavaInitialized) {
            return 0;
        }
        Log.i(logTag, "====>enableBluetooth mode:" + flag + ", mEnableAudioRouteManager:" + mEnableAudioRouteManager);
        if (!mEnableAudioRouteManager) {
            return 0;
        }
        getAudioManager();
        if (this._audioManager == null) {
            Log.d(logTag, "Could not enableBluetooth - no audio manager");
            return -1;
        }
        if (flag == 1) {
            // Starting SCO needs a call in progress and a connected headset. Already-started SCO
            // is left alone. A missing headset returns -1.
            if (!_isPlaying && !_isRecording) {
                Log.e(logTag, " can not enable blueTooth when not calling!");
                return 0;
            } else if (_startSco && this._audioManager.isBluetoothScoOn()) {
                Log.e(logTag, "BlueToothSco Already started!");
                return 0;
            } else if (isBluetoothConnected()) {
                this._audioManager.setBluetoothScoOn(true);
                this._audioManager.startBluetoothSco();
                _startSco = true;
                updateRouteStatusNow(this.Type_BlueToothEnable);
                Log.i(logTag, "===>enableBluetooth setBluetoothScoOn:true ; startBluetoothSco");
                return 0;
            }
            return -1;
        } else if (flag == 0) {
            this._audioManager.stopBluetoothSco();
            this._audioManager.setBluetoothScoOn(false);
            _startSco = false;
            Log.d(logTag, " ===>enableBluetooth stopBluetoothSco ; setBluetoothScoOn:false");
        }
        return 0;
    }

    /**
     * Turns an internal type into Notify events. Plug-out (with notifyFlag 1) and plug-in send
     * their event and wait 500 ms. Plug-in and speaker changes always report the route. Bluetooth
     * disconnect, in-use, enable and unuse report it only if it changed. Connect sends only its
     * event, and other types send nothing.
     */
    private void updateRouteStatusNow(int type) {
        if (type == this.Type_HeadSetPlugOut && notifyFlag == 1) {
            NotifyType = _HeadSetPlugOut;
            Notify(NotifyType, 0);
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                Log.d(logTag, e.getMessage());
            }
            int routeStatus = GetJavaRouteStatus();
            if (routeStatus != _RouteStatusNow) {
                NotifyType = _RouteChange;
                Notify(NotifyType, routeStatus);
                _RouteStatusNow = routeStatus;
            }
            notifyFlag = 0;
        } else {
            if (type != this.Type_HeadSetPlugIn) {
                int routeStatus;
                if (type == this.Type_BlueToothDisconnect) {
                    NotifyType = _BlueToothDisconnect;
                    Notify(NotifyType, 0);
                    routeStatus = GetJavaRouteStatus();
                    if (_RouteStatusNow != routeStatus) {
                        NotifyType = _RouteChange;
                        Notify(NotifyType, routeStatus);
                    }
                    _RouteStatusNow = routeStatus;
                    return;
                }
                if (type == this.Type_BlueToothConnect) {
                    NotifyType = _BlueToothConnect;
                    Notify(NotifyType, 0);
                    return;
                }
                // Type_SetSpeakerOn skips this block and reaches the unconditional route report at
                // the end of the method.
                if (type != this.Type_SetSpeakerOn) {
                    if (type == this.Type_BlueToothInUse) {
                        routeStatus = GetJavaRouteStatus();
                        if (_RouteStatusNow != routeStatus) {
                            NotifyType = _RouteChange;
                            Notify(NotifyType, routeStatus);
                        }
                    } else if (type == this.Type_BlueToothEnable) {
                        routeStatus = GetJavaRouteStatus();
                        if (_RouteStatusNow != routeStatus) {
                            NotifyType = _RouteChange;
                            Notify(NotifyType, routeStatus);
                        }
                    } else {
                        if (type != this.Type_BlueToothUnUse) {
                            return;
                        }
                        routeStatus = GetJavaRouteStatus();
                        if (_RouteStatusNow != routeStatus) {
                            NotifyType = _RouteChange;
                            Notify(NotifyType, routeStatus);
                        }
                    }
                    _RouteStatusNow = routeStatus;
                    return;
                }
            } else {
                NotifyType = _HeadsetPlugIn;
                Notify(NotifyType, 0);
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    Log.d(logTag, e.getMessage());
                }
            }
            _RouteStatusNow = GetJavaRouteStatus();
            NotifyType = _RouteChange;
            Notify(NotifyType, _RouteStatusNow);
        }
    }

    private int getAudioLowLatencyOutputFrameSize() {
        return this.framesPerBuffer_LowLatency;
    }

    private int getNativeOutputSampleRate() {
        return this.sampleRate_LowLatency;
    }

    private boolean isAudioLowLatencySupported() {
        return this.mAudioLowLatencySupported;
    }

    /**
     * Expects the "STB_AUDIO_HDMI" parameter as "card;dev". For "2;5" it returns 2 and passes 5 to
     * setSTBDev. Returns -1 if ";" is absent or parsing fails, and 1 without an audio manager.
     */
    public int getHDMIcard() {
        getAudioManager();
        if (this._audioManager == null) {
            return 1;
        }
        String str = this._audioManager.getParameters("STB_AUDIO_HDMI");
        Log.d(logTag, "===>getParameters :" + str);
        if (!str.contains(";")) {
            Log.e(logTag, "===>HDMIcard IS error; not contain ;!!!!!!!!!!!! ");
            return -1;
        }
        try {
            String[] tempStr = str.split(";");
            int result = Integer.parseInt(tempStr[0]);
            setSTBDev(Integer.parseInt(tempStr[1]));
            return result;
        } catch (Exception e) {
            Log.e(logTag, "===>HDMIcard IS error in parseInt!!!!!!!!!!!! ");
            return -1;
        }
    }

    /**
     * _ResetCardID (100) is sent as -1. For example, setInputDev(100) sets
     * "audio.usb.input.setting=-1", and setInputDev(3) sets "...=3".
     */
    public void setInputDev(int dev) {
        String devStr = "audio.usb.input.setting=";
        if (dev == _ResetCardID) {
            devStr = devStr + "-1";
        } else {
            devStr = devStr + dev;
        }
        Log.d(logTag, "===>setInputDev :" + devStr);
        this._audioManager.setParameters(devStr);
    }

    public void setAudioDirectModeOn(int mode) {
        getAudioManager();
        if (this._audioManager == null) {
            return;
        }
        Log.i(logTag, "setAudioDirectModeOn mode:" + mode + ", mEnableAudioRouteManager:" + mEnableAudioRouteManager);
        if (!mEnableAudioRouteManager) {
            return;
        }
        // Only mode 1 enables direct mode. Every other value sends "direct-mode=0".
        if (mode == 1) {
            this._audioManager.setParameters("direct-mode=1");
        } else {
            this._audioManager.setParameters("direct-mode=0");
        }
    }

    /**
     * Stops SCO, waits 500 ms, then calls the legacy setRouting. An InterruptedException skips
     * that routing call.
     */
    public void setBluetoothA2dpOn() {
        try {
            this._audioManager.stopBluetoothSco();
            this._audioManager.setBluetoothScoOn(false);
            Log.i(logTag, "take off SCO!!");
            Thread.sleep(500);
            this._audioManager.setRouting(0, 16, 4);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        Log.i(logTag, "SET IN a2dp!!!");
    }

    private int SetBlueToothStatus(boolean blueToothStatus) {
        return 0;
    }

    public void setAudioSTBMode(int mode) {
        if (mode == 1) {
            mSTB_OtherFlag = true;
        } else {
            mSTB_OtherFlag = false;
        }
    }

    private void SetJavaDefaultRoute(int defaultRoute) {
        Log.i(logTag, "SetJavaDefaultRoute defaultRoute=" + defaultRoute);
        _defaultRoute = defaultRoute;
    }

    private int setThreadPriority(int level) {
        int returnType = 0;
        try {
            android.os.Process.setThreadPriority(level);
        } catch (Exception e) {
            DoLog("Set thread priority failed: " + e.getMessage());
            returnType = -1;
        }
        Log.e(logTag, "Set thread priority success");
        return returnType;
    }

    /**
     * Only in mode 2 with a stored "oldring" preference above 0 does it set the voice-call stream
     * to max*percent/50. For example, 7*40/50 = 5. The track's stereo volume is always set to
     * maximum, so _audioTrack must be non-null.
     */
    private void restoreVolume(int HalfVolumePer) {
        getAudioManager();
        if (this._audioManager == null) {
            Log.e(logTag, "Could not restoreVolume - no audio manager");
            return;
        }
        int audioMode = this._audioManager.getMode();
        if (audioMode != 0 && audioMode == 2 && this._context != null && PreferenceManager.getDefaultSharedPreferences(this._context).getInt("oldring", 0) > 0) {
            this._audioManager.setStreamVolume(0, (this._audioManager.getStreamMaxVolume(0) * HalfVolumePer) / 50, 0);
        }
        this._audioTrack.setStereoVolume(AudioTrack.getMaxVolume(), AudioTrack.getMaxVolume());
    }

    public void setVision(String device, int sdkVersion, String model, String hardware) {
        getAudioJniImpl().setVision(device, sdkVersion, model, hardware);
    }

    public void setSTBDev(int fd) {
        getAudioJniImpl().setSTBDev(fd);
    }

    public static void setJniType(int j) {
        jniType = j;
    }

    public void Notify(int type, int parm) {
        getAudioJniImpl().Notify(type, parm);
    }

    public static void setAndroidObjects(Context context, String logtag) {
        getAudioJniImpl().setAndroidObjects(context, logtag);
    }

    /**
     * Returns one cached instance per slot, created on first use: type 0 gives the Rtc
     * implementation and type 1 the Meeting one. Any other jniType yields null.
     */
    public static JNIAudioDeviceImpl getAudioJniImpl() {
        JNIAudioDeviceImpl impl = null;
        if (jniType == 0) {
            if (arrImpl[0] == null) {
                arrImpl[0] = new JNIAudioDeviceRtcImpl();
            }
            impl = arrImpl[0];
        }
        if (jniType == 1) {
            if (arrImpl[1] == null) {
                arrImpl[1] = new JNIAudioDeviceMeetingImpl();
            }
            impl = arrImpl[1];
        }
        return impl;
    }

    public static int getJniType() {
        return jniType;
    }

    /**
     * Started by the receiver when a Bluetooth headset connects. It acts two seconds later against
     * the state at that moment.
     */
    public class BlueToothThread extends Thread {

        public BlueToothThread() {
        }

        @Override
        public void run() {
            try {
                // Runs off the receiver thread, so the 2 s wait blocks nothing else. Afterwards
                // the speaker is turned off. A call in progress gets mode 3 (unless
                // mSTB_OtherFlag is set) and SCO; otherwise playback goes to A2DP.
                sleep(2000);
            } catch (InterruptedException e) {
                DoLog(e.getMessage());
            }
            Log.i(logTag, "BlueToothThread");
            AudioDeviceAndroid.this._audioManager.setSpeakerphoneOn(false);
            if (_isPlaying && _isRecording) {
                if (!checkDevice_MODE_IN_COMMUNICATION()) {
                    AudioDeviceAndroid.this._audioManager.setMode(3);
                }
                enableBluetooth(1);
                Log.i(logTag, "incall set mode com");
                return;
            }
            // Reached when no full call is in progress, so playback is moved off SCO instead of
            // starting it.
            setBluetoothA2dpOn();
        }
    }
}
