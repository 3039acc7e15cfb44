package com.huawei.allplatform.audiorouter;

/**
 * Told by the audio managers of each audio route change.
 */
public interface AudioRouterChangeReceiver {
    /**
     * The route changed.
     *
     * @param routerState 0 speaker, 1 earpiece, 2 wired headset, 3 bluetooth
     */
    void onAudioRouterChanged(int routerState);

    /**
     * The output device changed.
     *
     * @param device 7 speaker, 0 earpiece, 3 wired with mic, 4 wired without mic, 6 bluetooth
     * @param bluetoothName the bluetooth profile (SCO, A2DP) or "unknown"
     * @param bluetoothAddress the device name
     * @param status the state
     */
    void onDeviceChanged(int device, String bluetoothName, String bluetoothAddress, int status);
}
