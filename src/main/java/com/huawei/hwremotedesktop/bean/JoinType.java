/*
 * Enumerates join types, each carrying a fixed integer code, 1 or 2, read through
 * getJoinTypeValue.
 */
package com.huawei.hwremotedesktop.bean;

/**
 * 加入类型
 */
public enum JoinType {
    /**
     * 普通加入类型
     */
    APP_JOIN_TYPE(1),

    /**
     * 插件加入类型
     */
    PLUGIN_JOIN_TYPE(2);

    private int joinTypeValue;

    JoinType(int joinType) {
        this.joinTypeValue = joinType;
    }

    public int getJoinTypeValue() {
        return joinTypeValue;
    }
}
