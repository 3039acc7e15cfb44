/*
 * Groups four string settings: app id, domain, expiry time and signature.
 */
package com.huawei.hwremotedesktop.bean;

import lombok.Data;

/**
 * RtcConfigBean
 *
 */
@Data
public class RtcConfigBean {
    private String appId;

    private String rtcDomain;

    private String expiredTime;

    private String rtcSignature;
}
