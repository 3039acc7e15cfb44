package com.huawei.allplatform.network;

/**
 * Told by NetworkChangeReceiver of each connectivity change.
 */
public interface NetworkChangeObserver {
    /**
     * A network is active.
     *
     * @param networkType its kind
     */
    void onNetworkConnected(NetworkType networkType);

    /**
     * No network is active.
     */
    void onNetworkDisconnected();
}
