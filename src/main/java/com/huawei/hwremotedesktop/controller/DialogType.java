package com.huawei.hwremotedesktop.controller;

/**
 * 吐司弹窗类型。
 *
 */
public enum DialogType {
    /**
     * 保护授权应用弹窗。
     */
    DIALOG_PROTECTION_AUTHORIZED_APP,
    /**
     * 敏感应用保护弹窗。
     */
    DIALOG_PROTECTION_SENSITIVE_APP,
    /**
     * 授权应用提示弹窗。
     */
    DIALOG_TIPS_AUTHORIZED_APP,
    /**
     * 敏感应用提示弹窗。
     */
    DIALOG_TIPS_SENSITIVE_APP,
    /**
     * 隐私应用保护弹窗。
     */
    DIALOG_PROTECTION_PRIVACY_APP,
    /**
     * 隐私提示弹窗。
     */
    DIALOG_TIPS_PRIVACY_APP
}
