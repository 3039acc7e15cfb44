/*
 * Lombok @Data holder carrying the current cast status as one integer.
 */
package com.huawei.hwremotedesktop.bean;

import lombok.Data;

/**
 * 投屏当前cast状态。
 *
 */
@Data
public class StatusBean {
    private int status;
}
