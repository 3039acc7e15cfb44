/*
 * Holds an int result code and a message string, with Lombok-generated accessors.
 */
package com.huawei.hwremotedesktop.bean;

import lombok.Data;

/**
 * 远程日志结果
 *
 */
@Data
public class RemoteLogResultBean {
    private int code;

    private String message;
}
