/*
 * Lombok data holder pairing an integer app type with a status string.
 */
package com.huawei.hwremotedesktop.bean;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * 应用授权状态对象
 *
 */
@Data
@AllArgsConstructor
public class ApplicationAuthStatusBean {
    private int appType;
    private String status;
}
