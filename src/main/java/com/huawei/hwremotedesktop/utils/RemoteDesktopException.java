/*
 * Checked exception for remote desktop errors. Its four constructors pass an optional message and
 * an optional cause straight to Exception, so callers must catch or declare it.
 */
package com.huawei.hwremotedesktop.utils;

/**
 * 远距离桌面异常基类
 *
 */
public class RemoteDesktopException extends Exception {
    /**
     * 构造函数
     */
    public RemoteDesktopException() {
        super();
    }

    /**
     * 带有详细信息的构造函数
     *
     * @param detailMessage 详细信息
     */
    public RemoteDesktopException(String detailMessage) {
        super(detailMessage);
    }

    public RemoteDesktopException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public RemoteDesktopException(Throwable throwable) {
        super(throwable);
    }
}
