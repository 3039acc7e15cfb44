/*
 * Lombok @Data holder carrying a work mode as one integer.
 */
package com.huawei.hwremotedesktop.bean;

import lombok.Data;

/**
 * 工作模式。
 *
 */
@Data
public class WorkModeBean {
    private int mode;
}
