/*
 * String keys and int codes for a map of QoE metrics: round-trip time, bandwidth, rate, packet
 * loss, network quality and channel choice, plus status codes and primary-network ids.
 */
package com.huawei.rtc.hianalytics.wireless;

public class QoeMetricsDate {
    /**
     * 反馈数据
     */
    public static final String KEY_UL_RTT = "uLRtt";

    public static final String KEY_UL_BANDWIDTH = "uLBandwidth";

    public static final String KEY_DL_RTT = "dLRtt";

    public static final String KEY_DL_BANDWIDTH = "dLBandwidth";

    public static final String STATUS = "status";

    /**
     * Status codes are ints, while the primary-network ids below are strings, so each must be
     * compared using its own type.
     */
    public static final int STATUS_SUCCESS = 1;

    public static final int STATUS_ERROR = 0;

    /**
     * 上行
     */
    public static final String KEY_UL_RATE = "uLRate";

    public static final String KEY_UL_PACKAGE_LOSS_RATE = "uLPkgLossRate";

    /**
     * 下行
     */
    public static final String KEY_DL_RATE = "dLRate";

    /**
     * 网络质量
     */
    public static final String KEY_NET_QOE_LEVEL = "netQoeLevel";

    /**
     * 可连接的网络数
     */
    public static final String KEY_CHANNEL_NUM = "channelNum";

    /**
     * 当前使用的网络索引
     */
    public static final String KEY_CHANNEL_INDEX = "channelIndex";

    /**
     * 主用网络
     */
    public static final String PRIMARY_CELL = "0";

    /**
     * Cellular and Wi-Fi ids are not consecutive: "0" and "2".
     */
    public static final String PRIMARY_WIFI = "2";
}
