/*
 * Lombok @Data holder pairing a time string, an integer record type and a package name.
 */
package com.huawei.hwremotedesktop.bean;

import lombok.Data;

/**
 * 运行态具体记录
 *
 */
@Data
public class ServiceDetailBean {
    private String currentTime;

    private int recordType;

    private String appPackageName;
}
