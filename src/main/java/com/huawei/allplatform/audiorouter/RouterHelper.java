/*
 * Chooses and reports the audio output route by combining AudioManagerWrapper calls with Bluetooth
 * state. Bluetooth connectivity comes first from the deviceConnected flag, which is filled in by
 * the headset profile listener set up in the constructor or by setDeviceConnected. Until that flag
 * is set, connectivity is derived from the adapter's A2DP and headset profile states. The change2
 * methods switch speakerphone and SCO in a set order and return 0 or an error code.
 * getCurrentRouter maps the current state back to a route number from 0 to 3, and userRoute is
 * only stored and returned here.
 */
package com.huawei.allplatform.audiorouter;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.media.AudioDeviceInfo;

import com.huawei.allplatform.utils.logger.Logger;

import java.lang.reflect.Method;

public class RouterHelper {
    private static final String TAG = "RouterChangeHelper";

    private final AudioManagerWrapper audioWrapper;
    /**
     * Null means unknown and makes isBlueToothConnected query the adapter. Once set to true or
     * false, that value is returned instead, and nothing in this class sets it back to null.
     */
    private Boolean deviceConnected;
    /**
     * Stays -1 until setUserRoute is called.
     */
    private int userRoute = -1;

    public RouterHelper(Context context) {
        audioWrapper = new AudioManagerWrapper(context);
 BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Without a Bluetooth adapter no profile listener is registered, so deviceConnected stays
        // null.
        if (adapter == null) {
            return;
        }
        // The profile proxy is delivered asynchronously, so isBlueToothConnected may run before
        // this listener has set deviceConnected and fall back to the adapter query.
        adapter.getProfileProxy(context, new BluetoothProfile.ServiceListener() {
         public void onServiceDisconnected(int profile) {

             Logger.i(RouterHelper.TAG, "getProfileProxy, onServiceDisconnected, deviceConnected: false");

             deviceConnected = false;
         }

         public void onServiceConnected(int profile, BluetoothProfile proxy) {
             Logger.i(RouterHelper.TAG, "getProfileProxy, onServiceConnected");

             if (proxy instanceof BluetoothHeadset) {
                 try {
                     BluetoothHeadset headset = (BluetoothHeadset) proxy;
                     // getActiveDevice is invoked by reflection. Any failure is caught below and
                     // leaves deviceConnected unchanged.
                     Class<?> cls = Class.forName("android.bluetooth.BluetoothHeadset");
                     Method method = cls.getMethod("getActiveDevice");
                     BluetoothDevice activeDevice = (BluetoothDevice) method.invoke(headset);


                     if (activeDevice != null) {
                         deviceConnected = true;
                     } else {
                         deviceConnected = false;
                     }
                     Logger.i(RouterHelper.TAG, "deviceConnected: " + deviceConnected);
                 } catch (Exception e) {
                     Logger.e(RouterHelper.TAG, "onServiceConnected error: ", e);
                 }
             }
         }
        }, BluetoothProfile.HEADSET);
    }

    public void bluetoothSco(boolean on) {
        if (on) {
            audioWrapper.setBluetoothScoOn(true);
            audioWrapper.startBluetoothSco();
        } else {
            audioWrapper.setBluetoothScoOn(false);
            audioWrapper.stopBluetoothSco();
        }
        Logger.i(TAG, "bluetoothSco:" + on);
    }

    /**
     * Turns the speakerphone off first, then opens SCO only when Bluetooth is reported connected.
     * It always returns 0.
     */
    public int change2Earpiece() {
        audioWrapper.setSpeakerphoneOn(false);
        bluetooth2Earpiece();
        return 0;
    }

    /**
     * Mode 1 returns 90000054 with no change while a wired headset is on; otherwise it turns the
     * speaker off and, if Bluetooth is connected, SCO too. Mode 2 does the same without the
     * headset check. Mode 3 turns the speaker off and starts SCO even if no Bluetooth device is
     * reported. Any other mode returns 90000054 and changes nothing.
     */
    public int change2Earpiece(int mode) {
        switch (mode) {
            case 1:
                if (isWiredHeadsetOn()) {
                    return 90000054;
                } else {
                    audioWrapper.setSpeakerphoneOn(false);
                    if (isBlueToothConnected()) {
                        bluetoothSco(false);
                    }
                }
                break;
            case 2:
                audioWrapper.setSpeakerphoneOn(false);
                if (isBlueToothConnected()) {
                    bluetoothSco(false);
                }
                break;
            case 3:
                audioWrapper.setSpeakerphoneOn(false);
                bluetoothSco(true);
                break;
            default:
                return 90000054;
        }

        return 0;
    }

    public int change2Headset() {
        // Tests the SCO state itself rather than isBlueToothConnected, so SCO is stopped only when
        // it is on.
        if (audioWrapper.isBluetoothScoOn()) {
            bluetoothSco(false);
        }
        audioWrapper.setSpeakerphoneOn(false);

        return 0;
    }

    public int change2Speaker() {
        // Any SCO link is closed first, so turning the speaker on is the last change made.
        if (isBlueToothConnected()) {
            bluetoothSco(false);
        }

        audioWrapper.setSpeakerphoneOn(true);

        return 0;
    }

    public int closeSpeakerPhone() {
        audioWrapper.setSpeakerphoneOn(false);

        return 0;
    }

    /**
     * Checks run in order and the first match wins. For dir 0, speakerphone on gives 0, then
     * Bluetooth with SCO gives 3. For dir 1, Bluetooth with A2DP gives 3. Otherwise a wired
     * headset or USB device gives 2, and without one the speaker state picks 0 or 1. Example: dir
     * 1 with the speaker on and no Bluetooth or wired device falls through to return 0.
     */
    public int getCurrentRouter(int dir) {
        if (dir == 0 && audioWrapper.isSpeakerphoneOn()) {
            return 0;
        } else if (dir == 0 && isBlueToothConnected() && audioWrapper.isBluetoothScoOn()) {
            return 3;
        } else if (dir == 1 && isBlueToothConnected() && audioWrapper.isBluetoothA2dpOn()) {
            return 3;
        } else {
            if (!isWiredHeadsetOn() && !isWiredHeadsetPluggedIn()) {
                if (audioWrapper.isSpeakerphoneOn()) {
                    return 0;
                } else {
                    return 1;
                }
            } else {
                return 2;
            }
        }
    }

    public int getUserRoute() {
        return userRoute;
    }

    public boolean hasOtherOutput() {
        // True when a wired headset, a Bluetooth connection or a USB output device is found.
        if (!isWiredHeadsetOn() && !isBlueToothConnected() && !isWiredHeadsetPluggedIn()) {
            return false;
        }
        Logger.i(TAG, "hasOtherOutput");

        return true;
    }

    @SuppressLint("MissingPermission")
    public boolean isBlueToothConnected() {
        boolean a2dp = false;
        boolean headset = false;

        // A known flag short-circuits the adapter query.
        if (deviceConnected != null) {
            Logger.i(TAG, "deviceConnected:" + deviceConnected);
            return deviceConnected;
        }

        try {
            // getProfileConnectionState returns 0 only for a disconnected profile, so connecting,
            // connected and disconnecting all count here. An exception leaves the flag false.
            a2dp = BluetoothAdapter.getDefaultAdapter().isEnabled() && BluetoothAdapter.getDefaultAdapter().getProfileConnectionState(BluetoothProfile.A2DP) != 0;
        } catch (Exception e) {
            Logger.e(TAG, "getProfileConnectionState A2dp error: " + e.getMessage());
        }

        try {
            headset = BluetoothAdapter.getDefaultAdapter().isEnabled() && BluetoothAdapter.getDefaultAdapter().getProfileConnectionState(BluetoothProfile.HEADSET) != 0;
        } catch (Exception e) {
            Logger.e(TAG, "getProfileConnectionState Headset error: " + e.getMessage());
        }

        Logger.i(TAG, "isBlueToothConnected a2dp:" + a2dp + " headset:" + headset);

        if (!a2dp && !headset) {
            return false;
        }
        return true;
    }

    public boolean isWiredHeadsetOn() {
        boolean isOn = false;
        // A failing system call is logged and treated as not connected.
        try {
            isOn = audioWrapper.isWiredHeadsetOn();
        } catch (Exception e) {
            Logger.e(TAG, "isWiredHeadsetOn error: " + e.getClass());
        }
        Logger.i(TAG, "isWiredHeadsetOn isConnected:" + isOn);

        return isOn;
    }

    public boolean isWiredHeadsetPluggedIn() {
        boolean isPluggedIn = false;
        // Any output of USB device type counts as plugged in. The result is false when there are
        // no outputs or none match.
        AudioDeviceInfo[] devices = audioWrapper.getDevices();
        int size = devices.length;
        int i = 0;
        while (i < size) {
            AudioDeviceInfo devInfo = devices[i];
            if (devInfo.getType() == AudioDeviceInfo.TYPE_USB_DEVICE) {
                if (devInfo.getProductName() != null) {
                    Logger.i(TAG, "isWiredHeadsetPluggedIn devName:" + devInfo.getProductName().toString());
                }
                isPluggedIn = true;
            }
            // i only advances while no match has been found, so the first match ends the scan.
            if (!isPluggedIn) {
                i++;
            } else {
                Logger.i(TAG, "isWiredHeadsetPluggedIn devPlu:" + isPluggedIn);

                return isPluggedIn;
            }
        }

        Logger.i(TAG, "isWiredHeadsetPluggedIn devPlu:" + isPluggedIn);

        return isPluggedIn;
    }

    /**
     * Overrides whatever the profile listener set. isBlueToothConnected returns this value without
     * querying the adapter until the listener or another call changes it.
     */
    public void setDeviceConnected(boolean connected) {
        deviceConnected = connected;
        Logger.i(TAG, "setDeviceConnected: " + deviceConnected);
    }

    public void setUserRoute(int mode) {
        userRoute = mode;
        Logger.i(TAG, "setUserRoute:" + userRoute);
    }

    /**
     * Opens SCO only when Bluetooth is reported connected; otherwise it does nothing.
     */
    private void bluetooth2Earpiece() {
        if (isBlueToothConnected()) {
            bluetoothSco(true);
        }
    }
}
