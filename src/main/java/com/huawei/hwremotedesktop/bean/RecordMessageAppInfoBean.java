/*
 * Adds an int app type to the record message; equality also compares the parent's fields.
 */
package com.huawei.hwremotedesktop.bean;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 录屏应用信息bean
 *
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class RecordMessageAppInfoBean extends RecordMessageBean {
    private int appType;
}
