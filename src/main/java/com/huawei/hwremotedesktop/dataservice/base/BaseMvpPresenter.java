/*
 * Holds a RecordCallback view reference and an exception whose message tells callers to attach a
 * view before requesting data.
 */
package com.huawei.hwremotedesktop.dataservice.base;

import app.presenter.record.RecordCallback;

public class BaseMvpPresenter {
    public RecordCallback mvpView;

    public static class MvpViewNotAttachedException extends RuntimeException {
        public MvpViewNotAttachedException() {
            super("request data, please use attachView(MvpView) function connect view");
        }
    }
}
