/*
 * Lombok @Data holder carrying a single integer state value.
 */
package com.huawei.hwremotedesktop.bean;

import lombok.Data;

/**
 * 运行态状态
 *
 */
@Data
public class ServiceStateBean {
    private int state;
}
