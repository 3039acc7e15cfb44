package com.huawei.hwremotedesktop.bean;

import lombok.Data;

/**
 * 鼠标事件bean
 *
 */
@Data
public class MouseEventBean {
    /**
     * 对应事件
     */
    private int event;
}
