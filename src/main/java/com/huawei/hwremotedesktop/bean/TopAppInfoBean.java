/*
 * Lombok @Data holder for a top app's name, package name and integer level.
 */
package com.huawei.hwremotedesktop.bean;

import lombok.Data;

/**
 * topappinfo.
 *
 */
@Data
public class TopAppInfoBean {
    private String appName;
    private String packageName;
    private int appLevel;
}
