package com.huawei.hwremotedesktop.bean;

import lombok.Data;

/**
 * 鼠标位置bean
 *
 */
@Data
public class PositionBean {
    /**
     * x坐标系
     */
    private float xp;
    /**
     * y坐标系
     */
    private float yp;
}
