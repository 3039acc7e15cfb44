package com.huawei.media.video;

/**
 * The list of cameras and their capabilities, and the door to open one of them.
 */
public interface VideoCaptureDeviceInfo {
    /**
     * Android 2.3 and later front cameras, whose preview is mirrored.
     */
    enum FrontFacingCameraType {
        NONE, ANDROID23
    }

    /**
     * One camera: its index, unique name, sensor orientation and capture modes.
     */
    class AndroidVideoCaptureDevice {
        public String deviceUniqueName;
        public CaptureCapabilityAndroid[] captureCapabilies;
        public FrontFacingCameraType frontCameraType = FrontFacingCameraType.NONE;
        public int orientation;
        public int index;
    }

    int numberOfDevices();

    String getDeviceUniqueName(int index);

    CaptureCapabilityAndroid[] getCapabilityArray(String deviceUniqueId);

    int getOrientation(String deviceUniqueId);

    int addAndroidVideoCaptureDevice(int deviceId, int width, int height, int framerate);

    VideoCapture allocateCamera(int id, long context, int captureType, String deviceUniqueId);
}
