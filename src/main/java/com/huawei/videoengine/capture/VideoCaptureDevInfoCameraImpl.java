/*
 * Lists the cameras reported by the legacy android.hardware.Camera API in deviceList, each keyed
 * by a generated unique name, and opens a chosen camera to read its preview sizes, formats and
 * frame rates. init records only name, index, facing and orientation. addDeviceInfo fills in the
 * capabilities later, when allocateCamera or getCapabilityArray opens the camera. allocateCamera
 * keeps the camera open, hands it to VideoCaptureFactory with a capture type chosen from a numeric
 * code, and sets cameraOpen, which stops numberOfDevices from rescanning. Every open runs on a
 * CameraThread that the caller polls with a timeout.
 */
package com.huawei.videoengine.capture;

import android.content.Context;
import android.hardware.Camera;
import android.os.Build;
import android.util.Log;

import com.huawei.videoengine.CaptureCapabilityAndroid;
import com.huawei.videoengine.LogFile;
import com.huawei.videoengine.LogUtils;
import com.huawei.videoengine.VideoCapture;
import com.huawei.videoengine.VideoCaptureDeviceInfo;

import java.util.ArrayList;
import java.util.List;

/** 
 * 视频采集设备信息处理类
 */
@SuppressWarnings("deprecation")
public class VideoCaptureDevInfoCameraImpl implements
        VideoCaptureDeviceInfo {
    /**
     * Set by allocateCamera after it has opened a camera; while it is false, each numberOfDevices
     * call rescans the cameras.
     */
    public boolean cameraOpen = false;
    public final static String model = Build.MODEL;
    public static int LOGLEVEL = 0;
    /**
     * VERBOSE and DEBUG are computed once when the class loads, so changing LOGLEVEL afterwards
     * does not change them.
     */
    public static boolean VERBOSE = LOGLEVEL > 2;

    public static boolean DEBUG = LOGLEVEL > 1;
    public static final String TAG = "hme_engine_java";
    public int id = 0;

    /**
     * init replaces this with a fresh list of new device objects, so capabilities gathered earlier
     * are lost on each rescan.
     */
    public List<AndroidVideoCaptureDevice> deviceList;

    /**
     * 构造函数
     * @param id 设备id
     * @param context 上下文
     */
    public VideoCaptureDevInfoCameraImpl(int id, Context context) {
        this.id = id;
        LogUtils.logger.d(TAG, "id" + this.id + ", context" + context);
        deviceList = new ArrayList<AndroidVideoCaptureDevice>();
    }

    /**
     * 根据摄像头参数填充设备的采集能力
     * @param capInfo 设备信息
     * @param parameters 摄像头参数
     */
    private void addDeviceInfo(AndroidVideoCaptureDevice capInfo,
            Camera.Parameters parameters) {
        // Builds one capability per (format, size) pair, all sharing the highest listed frame
        // rate. If sizes or frame rates are null, the device's array is left as it was.
        List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
        List<Integer> frameRates = parameters.getSupportedPreviewFrameRates();
        if (frameRates == null || sizes == null) {
            Log.e(TAG, "framerate or sizes is null");
            return;
        }
        List<Integer> formats = parameters.getSupportedPreviewFormats();
        int formatN = formats.size();
        int iMaxSizePerFormat = sizes.size();
        if (LogFile.bOpenLogcat) {
            Log.d(TAG, "addDeviceInfo: suport format num:" + formatN
                    + "  iMaxSizePerFormat:" + iMaxSizePerFormat);
        }
        // Highest supported preview rate; for rates [15, 24, 30], every entry gets maxFPS 30.
        int maxFPS = 0;
        for (Integer fps : frameRates) {
            if (VERBOSE && LogFile.bOpenLogcat)
                Log.d(TAG, "VideoCaptureDeviceInfoImpl:frameRate " + fps);
            if (fps > maxFPS) {
                maxFPS = fps;
            }
        }

        // With no formats the array is not replaced, so a device whose array was null keeps null.
        if (formatN > 0) {
            if (LogFile.bOpenLogcat) {
                Log.d(TAG, "addDeviceInfo!!model is " + model);
            }
            capInfo.captureCapabilies = new CaptureCapabilityAndroid[formatN
                    * iMaxSizePerFormat];
            // count starts at -1 so the pre-increment gives the first format block start 0. With 2
            // formats and 3 sizes the blocks are indices 0-2 and 3-5, and i - start indexes the
            // size within each block.
            int count = -1;
            for (Integer rawformat : formats) {
                int format = rawformat;
                int start = ++count * iMaxSizePerFormat;
                int end = start + iMaxSizePerFormat;
                if (LogFile.bOpenLogcat) {
                    Log.d(TAG, "Add capture Device Info! suport format:"
                            + format);
                }
                for (int i = start; i < end; i++) {
                    Camera.Size size = sizes.get(i - start);
                    if (LogFile.bOpenLogcat) {
                        Log.d(TAG, "cur size(" + (i - start) + "):"
                                + size.width + "x" + size.height);
                    }
                    capInfo.captureCapabilies[i] = new CaptureCapabilityAndroid();
                    capInfo.captureCapabilies[i].height = size.height;
                    capInfo.captureCapabilies[i].width = size.width;
                    capInfo.captureCapabilies[i].maxFPS = maxFPS;
                    capInfo.captureCapabilies[i].VRawType = format;
                }
            }
        }
    }

    /**
     * 创建视频采集设备信息
     * @param id 设备id
     * @param context 上下文
     * @return 视频采集设备信息对象
     */
    public static VideoCaptureDeviceInfo createVideoCaptureDeviceInfoAndroid(
            int id, Context context) {
        LogUtils.logger.i(TAG, "create device info enter.");
        // The constructor leaves the list empty; init must run before the instance can match any
        // device name.
        VideoCaptureDevInfoCameraImpl capImpl = new VideoCaptureDevInfoCameraImpl(
                id, context);
        capImpl.init();
        return capImpl;
    }

    /**
     * 扫描摄像头信息
     * @return 0成功
     */
    private int init() {
        deviceList = new ArrayList<VideoCaptureDeviceInfo.AndroidVideoCaptureDevice>();
        int validCount = 0;
        // Each camera gets a name such as "Camera 1, Facing front, Orientation 270", the key that
        // allocateCamera, getCapabilityArray and getOrientation compare against.
        for (int i = 0; i < Camera.getNumberOfCameras(); ++i) {

            // A failing camera is logged and skipped, so later ones are still listed.
            // newDevice.index keeps the real camera index, so list positions can differ from
            // camera indices: if camera 0 fails, camera 1 sits at position 0.
            try {
                AndroidVideoCaptureDevice newDevice = new AndroidVideoCaptureDevice();
                // Init device name and index
                Camera.CameraInfo info = new Camera.CameraInfo();
                Camera.getCameraInfo(i, info);
                String msg;
                newDevice.index = i;
                if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                    newDevice.deviceUniqueName = "Camera " + i
                            + ", Facing back, Orientation " + info.orientation;
                    msg = "back Camera, orientation: "
                            + info.orientation;
                } else {
                    newDevice.deviceUniqueName = "Camera " + i
                            + ", Facing front, Orientation " + info.orientation;
                    // Only front-facing cameras set frontCameraType; back cameras keep whatever
                    // default the device object has.
                    newDevice.frontCameraType = FrontFacingCameraType.Android23;
                    msg = "front Camera, orientation: "
                            + info.orientation;
                }

                newDevice.orientation = info.orientation;
                LogUtils.logger.d(TAG, msg);

                deviceList.add(newDevice);

                ++validCount;
                // On this one model the scan stops right after the second camera is added, so any
                // later camera is never listed.
                if (model.equals("LG-P920") && 2 == validCount) {
                    LogUtils.logger.d(TAG, "Not use the camera 2 of LG-P920");
                    break;
                }
            } catch (Exception ex) {
                String msg = "Failed to init VideoCaptureDeviceInfo ex::"
                        + ex.getLocalizedMessage();
                LogUtils.logger.d(TAG, msg);
            }
        }
        if (validCount == 0) {
            LogUtils.logger.d(TAG, "no valid Camera!");
        }
        // Returns 0 even when no camera was found; the count is read through numberOfDevices.
        return 0;
    }

    public int numberOfDevices() {
        // Rescans until allocateCamera sets cameraOpen; after that the list, with any capabilities
        // already gathered, is returned as it stands.
        if (cameraOpen == false)
        {
            LogUtils.logger.i(TAG, "NumberOfDevices : To init camera info");
            init();
        }
        return deviceList.size();
    }

    public String getDeviceUniqueName(int deviceNumber) {
        // deviceNumber is a list position, not a camera index; out-of-range positions give null.
        if (deviceNumber < 0 || deviceNumber >= deviceList.size()) {
            return null;
        }
        return deviceList.get(deviceNumber).deviceUniqueName;
    }

    /**
     * 分配一路视频采集设备
     * @param captureId 采集id
     * @param native_capturer 本地采集对象指针
     * @param camera_type 采集类型
     * @param deviceUniqueIdUTF8 设备唯一名称
     * @return 视频采集对象
     */
    public VideoCapture allocateCamera(int captureId, long native_capturer,
            int camera_type, String deviceUniqueIdUTF8) {
        Camera camera = null;
        AndroidVideoCaptureDevice deviceToUse = null;
        String msg;
        try {
            msg = "AllocateCamera "
                    + deviceUniqueIdUTF8;
            LogUtils.logger.i(TAG, msg);
            // Find the capture device with this unique name
            for (AndroidVideoCaptureDevice device : deviceList) {

                if (device.deviceUniqueName.equals(deviceUniqueIdUTF8)) {
                    // Found the wanted camera
                    FrontFacingCameraType newCameraType = device.frontCameraType;
                    // every camera type is opened the same way
                    switch (newCameraType) {
                        default:
                            break;
                    }
                    deviceToUse = device;
                    // Camera.open runs on CameraThread while this thread polls every 20 ms; after
                    // 201 polls, roughly four seconds, it gives up and returns null.
                    CameraThread cm = new CameraThread(device.index);
                    cm.start();
                    int wait = 0;
                    Log.i(TAG, "AllocateCamera : new CameraThread!");
                    try {
                        while (cm.camera == null) {
                            Thread.sleep(20);
                            if (++wait > 200) {
                                // unable to get right to use the camera
                                LogUtils.logger.d(TAG,
                                        "AllocateCamera Failed for open camera overtime!");
                                // abandon releases a camera published in the meantime and makes
                                // run release one that finishes opening later.
                                cm.abandon();
                                cm.stop();
                                if (camera != null) {
                                    camera.release();
                                }
                                return null;
                            }
                        }
                    } catch (Exception e) {
                        // An interrupted sleep abandons the thread the same way, without stopping
                        // it.
                        cm.abandon();
                        if (LogFile.bOpenLogcat) {
                            Log.e(TAG, "Failed to get camera right :"
                                    + e.getLocalizedMessage() );
                        }
                        return null;
                    }
                    camera = cm.camera;

                    // Overwrites any capabilities gathered before with those of the now-open
                    // camera. verifyCapabilities then applies device-specific changes; if that
                    // throws, the camera is released and null returned.
                    addDeviceInfo(deviceToUse, camera.getParameters());
                    try {
                        verifyCapabilities(device);
                    } catch (Exception ex) {
                        if (LogFile.bOpenLogcat) {
                            Log.e(TAG,
                                    "Failed to VerifyCapabilities ex::"
                                            + ex.getLocalizedMessage());
                        }
                        camera.release();
                        return null;
                    }
                }
            }
        } catch (RuntimeException ex) {
            LogUtils.logger.d(TAG, "RuntimeException! camera is error!");
            if (camera != null) {
                camera.release();
            }
            return null;
        } catch (Exception ex) {
            msg = "AllocateCamera Failed to open camera"
                    + "- ex " + ex.getLocalizedMessage();
            LogUtils.logger.d(TAG, msg);
            if (camera != null) {
                camera.release();
            }
            return null;
        }

        // camera stays null when no device carries the requested name.
        if (camera == null) {
            return null;
        }
        if (VERBOSE) {
            msg = "AllocateCamera - creating VideoCapture";
            LogUtils.logger.i(TAG, msg);
        }
        VideoCapture cameraCapture = null;
        // From now on numberOfDevices returns the existing list instead of rescanning.
        cameraOpen = true;
        msg = "AllocateCamera - camera type:" + camera_type;
        LogUtils.logger.i(TAG, msg);
        // Code 101 gives the preview-callback capture, 102 the dummy-texture one and 103 the
        // SurfaceTexture one; any other code also gives the preview-callback capture.
        if (camera_type == 101) {
            cameraCapture = VideoCaptureFactory.createCapture(
                    VideoCaptureFactory.CaptureType.CAP_ORDINARY, captureId, native_capturer,
                    camera, deviceToUse);
        } else if (camera_type == 102) {
            cameraCapture = VideoCaptureFactory
                    .createCapture(VideoCaptureFactory.CaptureType.CAP_DUMMY_TEXTURE,
                            captureId, native_capturer, camera, deviceToUse);
        } else if (camera_type == 103) {
            cameraCapture = VideoCaptureFactory
                    .createCapture(VideoCaptureFactory.CaptureType.CAP_SURFACETEXTURE,
                            captureId, native_capturer, camera, deviceToUse);
        } else {
            cameraCapture = VideoCaptureFactory.createCapture(
                    VideoCaptureFactory.CaptureType.CAP_ORDINARY, captureId, native_capturer,
                    camera, deviceToUse);
        }
        return cameraCapture;
    }

    /**
     * Adjusts the capabilities just read, keyed on Build.DEVICE and Build.MANUFACTURER; all other
     * devices keep them unchanged.
     */
    private void verifyCapabilities(AndroidVideoCaptureDevice device) {
        if (Build.DEVICE.equals("GT-I9000")) {
            int version = android.os.Build.VERSION.SDK_INT;
        }

        // add fixed capabilities for this device
        if (Build.DEVICE.equals("crespo")) {
            CaptureCapabilityAndroid capability = new CaptureCapabilityAndroid();
            capability.width = 352;
            capability.height = 288;
            capability.maxFPS = 15;
            addDeviceSpecificCapability(device, capability);
            capability = new CaptureCapabilityAndroid();
            capability.width = 176;
            capability.height = 144;
            capability.maxFPS = 15;
            addDeviceSpecificCapability(device, capability);
            capability = new CaptureCapabilityAndroid();
            capability.width = 320;
            capability.height = 240;
            capability.maxFPS = 15;
            addDeviceSpecificCapability(device, capability);
        }
        // limit every capability of this device to 15 fps
        if (android.os.Build.MANUFACTURER.equals("motorola")
                && android.os.Build.DEVICE.equals("umts_sholes")) {
            // A null capability array throws here; allocateCamera catches it, releases the camera
            // and returns null.
            for (CaptureCapabilityAndroid cap : device.captureCapabilies) {
                cap.maxFPS = 15;
            }
        }
    }

    /**
     * Duplicates are judged on width and height only, ignoring format and frame rate. A new entry
     * is prepended: old entries shift up by one and the new one takes index 0, so [a, b] becomes
     * [new, a, b].
     */
    private void addDeviceSpecificCapability(AndroidVideoCaptureDevice device,
            CaptureCapabilityAndroid _newCap) {
        // Check that the new cap isn't already added
        boolean addCap = true;
        for (CaptureCapabilityAndroid cap : device.captureCapabilies) {
            if (cap.width == _newCap.width && cap.height == _newCap.height) {
                // We have the same width and height in the list -- don't
                // add
                addCap = false;
                break;
            }
        }
        if (addCap) {
            int oldSize = device.captureCapabilies.length;
            CaptureCapabilityAndroid[] newArray = new CaptureCapabilityAndroid[oldSize + 1];
            for (int i = 0; i < device.captureCapabilies.length; i++) {
                newArray[i + 1] = device.captureCapabilies[i];
            }

            newArray[0] = _newCap;
            device.captureCapabilies = newArray;
        }
    }

    /**
     * Returns the orientation init recorded for the named device, or -1 when no name matches;
     * runtime exceptions propagate to the caller.
     */
    public int getOrientation(String deviceUniqueName) {
        int result = -1;
        try {
            for (AndroidVideoCaptureDevice device : deviceList) {
                if (device.deviceUniqueName.equals(deviceUniqueName)) {
                    String msg = "java_GetOrientation device.orientation: " +
                      device.orientation;
                    LogUtils.logger.d("rotation", msg);
                    result = device.orientation;
                    break;
                }
            }
        } catch (RuntimeException ex) {
            throw ex;
        } catch (Exception ex) {
            LogUtils.logger.d("Logerr", "IOException");
        }

        return result;
    }

    /**
     * Camera thread object, extends Thread
     */
    static class CameraThread extends Thread {
        public int index = 0;
        /**
         * volatile so the polling thread sees the Camera that run assigns without taking the lock.
         */
        public volatile Camera camera = null;
        /**
         * Read and written only under this thread object's monitor, shared with run, so an open
         * that ends after abandon is released instead of published.
         */
        private boolean abandoned = false;

        /**
         * Works with run under the same lock. If the camera is already published it is released
         * and cleared here; otherwise the flag makes run release it when open returns.
         */
        private synchronized void abandon() {
            abandoned = true;
            if (camera != null) {
                camera.release();
                camera = null;
            }
        }

        /** 
         * 带参构造函数
         * @param index 摄像头索引
         */
        public CameraThread(int index) {
            this.index = index;
        }

        /* 
         * 线程的执行函数，用以获取摄像头获取权限
         */
        public void run() {
            setName("HMEV-Capture");
            try {
                // On failure camera stays null, and the caller keeps polling until its timeout.
                Camera opened = Camera.open(index);
                synchronized (this) {
                    if (abandoned) {
                        opened.release();
                    } else {
                        camera = opened;
                    }
                }
            } catch (Exception e) {
                String msg = "Failed to open camera@@@@@@@"
                        + e.getLocalizedMessage();
                LogUtils.logger.d(TAG, msg);
            }
        }
    }

    /** 
     * 未实现
     * @return 总是返回0
     */
    public int addAndroidVideoCaptureDevice(int arg0, int arg1, int arg2,
            int arg3) {
        return 0;
    }

    /**
     * Returns an empty array when no name matches or the open times out. Capabilities are read
     * only while the device's array is null. The camera is opened on CameraThread, polled up to
     * 101 times at 20 ms (about two seconds), queried and released at once. verifyCapabilities is
     * not applied here.
     */
    public CaptureCapabilityAndroid[] getCapabilityArray(String deviceUniqueId) {
        CaptureCapabilityAndroid[] ret = new CaptureCapabilityAndroid[0];
        Camera camera = null;
        try {
            String msg = "GetCapabilityArray " + deviceUniqueId;
            LogUtils.logger.d(TAG, msg);
            // Find the capture device with this unique name
            for (AndroidVideoCaptureDevice device : deviceList) {
                if (device.deviceUniqueName.equals(deviceUniqueId)) {
                    // Found the wanted camera
                    if (device.captureCapabilies == null) {
                        CameraThread cm = new CameraThread(device.index);
                        cm.start();
                        int wait = 0;
                        while (cm.camera == null) {
                            Thread.sleep(20);
                            if (++wait > 100) {
                                // unable to get right to use the camera
                                cm.abandon();
                                cm.stop();
                                LogUtils.logger.d(TAG,
                                        "GetCapabilityArray Failed for open camera overtime!");
                                return ret;
                            }
                        }
                        camera = cm.camera;
                        addDeviceInfo(device, camera.getParameters());
                        camera.release();
                        camera = null;
                    }
                    // Can still be null when addDeviceInfo met null sizes or frame rates, or no
                    // formats.
                    ret = device.captureCapabilies;
                    break;
                }
            }
        }

        catch (Exception ex) {
            String msg = "GetCapabilityArray Failed to open camera- ex "
                    + ex.getLocalizedMessage();
            LogUtils.logger.d(TAG, msg);
            if (camera != null) {
                camera.release();
            }
        }
        return ret;
    }
}
