package com.huawei.hwremotedesktop.bean;

import lombok.Data;

/**
 * 鼠标位置bean
 *
 * @param <T> 不同规则
 */
@Data
public class MousePositionBean<T> {
    /**
     * 高度
     */
    private float height;

    /**
     * 宽度
     */
    private float width;

    /**
     * 鼠标状态
     */
    private int state;

    /**
     * 画笔颜色
     */
    private String color;

    /**
     * 坐标点
     */
    private T points;

}
