package com.huawei.hwremotedesktop.net;

/**
 * 定义网络类型的常量，用于区分网络类型。
 * NONE表示无网络，CELLULAR表示移动网络，WIFI表示wifi网络
 *
 */
public enum NetworkType {
    /**
     * 无网络
     */
    NONE,

    /**
     * wifi网络
     */
    WIFI,

    /**
     * 移动网络
     */
    CELLULAR
}
