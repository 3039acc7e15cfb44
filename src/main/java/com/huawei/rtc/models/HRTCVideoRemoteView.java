package com.huawei.rtc.models;

import android.view.SurfaceView;

/**
 * The view a remote user's video is rendered into. Read by the native engine.
 */
public class HRTCVideoRemoteView {
    private String userId;

    private SurfaceView view;

    public HRTCVideoRemoteView(String userId, SurfaceView view) {
        this.userId = userId;
        this.view = view;
    }

    public SurfaceView getView() {
        return view;
    }
}
