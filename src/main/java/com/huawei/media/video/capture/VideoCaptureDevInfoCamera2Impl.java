/*
 * Enumerates the Camera2 cameras into a static list and a map keyed by camera id, builds
 * per-camera capability arrays on request, and reports camera insert and unplug events to native
 * code through JNIBridge. The constructor gets the CameraManager, fills both tables through init
 * and updateCameras, then registers an availability callback that runs on its own HandlerThread.
 * The list, map, manager and native context are static, so every instance and the static helpers
 * share them. Query methods lock the instance and re-run init whenever the list is empty.
 * allocateCamera only records the native context that later event notifications carry.
 */
package com.huawei.media.video.capture;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Range;
import android.util.Size;

import com.huawei.media.video.CaptureCapabilityAndroid;
import com.huawei.media.video.JNIBridge;
import com.huawei.media.video.LogUtils;
import com.huawei.media.video.VideoCapture;
import com.huawei.media.video.VideoCaptureDeviceInfo;
import com.huawei.media.video.capture.encoded.HWMCamera2DevInfoImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VideoCaptureDevInfoCamera2Impl implements VideoCaptureDeviceInfo {
    private static final String DEVICE_UNIQUE_NAME_UNKNOWN = "Unknown";

    /**
     * Event code passed to notifyDeviceChanged when a camera appears; the unplug code below is
     * used for removals.
     */
    private static final int HME_V_CAMERA_INSERT = 1;

    private static final int HME_V_CAMERA_UNPULGGED = 2;

    private static final String TAG = "hme_engine_java[camD2]";

    /**
     * Static and reassigned by each constructor; the static helpers read it, so they need an
     * instance to have been built first.
     */
    private static CameraManager cameraManager;

    /**
     * Order matters: getDeviceUniqueName indexes this list by position, so its deviceId is a list
     * position, not a camera id.
     */
    private static List<AndroidVideoCaptureDevice> deviceList;

    /**
     * Keyed by the Camera2 id string; it refers to the same records as deviceList.
     */
    private static Map<String, AndroidVideoCaptureDevice> deviceMap;

    /**
     * Stored by allocateCamera and sent with every hotplug notification.
     */
    private static long videoCaptureAndroidContext;

    private Handler availabilityHandler;

    private HandlerThread availabilityThread;

    private CameraManager.AvailabilityCallback mAvailabilityCallback = null;

    private Context context;

    public VideoCaptureDevInfoCamera2Impl(Context context) {
        this.context = context;
        cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        // On failure the constructor returns before the tables are built and before any callback
        // is registered.
        if (cameraManager == null) {
            LogUtils.e(TAG, "VideoCaptureDevInfoCamera2Impl create failed cameraManager = null!");
            return;
        }

        init();
        registerCameraHotplugListener();
    }

    /**
     * Returns 0 after replacing captureCapabilies with one entry per SurfaceTexture output size,
     * all sharing one maxFPS. Returns -1 when the characteristics, the FPS ranges, the stream map
     * or the size list is missing; in that case the old capabilities are left as they were.
     */
    private int addDeviceInfo(AndroidVideoCaptureDevice androidVideoCapture, int index) {
        CameraCharacteristics cameraCharacteristics = null;

        try {
            // The integer index is turned back into a Camera2 id string, which matches only for
            // cameras with decimal ids.
            cameraCharacteristics = cameraManager.getCameraCharacteristics(String.valueOf(index));
        } catch (Exception e) {
            LogUtils.e(TAG, "get camera characteristics exception!" + e.getMessage());
        }

        if (null == cameraCharacteristics) {
            LogUtils.e(TAG, "not support this resolution");
            return -1;
        }

        int maxFps = 0;
        int fpsIndex = 0;
        Range<Integer>[] fpsList =
                cameraCharacteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES);

        if (null == fpsList) {
            LogUtils.e(TAG, "fpsList is null");
            return -1;
        }

        // Keeps the highest upper bound across all AE target ranges, e.g. [15,15], [7,30] and
        // [30,30] give maxFps 30.
        for (fpsIndex = 0; fpsIndex < fpsList.length; fpsIndex++) {
            if (fpsList[fpsIndex].getUpper() > maxFps) {
                maxFps = fpsList[fpsIndex].getUpper();
            }
        }

        StreamConfigurationMap map =
                cameraCharacteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);

        if (null == map) {
            LogUtils.e(TAG, "map is null");
            return -1;
        }

        Size[] size = map.getOutputSizes(SurfaceTexture.class);
        if (null == size) {
            LogUtils.e(TAG, "size is null");
            return -1;
        }

        // With sizes 1920x1080 and 1280x720 this builds two entries, both with maxFPS 30 and
        // videoRawType -1.
        int i = 0;
        androidVideoCapture.captureCapabilies = new CaptureCapabilityAndroid[size.length];
        for (Size temp : size) {
            androidVideoCapture.captureCapabilies[i] = new CaptureCapabilityAndroid();
            androidVideoCapture.captureCapabilies[i].height = temp.getHeight();
            androidVideoCapture.captureCapabilies[i].width = temp.getWidth();
            androidVideoCapture.captureCapabilies[i].maxFPS = maxFps;
            androidVideoCapture.captureCapabilies[i].videoRawType = -1;
            i++;
        }
        return 0;
    }

    /**
     * Builds a record with name, orientation and numeric index, or returns null on any exception.
     * This covers an unknown id, a missing SENSOR_ORIENTATION value during unboxing, and a
     * non-numeric id in Integer.valueOf.
     */
    private AndroidVideoCaptureDevice getCaptureDevice(String cameraId) {
        try {
            AndroidVideoCaptureDevice device = new AndroidVideoCaptureDevice();
            CameraCharacteristics c = cameraManager.getCameraCharacteristics(cameraId);

            try {
                // If the helper throws, the plain naming helper sets the name instead.
                HWMCamera2DevInfoImpl.setDeviceUniqueName(cameraId, device, c);
            } catch (Exception e) {
                HWMCamera2DevInfoImpl.setNormalDeviceUniqueName(cameraId, device, c);
            }

            device.orientation = c.get(CameraCharacteristics.SENSOR_ORIENTATION);
            device.index = Integer.valueOf(cameraId);

            LogUtils.i(TAG, "camera: " + cameraId + ", name: " + device.deviceUniqueName);

            return device;
        } catch (Exception e) {
            LogUtils.e(TAG, "fail to get camera list: " + e.getMessage());
        }

        return null;
    }

    private void init() {
        // Both tables are replaced with new empty objects under the lock before updateCameras
        // refills them.
        synchronized (this) {
            deviceList = new ArrayList<>();
            deviceMap = new HashMap<>();
        }

        updateCameras();
        if (deviceList.isEmpty()) {
            LogUtils.e(TAG, "no valid Camera!");
        }
    }

    /**
     * True only when LENS_FACING is present and equals LENS_FACING_FRONT; a missing value or any
     * exception gives false.
     */
    public static boolean isFaceFront(CameraManager cameraManager, String deviceUniqueId) {
        boolean isFront = false;

        try {
            CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(deviceUniqueId);
            Integer facing = characteristics.get(CameraCharacteristics.LENS_FACING);
            if (null != facing) {
                if (CameraCharacteristics.LENS_FACING_FRONT == facing) {
                    isFront = true;
                }
            } else {
                LogUtils.i(TAG, "facing is null");
            }
        } catch (Exception e) {
            LogUtils.e(TAG, "get facing exception!" + e);
        }

        return isFront;
    }

    /**
     * Checks for the substring "Virtual", which the names built by addAndroidVideoCaptureDevice
     * contain; an id with no record gives false.
     */
    public static boolean isVirtual(String id) {
        AndroidVideoCaptureDevice device = deviceMap.get(id);

        if (null != device) {
            if (device.deviceUniqueName.contains("Virtual")) {
                return true;
            }
        }

        return false;
    }

    /**
     * If CameraManager still lists the id, a capture failure (code 3) is sent with the caller's
     * context and the tables are left alone. Otherwise an unplug event is sent and the id is
     * removed from both tables.
     */
    public static void notifyCameraUnplugged(String id, long videoCaptureAndroidContext) {
        boolean flag = false;

        try {
            String[] idList = cameraManager.getCameraIdList();

            for (String cameraId : idList) {
                if (id.equals(cameraId)) {
                    flag = true;
                    break;
                }
            }
        } catch (Exception e) {
            LogUtils.e(TAG, "fail to get camera list: " + e.getMessage());
        }

        if (flag) {
            LogUtils.i(TAG, "device still exist, notify device unavailable.");
            JNIBridge.notifyCapFail(3, videoCaptureAndroidContext);
            return;
        }

        LogUtils.i(TAG, "notifyCameraUnplugged device:" + id + " is removed, need notify");
        int cameraId = 0;
        try {
            // A non-numeric id ends the call here, after logging, with no notification.
            cameraId = Integer.parseInt(id);
        } catch (Exception e) {
            LogUtils.i(TAG, "notifyCameraUnplugged error is " + e.getMessage());
            return;
        }
        // The unplug event carries the context stored by allocateCamera, not the parameter used
        // for the failure case above.
        JNIBridge.notifyDeviceChanged(cameraId, "", HME_V_CAMERA_UNPULGGED,
                VideoCaptureDevInfoCamera2Impl.videoCaptureAndroidContext);
        if (null == deviceMap || null == deviceList) {
            return;
        }
        // The list entry is removed through the object stored in the map.
        AndroidVideoCaptureDevice tmpNode = deviceMap.get(id);
        deviceMap.remove(id);
        if (null != tmpNode) {
            deviceList.remove(tmpNode);
        }
    }

    /**
     * Availability events are handled on availabilityThread. An insert is reported only when a
     * freshly built record differs from the mapped one; a removal is reported when the rebuilt
     * tables no longer hold the id.
     */
    private void registerCameraHotplugListener() {
        mAvailabilityCallback = new CameraManager.AvailabilityCallback() {
            @Override
            public void onCameraAvailable(String cameraId) {
                super.onCameraAvailable(cameraId);

                // The callbacks run on availabilityThread. Locking this instance keeps the two
                // callbacks and the instance methods from running at the same time.
                synchronized (VideoCaptureDevInfoCamera2Impl.this) {
                    AndroidVideoCaptureDevice device = deviceMap.get(cameraId);
                    AndroidVideoCaptureDevice tmpDevice = getCaptureDevice(cameraId);
                    if ((null == tmpDevice) || (null == deviceList)) {
                        LogUtils.i(TAG, "device == null or deviceList == null, return.");
                        return;
                    }

                    // When no record was mapped, device is null, so a non-null tmpDevice counts as
                    // new: the tables are rebuilt and an insert event is sent.
                    if (!tmpDevice.equals(device)) {
                        updateCameras();
                        LogUtils.i(TAG, "onCameraAvailable: device " + cameraId + " is not exist,need notify");
                        JNIBridge.notifyDeviceChanged(tmpDevice.index, tmpDevice.deviceUniqueName,
                            HME_V_CAMERA_INSERT, videoCaptureAndroidContext);
                    } else {
                        LogUtils.i(TAG, "onCameraAvailable: device " + cameraId + " is exist,not need notify");
                    }
                }
            }

            @Override
            public void onCameraUnavailable(String cameraId) {
                super.onCameraUnavailable(cameraId);
                LogUtils.i(TAG, "onCameraUnavailable: " + cameraId);
                synchronized (VideoCaptureDevInfoCamera2Impl.this) {
                    // Rebuilding first makes containsKey reflect the ids CameraManager lists at
                    // this moment.
                    updateCameras();

                    if (!deviceMap.containsKey(cameraId)) {
                        LogUtils.i(TAG, "onCameraUnavailable device:" + cameraId + "is removed, need notify");
                        try {
                            // parseInt throws for non-numeric ids; the exception is caught and no
                            // event is sent.
                            JNIBridge.notifyDeviceChanged(Integer.parseInt(cameraId), "",
                                HME_V_CAMERA_UNPULGGED, videoCaptureAndroidContext);
                        } catch (Exception e) {
                            LogUtils.i(TAG, "onCameraUnavailable error is " + e.getMessage());
                        }
                    }
                }
            }
        };

        // If the thread yields no looper, the callback is never registered, but
        // mAvailabilityCallback stays set, so finalize still tries to unregister it.
        if (-1 == startAvailabilityThread()) {
            return;
        }
        cameraManager.registerAvailabilityCallback(mAvailabilityCallback, availabilityHandler);
    }

    /**
     * Rebuilds the record for the device's index and copies only its name, and only when that name
     * is non-null and no longer contains "Unknown".
     */
    private boolean retryCaptureDevice(AndroidVideoCaptureDevice androidVideoCapture) {
        AndroidVideoCaptureDevice tempDevice = getCaptureDevice(String.valueOf(androidVideoCapture.index));
        if ((null != tempDevice) && (null != tempDevice.deviceUniqueName)
                && (!tempDevice.deviceUniqueName.contains(DEVICE_UNIQUE_NAME_UNKNOWN))) {
            androidVideoCapture.deviceUniqueName = tempDevice.deviceUniqueName;
            return true;
        }

        return false;
    }

    private int startAvailabilityThread() {
        LogUtils.i(TAG, "start AvailabilityCallbackProcThread");
        availabilityThread = new HandlerThread("AvailabilityCallbackProcThread");
        availabilityThread.start();

        // getLooper waits until the thread has started and gives null only if the thread is no
        // longer alive.
        Looper extLooper = availabilityThread.getLooper();
        if (extLooper == null) {
            stopAvailabilityThread();
            LogUtils.e(TAG, "AvailabilityCallbackProcThread getLooper err!");
            return -1;
        }

        availabilityHandler = new Handler(extLooper);
        return 0;
    }

    private void stopAvailabilityThread() {
        LogUtils.i(TAG, "stop AvailabilityCallbackProcThread");
        if (null == availabilityThread) {
            return;
        }

        // quitSafely lets the messages already queued finish before the looper stops, and join
        // waits for the thread to end.
        availabilityThread.quitSafely();
        try {
            availabilityThread.join();
            availabilityThread = null;
            availabilityHandler = null;
        } catch (InterruptedException e) {
            // When interrupted, the thread and handler fields keep their old values.
            LogUtils.i(TAG, "InterruptedException e:" + e.getClass());
        }
    }

    /**
     * Clears the existing collections in place, so the objects stay the same. Ids whose record
     * cannot be built are skipped. If getCameraIdList throws, the tables stay empty or partly
     * filled.
     */
    private void updateCameras() {
        synchronized (this) {
            if (deviceList == null) {
                deviceList = new ArrayList<>();
            } else {
                deviceList.clear();
            }

            if (deviceMap == null) {
                deviceMap = new HashMap<>();
            } else {
                deviceMap.clear();
            }

            try {
                String[] idList = cameraManager.getCameraIdList();
                for (String cameraId : idList) {
                    AndroidVideoCaptureDevice device = getCaptureDevice(cameraId);
                    if (null != device) {
                        deviceList.add(device);
                        deviceMap.put(cameraId, device);
                    }
                }
            } catch (Exception e) {
                LogUtils.e(TAG, "fail to get camera list: " + e);
            }
        }
    }

    @Override
    public int addAndroidVideoCaptureDevice(int deviceId, int width, int height, int framerate) {
        LogUtils.e(TAG, "@@@ addAndroidVideoCapture:" + deviceId);
        if ((deviceList == null) || (deviceList.isEmpty())) {
            LogUtils.i(TAG, "GetDeviceUniqueName  is not initinitDeviceList");
            init();

            if ((deviceList == null) || (deviceList.isEmpty())) {
                return -1;
            }
        }

        AndroidVideoCaptureDevice device = getCaptureDevice(deviceId + "");
        if (null == device) {
            device = new AndroidVideoCaptureDevice();
            device.deviceUniqueName = "Camera " + deviceId + ", Virtual Camera" + ", Orientation" + " " + 0;
            device.orientation = 0;
            device.index = deviceId;
        }

        device.captureCapabilies = new CaptureCapabilityAndroid[1];
        device.captureCapabilies[0] = new CaptureCapabilityAndroid();
        device.captureCapabilies[0].width = width;
        device.captureCapabilies[0].height = height;
        device.captureCapabilies[0].maxFPS = framerate;
        device.captureCapabilies[0].videoRawType = -1;
        synchronized (this) {
            // An existing record for the same index is replaced at its list position, so
            // positional ids stay stable; a new index is appended instead.
            AndroidVideoCaptureDevice old = deviceMap.put(String.valueOf(device.index), device);
            int pos = (null == old) ? -1 : deviceList.indexOf(old);
            if (pos >= 0) {
                deviceList.set(pos, device);
            } else {
                deviceList.add(device);
            }
        }

        return 0;
    }

    @Override
    public VideoCapture allocateCamera(int id, long context, int sensorManager, String deviceUniqueId) {
        videoCaptureAndroidContext = context;
        LogUtils.e(TAG, "allocateCamera videoCaptureAndroidContext:" + videoCaptureAndroidContext);

        return null;
    }

    @Override
    public void finalize() {
        if (null != mAvailabilityCallback) {
            cameraManager.unregisterAvailabilityCallback(mAvailabilityCallback);
            stopAvailabilityThread();
        }
        LogUtils.i(TAG, "VideoCaptureDevInfoCamera2Impl finalize done!");
    }

    @Override
    public CaptureCapabilityAndroid[] getCapabilityArray(String deviceUniqueId) {
        LogUtils.i(TAG, "camera2 getCapabilityArray deviceUniqueId: " + deviceUniqueId);
        synchronized (this) {
            CaptureCapabilityAndroid[] array = new CaptureCapabilityAndroid[0];
            if ((deviceList == null) || (deviceList.isEmpty())) {
                init();

                if ((deviceList == null) || (deviceList.isEmpty())) {
                    return array;
                }
            }

            for (AndroidVideoCaptureDevice device : deviceList) {
                if (device.deviceUniqueName.equals(deviceUniqueId)) {
                    addDeviceInfo(device, device.index);
                    array = device.captureCapabilies;
                    return array;
                }
            }

            return array;
        }
    }

    @Override
    public String getDeviceUniqueName(int deviceId) {
        LogUtils.i(TAG, "getDeviceUniqueName cameraId: " + deviceId);
        synchronized (this) {
            if ((deviceList == null) || (deviceList.isEmpty()) || (null == deviceMap)) {
                LogUtils.i(TAG, "getDeviceUniqueName deviceList or deviceMap is not init.");
                init();

                if ((deviceList == null) || (deviceList.isEmpty()) || (null == deviceMap)) {
                    return null;
                }
            }

            if ((deviceId < 0) || (deviceId >= deviceList.size())) {
                return null;
            }

            AndroidVideoCaptureDevice device = deviceList.get(deviceId);
            if ((null == device) || (null == device.deviceUniqueName)) {
                return null;
            }

            // A name still containing "Unknown" is queried once more, and null is returned if it
            // is still unknown.
            if (device.deviceUniqueName.contains(DEVICE_UNIQUE_NAME_UNKNOWN)) {
                LogUtils.e(TAG, "getDeviceUniqueName cameraId: " + deviceId + " is unknow, need retry.");
                if (!retryCaptureDevice(device)) {
                    return null;
                }
            }

            return device.deviceUniqueName;
        }
    }

    @Override
    public int getOrientation(String deviceUniqueId) {
        synchronized (this) {
            if ((deviceList == null) || (deviceList.isEmpty())) {
                LogUtils.e(TAG, "getOrientation  is not init DeviceList");
                init();
            }

            for (AndroidVideoCaptureDevice device : deviceList) {
                if (device.deviceUniqueName.equals(deviceUniqueId)) {
                    LogUtils.d(TAG, "java_GetOrientation device.orientation: " + device.orientation);
                    return device.orientation;
                }
            }

            return -1;
        }
    }

    @Override
    public int numberOfDevices() {
        synchronized (this) {
            if ((deviceList == null) || (deviceList.isEmpty())) {
                LogUtils.i(TAG, "NumberOfDevices  is not initDeviceList");
                init();

                if ((deviceList == null) || (deviceList.isEmpty())) {
                    return 0;
                }
            }

            LogUtils.i(TAG, "@@@ camera2 numberOfDevices " + deviceList.size());
            return deviceList.size();
        }
    }
}
