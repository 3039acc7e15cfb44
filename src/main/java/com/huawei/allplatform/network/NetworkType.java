package com.huawei.allplatform.network;

/**
 * The kind of the active network, as NetworkUtils.getNetworkType reads it.
 */
public enum NetworkType {
    NETWORK_NO,
    NETWORK_WIFI,
    NETWORK_ETHERNET,
    NETWORK_2G,
    NETWORK_3G,
    NETWORK_4G,
    NETWORK_5G,
    NETWORK_UNKNOWN;

    /**
     * The name without its prefix, e.g. "WIFI" or "4G", as the basic track info reports it.
     */
    @Override
    public String toString() {
        return name().substring("NETWORK_".length());
    }
}
