/*
 * Samples network state for QoE reporting through static methods that share class-level state.
 * getNetSpeed turns TrafficStats byte counters into per-second rates by comparing them with the
 * counters and timestamp kept from its previous call, so the first call only records a baseline.
 * getWiFiQuality first stores the application context, which getActiveNetworkName and checkNetwork
 * then read. When WiFi is connected, it also registers RssiReceiver once; the receiver writes the
 * latest RSSI and level into volatile fields that later calls return. stopWiFiListener unregisters
 * that receiver under the same lock, so a later getWiFiQuality call can register a new one.
 */
package com.huawei.rtc.hianalytics.qoe;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.net.wifi.WifiManager;

import com.huawei.rtc.hianalytics.model.NetQualityInfo;
import com.huawei.rtc.hianalytics.model.NetSpeedInfo;
import com.huawei.allplatform.utils.logger.Logger;

/**
 * Class HwRtcNetworkManager
 */

public class HwRtcNetworkManager {
    private static final String TAG = "HwRtcNetworkManager";

    /**
     * Guards the check, creation and removal of rssiReceiver, so that registering and
     * unregistering do not interleave and a receiver is not registered twice.
     */
    private static final Object LOCK = new Object();

    private static final int NETWORK_TYPE_MOBILE = 1;

    private static final int NETWORK_TYPE_WLAN = 2;

    /**
     * Timestamp and counters from the previous getNetSpeed sample. They are zero until the first
     * sample, and a zero counter suppresses the matching rate.
     */
    private static long lastTimestamp = 0;

    private static long lastTotalRxBytes = 0;

    private static long lastTotalTxBytes = 0;

    private static long lastUidRxBytes = 0;

    private static long lastUidTxBytes = 0;

    /**
     * Latest values stored by RssiReceiver; -1 means no broadcast has arrived yet. They are
     * volatile because the receiver writes them on the thread that delivers broadcasts, while
     * getWiFiQuality may read them from another thread.
     */
    private static volatile int lastRssi = -1;

    private static volatile int lastStrength = -1;

    /**
     * Set by getWiFiQuality and dereferenced by getActiveNetworkName and checkNetwork, so those
     * two need a prior getWiFiQuality call.
     */
    private static Context appContext;

    private static RssiReceiver rssiReceiver;

    /**
     * 获取网络速率信息
     *
     * @param context 上下文
     * @return 速率信息
     */
    public static NetSpeedInfo getNetSpeed(Context context) {
        int defaultSpeed = 0;
        NetSpeedInfo info = new NetSpeedInfo();
        int uid = context.getApplicationInfo().uid;
        long tmpTotalRxBytes = TrafficStats.getTotalRxBytes();
        long tmpTotalTxBytes = TrafficStats.getTotalTxBytes();
        long tmpUidRxBytes = TrafficStats.getUidRxBytes(uid);
        long tmpUidTxBytes = TrafficStats.getUidTxBytes(uid);
        // If any counter is unsupported, the method returns all rates as zero and leaves the
        // stored baseline untouched.
        if (tmpTotalRxBytes == TrafficStats.UNSUPPORTED
                || tmpTotalTxBytes == TrafficStats.UNSUPPORTED
                || tmpUidRxBytes == TrafficStats.UNSUPPORTED
                || tmpUidTxBytes == TrafficStats.UNSUPPORTED) {
            Logger.w(TAG, "Get TrafficStats Info failed");
            return info;
        }

        long curTime = System.currentTimeMillis();
        long timeGap = curTime - lastTimestamp;

        // defaultSpeed is zero here, so this catches a clock that did not advance or went
        // backwards. The current counters become the new baseline instead of being divided by a
        // zero or negative gap.
        if (timeGap <= defaultSpeed) {
            lastTotalRxBytes = tmpTotalRxBytes;
            lastTotalTxBytes = tmpTotalTxBytes;
            lastUidRxBytes = tmpUidRxBytes;
            lastUidTxBytes = tmpUidTxBytes;
            lastTimestamp = curTime;
            return info;
        }

        // A rate is reported only when a baseline exists and the counter grew; if the counter was
        // reset below the last value, the field stays 0. Example: 500000 new bytes over a 2000 ms
        // gap gives 500000 * 1000 / 2000 = 250000 bytes per second.
        if (lastTotalRxBytes > 0 && tmpTotalRxBytes > lastTotalRxBytes) {
            long rxSpeed = (tmpTotalRxBytes - lastTotalRxBytes) * 1000 / timeGap;
            info.receivedGlobalAvg = rxSpeed;
        }

        if (lastTotalTxBytes > 0 && tmpTotalTxBytes > lastTotalTxBytes) {
            long txSpeed = (tmpTotalTxBytes - lastTotalTxBytes) * 1000 / timeGap;
            info.sendGlobalAvg = txSpeed;
        }

        if (lastUidRxBytes > 0 && tmpUidRxBytes > lastUidRxBytes) {
            long rxSpeed = (tmpUidRxBytes - lastUidRxBytes) * 1000 / timeGap;
            info.receivedAvg = rxSpeed;
        }

        if (lastUidTxBytes > 0 && tmpUidTxBytes > lastUidTxBytes) {
            long txSpeed = (tmpUidTxBytes - lastUidTxBytes) * 1000 / timeGap;
            info.sendAvg = txSpeed;
        }

        // This sample becomes the baseline for the next call, so each rate covers only the
        // interval since the previous call.
        lastTotalRxBytes = tmpTotalRxBytes;
        lastTotalTxBytes = tmpTotalTxBytes;
        lastUidRxBytes = tmpUidRxBytes;
        lastUidTxBytes = tmpUidTxBytes;
        lastTimestamp = curTime;

        return info;
    }

    /**
     * 获取WiFi信号
     *
     * @param context 上下文
     * @return WiFi信号
     */
    public static NetQualityInfo getWiFiQuality(Context context) {
        // Stored first because checkNetwork, two lines below, reads appContext.
        appContext = context.getApplicationContext();
        NetQualityInfo info = new NetQualityInfo();

        // Without a connected WiFi network, the defaults are returned and no receiver is
        // registered.
        boolean isWiFi = checkNetwork(NETWORK_TYPE_WLAN);
        if (!isWiFi) {
            return info;
        }

        // The receiver is registered once and kept until stopWiFiListener runs. The reading
        // returned now comes from earlier broadcasts, so the first call after registration may
        // still return the defaults.
        synchronized (LOCK) {
            if (rssiReceiver == null) {
                rssiReceiver = new RssiReceiver();

                IntentFilter filter = new IntentFilter(WifiManager.RSSI_CHANGED_ACTION);
                context.registerReceiver(rssiReceiver, filter);
            }
        }

        // Each field keeps its default until RssiReceiver has stored a reading.
        if (lastRssi != -1) {
            info.rssi = lastRssi;
        }

        if (lastStrength != -1) {
            info.level = lastStrength;
        }

        return info;
    }

    /**
     * 停止WiFi信号的获取
     *
     * @param context 上下文
     */
    public static void stopWiFiListener(Context context) {
        // A null context or missing receiver does nothing. Exceptions from unregisterReceiver are
        // logged and swallowed, and the field is cleared only after a successful unregister.
        synchronized (LOCK) {
            try {
                if (rssiReceiver != null && context != null) {
                    context.unregisterReceiver(rssiReceiver);
                    rssiReceiver = null;
                }
            } catch (Exception e) {
                Logger.i(TAG, "stopWiFiListener Exception" + ":" + e.getClass());
            }
        }
    }

    /**
     * 获取激活网络名称(网卡名)
     * wlan0:无线
     * rmnet_data0: 数据
     *
     * @return 网络名称
     */
    @SuppressLint("MissingPermission")
    public static String getActiveNetworkName(int networkType) {
        // Collects the interface name of every connected network that has link properties, each
        // followed by a semicolon, for example "wlan0;rmnet_data0;". The result is an empty string
        // when there are none.
        ConnectivityManager connectivityManager
                = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        Network[] networks =  connectivityManager.getAllNetworks();
        StringBuffer sBuffer = new StringBuffer();
        for (Network network : networks) {
            NetworkInfo info = connectivityManager.getNetworkInfo(network);
            boolean isConnected = info != null && info.isConnected();
            if (isConnected) {
                LinkProperties linkProperties = connectivityManager.getLinkProperties(network);
                if (linkProperties == null) {
                    continue;
                }
                String interfaceName =  linkProperties.getInterfaceName();
                sBuffer.append(interfaceName);
                sBuffer.append(";");
            }
        }

        return sBuffer.toString();
    }

    @SuppressLint("MissingPermission")
    private static boolean checkNetwork(int networkType) {
        // 返回系统级别的网络服务管理器
        ConnectivityManager connectivityManager
                = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        Network[] networks =connectivityManager.getAllNetworks();
        Logger.e(TAG, "networks size is " + networks.length + ", networkType is " + networkType);

        boolean isMobileConnected = false;
        boolean isWiFiConnected = false;
        // A type counts as connected if any of its networks is connected, which is why the flags
        // are OR-accumulated across networks.
        for (Network network : networks) {
            NetworkInfo info = connectivityManager.getNetworkInfo(network);
            if (info == null) {
                continue;
            }
            int type = info.getType();
            if (type == ConnectivityManager.TYPE_WIFI) {
                isWiFiConnected |= info.isConnected();
                Logger.i(TAG, "network Type is Wlan, detail:" + info.getDetailedState());
            } else if (type == ConnectivityManager.TYPE_MOBILE) {
                isMobileConnected |= info.isConnected();
                Logger.i(TAG, "network Type is Mobile, detail:" + info.getDetailedState());
            } else {
                Logger.i(TAG, "unknown network Type : " + type);
            }
        }

        Logger.i(TAG, "Wifi connected: " + isWiFiConnected + "  Mobile connected: " + isMobileConnected);
        // Any networkType other than the two constants returns true.
        if (networkType == NETWORK_TYPE_MOBILE) {
            return isMobileConnected;
        } else if (networkType == NETWORK_TYPE_WLAN) {
            return isWiFiConnected;
        }
        return true;
    }

    /**
     * Receives WiFi RSSI change broadcasts
     */
    public static class RssiReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            try {
                // A broadcast without the extra yields an RSSI of -1, which getWiFiQuality treats
                // as no reading. calculateSignalLevel maps the RSSI onto LEVEL_NUM buckets, 0 to
                // 4.
                int newRssi = intent.getIntExtra(WifiManager.EXTRA_NEW_RSSI, -1);
                int level = WifiManager.calculateSignalLevel(newRssi, NetQualityInfo.LEVEL_NUM);

                lastRssi = newRssi;
                lastStrength = level;
                Logger.i(TAG, "Receiver rssi:" + newRssi + " len:" + level);
            } catch (Exception e) {
                Logger.i(TAG, "Receiver Exception" + ":" + e.getClass());
            }
        }
    }
}
