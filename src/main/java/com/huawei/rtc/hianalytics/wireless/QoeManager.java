package com.huawei.rtc.hianalytics.wireless;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import com.huawei.rtc.hianalytics.model.QoeInfo;

/**
 * Reads the wireless QoE the platform gives: the networks with internet access, the transport
 * of the active one and its estimated link bandwidths.
 */
public class QoeManager {
    private static final QoeManager INSTANCE = new QoeManager();

    public static QoeManager getInstance() {
        return INSTANCE;
    }

    /**
     * The QoE now.
     *
     * @param context a context
     * @return the QoE; 0 fields when no network is active
     */
    public QoeInfo getQoeInfo(Context context) {
        QoeInfo info = new QoeInfo();
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) {
            return info;
        }
        for (Network network : manager.getAllNetworks()) {
            NetworkCapabilities caps = manager.getNetworkCapabilities(network);
            if (caps != null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
                info.channelNum++;
            }
        }
        NetworkCapabilities active = manager.getNetworkCapabilities(manager.getActiveNetwork());
        if (active != null) {
            info.channelIndex = Integer.parseInt(active.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                ? QoeMetricsDate.PRIMARY_WIFI : QoeMetricsDate.PRIMARY_CELL);
            info.ulBandwidth = active.getLinkUpstreamBandwidthKbps();
            info.dlBandwidth = active.getLinkDownstreamBandwidthKbps();
        }
        return info;
    }
}
