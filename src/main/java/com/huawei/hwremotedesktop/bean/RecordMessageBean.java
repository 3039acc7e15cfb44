/*
 * Pairs a long timestamp with a record string, using Lombok-generated accessors.
 */
package com.huawei.hwremotedesktop.bean;

import lombok.Data;

/**
 * 录屏信息bean
 *
 */
@Data
public class RecordMessageBean {
    private long timestamp;

    private String record;

}
