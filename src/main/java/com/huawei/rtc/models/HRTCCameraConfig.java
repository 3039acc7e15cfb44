/*
 * Holds the camera direction given at construction; there is no setter, so it cannot change.
 */
package com.huawei.rtc.models;

import com.huawei.rtc.utils.HRTCEnums;

/**
 * The camera to capture with.
 */
public class HRTCCameraConfig {
    private HRTCEnums.HRTCCameraDirection cameraDirection;

    public HRTCCameraConfig(HRTCEnums.HRTCCameraDirection cameraDirection) {
        this.cameraDirection = cameraDirection;
    }

    public HRTCEnums.HRTCCameraDirection getCameraDirection() {
        return cameraDirection;
    }
}
