/*
 * Turns connectivity events into a three-state code for the native platform layer. A connect event
 * is classed as unreachable, Wi-Fi or wireless WAN, and a disconnect is classed as unreachable.
 * The enum ordinal of that state is what is passed to HRTCPlatFormAndroid.networkChanged.
 */
package com.huawei.allplatform.network;

import com.huawei.allplatform.HRTCPlatFormAndroid;
import com.huawei.allplatform.utils.logger.Logger;

public class NetworkChangeManager implements NetworkChangeObserver {
    private void onNetworkChanged(int networkStatus) {
        HRTCPlatFormAndroid.networkChanged(networkStatus);
    }

    @Override // com.huawei.allplatform.network.NetworkChangeObserver
    public void onNetworkConnected(NetworkType networkType) {
        Logger.i("NetworkChangeManager", "networkType:" + networkType);
        // Starts as unreachable so NETWORK_NO maps to it; any other type that is not Wi-Fi,
        // including ethernet, the cellular types and a null type, ends up as HRTC_WWLAN.
        HRTCNetWorkState networkState = HRTCNetWorkState.HRTC_UNREACHABLE;
        if (networkType != NetworkType.NETWORK_NO) {
            networkState = HRTCNetWorkState.HRTC_WIFI;
            if (networkType != NetworkType.NETWORK_WIFI) {
                networkState = HRTCNetWorkState.HRTC_WWLAN;
            }
        }
        int networkStatus = networkState.ordinal();
        onNetworkChanged(networkStatus);
    }

    @Override // com.huawei.allplatform.network.NetworkChangeObserver
    public void onNetworkDisconnected() {
        onNetworkChanged(HRTCNetWorkState.HRTC_UNREACHABLE.ordinal());
    }

    /**
     * The ordinal is the value sent, so reordering these constants changes what the native side
     * receives: 0 unreachable, 1 Wi-Fi, 2 WWLAN.
     */
    public enum HRTCNetWorkState {
        HRTC_UNREACHABLE,
        HRTC_WIFI,
        HRTC_WWLAN
    }
}
