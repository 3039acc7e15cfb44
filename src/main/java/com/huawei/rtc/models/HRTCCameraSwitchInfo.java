package com.huawei.rtc.models;

import lombok.Getter;
import lombok.Setter;

/**
 * What the native engine needs after a camera switch or rotation: camera index, capture and
 * display rotation, window type and camera position (direction).
 */
@Getter
@Setter
public class HRTCCameraSwitchInfo {
    private int cameraIndex;

    private int captureRotation;

    private int wndType;

    private int displayRotation;

    private int position;
}
