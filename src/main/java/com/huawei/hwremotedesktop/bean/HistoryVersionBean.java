/*
 * Holds two string lists for privacy and user statement entries.
 */
package com.huawei.hwremotedesktop.bean;

import lombok.Data;

import java.util.List;

/**
 * 历史版本
 */
@Data
public class HistoryVersionBean {

    private List<String> privacyList;

    private List<String> userStatementList;
}
