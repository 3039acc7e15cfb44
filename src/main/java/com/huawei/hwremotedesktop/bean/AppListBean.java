/*
 * Lombok data holder for sensitive and whitelisted string lists.
 */
package com.huawei.hwremotedesktop.bean;

import lombok.Data;

import java.util.List;

@Data
public class AppListBean {
    private List<String> sensitiveList;
    private List<String> whiteList;
}
