package com.huawei.rtc.models;

/**
 * What the native engine needs after a camera switch or rotation: camera index, capture and
 * display rotation, window type and camera position (direction).
 */
public class HRTCCameraSwitchInfo {
    private int cameraIndex;

    private int captureRotation;

    private int wndType;

    private int displayRotation;

    private int position;

    public void setCameraIndex(int cameraIndex) {
        this.cameraIndex = cameraIndex;
    }

    public void setCaptureRotation(int captureRotation) {
        this.captureRotation = captureRotation;
    }

    public void setWndType(int wndType) {
        this.wndType = wndType;
    }

    public void setDisplayRotation(int displayRotation) {
        this.displayRotation = displayRotation;
    }

    public void setPosition(int position) {
        this.position = position;
    }
}
