package com.huawei.rtc.models;

/**
 * A camera of the device, as the native engine lists it.
 */
public class HRTCCameraDevice {
    private int cameraId;

    public HRTCCameraDevice(int cameraId) {
        this.cameraId = cameraId;
    }

    public int getCameraId() {
        return cameraId;
    }
}
