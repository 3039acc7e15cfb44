/*
 * Tracks how the device and its screen are turned and turns this into capture and display rotation
 * codes, which it passes to native code through jniSwitchCamera. A single shared instance, created
 * lazily, lists the cameras through Camera2 when it is built, sorts them into front, back and
 * extern lists, and picks a default camera. Sensor callbacks, window rotation, the layout mode and
 * camera switches all lead into orientationChanged. In adaptive and extern modes it goes through
 * rotationChanged; in the other modes it looks up the local display rotation in a static table.
 * lastDirection, mRotation and deviceOrientation are shared across these calls, and
 * setLayoutDirect resets one of them so the next update in the new mode is not skipped.
 */
package com.huawei.allplatform;

import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.util.Log;
import android.view.Display;
import android.view.OrientationEventListener;
import android.view.WindowManager;

import com.huawei.allplatform.utils.logger.Logger;
import com.huawei.rtc.models.HRTCCameraSwitchInfo;
import com.huawei.rtc.utils.HRTCEnums;

import java.util.ArrayList;
import java.util.List;

public final class HRTCVideoOrientation {
    /**
     * Camera position codes stored in curCameraDirect and sent as the switch position; -1
     * (INVALID_VALUE) means no camera has been chosen.
     */
    public static final int BACK_CAMERA = 0;
    public static final int EXTERN_CAMERA = 2;
    public static final int FRONT_CAMERA = 1;
    public static final int INVALID_VALUE = -1;
    public static final int WND_TYPE_LOCAL = 1;

    /**
     * Names for the direction codes 0 to 3 that getOrientation returns, lastDirection holds and
     * the rotation tables use in their first column.
     */
    private static final int ORIENTATION_LANDSCAPE_LEFT = 3;
    private static final int ORIENTATION_LANDSCAPE_RIGHT = 1;
    private static final int ORIENTATION_PORTRAIT_DOWN = 2;
    private static final int ORIENTATION_PORTRAIT_UP = 0;
    private static final int ORIENTATION_UNKNOWN = -1;
    private static HRTCVideoOrientation instance;

    /**
     * Position of the current camera (0 back, 1 front, 2 extern, -1 none). Both it and
     * curCameraIndex must be set before any native switch is sent.
     */
    private volatile int curCameraDirect;
    private volatile int curCameraIndex;
    /**
     * Last valid sensor angle in degrees from the orientation listener, read by getOrientation in
     * the table-based layout modes.
     */
    private int curOrientation;
    /**
     * Angle that castDeviceRotation derives from mRotation: codes 0, 1, 2, 3 become 0, 270, 180,
     * 90 degrees. It is combined with the sensor mounting angle to get the capture rotation.
     */
    private volatile int deviceOrientation;
    private volatile HRTCEnums.HRTCOrientationMode layoutDirect;
    private int layoutRotation;
    private List<CameraInfo> backCameras;
    private List<CameraInfo> externCameras;
    private List<CameraInfo> frontCameras;
    /**
     * Keys registered through addOrientationEvent; sensor callbacks only trigger a recalculation
     * while this list is not empty.
     */
    private final List<Object> orientationEventList;
    private OrientationEventListener orientationEventListener;
    /**
     * Direction code 0-3 last applied in the table-based modes, or -1 so that the next reading
     * always counts as a change.
     */
    private int lastDirection;
    private boolean isIdeaHub2;
    /**
     * Last rotation code 0-3 handled by rotationChanged, or -1 after entering a table-based mode
     * so that the next rotationChanged call is not skipped as unchanged.
     */
    private volatile int mRotation;
    private WindowManager windowManager;

    /**
     * Sets the defaults first, then calls initVideoRotation, which needs the platform context and
     * fills the camera lists. isIdeaHub2 becomes true for any device type other than 0.
     */
    private HRTCVideoOrientation() {
        orientationEventList = new ArrayList();
        boolean isHub = true;
        lastDirection = -1;
        layoutDirect = HRTCEnums.HRTCOrientationMode.HRTC_ORIENTATION_MODE_ADAPTIVE;
        mRotation = -1;
        deviceOrientation = 0;
        frontCameras = new ArrayList();
        backCameras = new ArrayList();
        externCameras = new ArrayList();
        layoutRotation = -1;
        if (HRTCPlatFormAndroid.getDeviceType() == 0) {
            isHub = false;
        }
        isIdeaHub2 = isHub;
        curCameraDirect = -1;
        curCameraIndex = -1;
        initVideoRotation();
    }

    /**
     * Searches the rows in order for one whose first two entries equal deviceDirection and
     * viewRotation, and returns its third entry. Example: PORTRAITTABLE with direction 1 and view
     * rotation 0 matches {1, 0, 3} and gives 3. If no row matches, or a row without exactly three
     * entries is reached, it logs and returns 0.
     */
    private int calLocalDisplayRotation(int[][] rotationTable, int deviceDirection, int viewRotation) {
        int row = 0;
        while (true) {
            if (row >= rotationTable.length) {
                Logger.e("HRTCEngine", "no suitable display rotation found! deviceDirection:" + deviceDirection + ", viewRotation:" + viewRotation);
                break;
            } else if (rotationTable[row].length != 3) {
                Logger.e("HRTCEngine", "internal error, local display rotation table is not correctly set!");
                break;
            } else if (deviceDirection == rotationTable[row][0] && viewRotation == rotationTable[row][1]) {
                return rotationTable[row][2];
            } else {
                row++;
            }
        }
        return 0;
    }

    /**
     * Stores a display rotation code in mRotation and its angle in deviceOrientation; codes 1 and
     * 3 map to 270 and 90 degrees. Any code outside 0-3, such as -1 from getWindowRotation,
     * returns early and leaves both fields as they were.
     */
    private void castDeviceRotation(int orientation) {
        int deviceOrientation;

        switch(orientation){
            case 0:
                deviceOrientation = 0;
                mRotation = 0;
                break;
            case 1:
                mRotation = 1;
                deviceOrientation = 270;
                break;
            case 2:
                mRotation = 2;
                deviceOrientation = 180;
                break;
            case 3:
                mRotation = 3;
                deviceOrientation = 90;
                break;
            default:
                return;
        }
        this.deviceOrientation = deviceOrientation;
    }

    /**
     * True when degree lies strictly within 20 degrees of 0, 90, 180 or 270; -1 is rejected.
     * Example: 85 passes, while 45 and exactly 20 fail.
     */
    private boolean checkOrientation(int degree) {
        return degree != -1 && (degree < 20 || degree > 340 || (degree > 70 && degree < 110) || ((degree > 160 && degree < 200) || (degree > 250 && degree < 290)));
    }

    /**
     * Maps a device direction to a capture rotation code for the table-based modes. Portrait fixed
     * mode ignores the direction and gives 3 for a front camera and 1 otherwise. Outside that mode
     * an extern camera gets 0. Direction 2 swaps the front and back results of direction 0,
     * direction 1 gives 2 and direction 3 gives 0. Any other direction logs and gives 0.
     */
    private int getCameraRotation(int deviceDirection) {
        if (layoutDirect == HRTCEnums.HRTCOrientationMode.HRTC_ORIENTATION_MODE_PORTRAIT_FIXED) {
            return !isFrontCamera() ? 1 : 3;
        }
        else if (curCameraDirect == 2) {
            return 0;
        }
        else {
            if (deviceDirection == 0) {
                return !isFrontCamera() ? 1 : 3;
            }
            else if (deviceDirection == 1) {
                return 2;
            }
            else if (deviceDirection == 2) {
                return !isFrontCamera() ? 3 : 1;
            }
            else if (deviceDirection != 3) {
                Logger.e("HRTCEngine", "layout direct not supported:" + deviceDirection);
                return 0;
            }
            else {
                return 0;
            }
        }
    }

    /**
     * Turns the difference between the sensor mounting angle and deviceOrientation into a rotation
     * code 0-3. Example: sensor 90 and deviceOrientation 270 give (90 - 270 + 360) % 360 = 180, so
     * code 2. The index is used directly as the camera id string. An index outside the id list
     * gives -1; a missing manager or an access error gives 0.
     */
    private int getIdeaHub2CaptureRotation(int cameraIndex) {
        CameraManager cameraManager = (CameraManager) (HRTCPlatFormAndroid.getContext().getSystemService(Context.CAMERA_SERVICE));
        int captureRotation = 0;
        if (cameraManager == null) {
            Logger.i("HRTCEngine", "can not get cameraManager");
            return captureRotation;
        }
        try {
            if (cameraIndex >= cameraManager.getCameraIdList().length || cameraIndex < 0) {
                Logger.e("HRTCEngine", "invalid cameraIndex : " + cameraIndex);
                return -1;
            }
            String cameraId = String.valueOf(cameraIndex);

            // Both angles are below 360, so adding 360 keeps the difference non-negative before
            // the modulo. A result that is not a multiple of 90 falls to the default case and
            // gives 0.
            int otherRotation = (cameraManager.getCameraCharacteristics(cameraId)
                .get(CameraCharacteristics.SENSOR_ORIENTATION) - deviceOrientation + 360) % 360;

            switch(otherRotation){
                case 90:
                    return 1;
                case 180:
                    return 2;
                case 270:
                    return 3;
                default:
                    return captureRotation;
            }

        }
        catch (CameraAccessException e) {
            Logger.e("HRTCEngine", "getIdeaHub2CaptureRotation error:" + e.toString());
            return captureRotation;
        }
    }

    /**
     * Creates the shared instance on the first call; this enumerates the cameras, so the platform
     * context must already be available.
     */
    public static HRTCVideoOrientation getInstance() {
        if (instance == null) {
            instance = new HRTCVideoOrientation();
        }
        return instance;
    }

    /**
     * Picks the rotation table for the current layout mode and looks up the display rotation. An
     * extern camera always gets 0. Adaptive and extern modes have no table here, so they log and
     * give 0.
     */
    private int getLocalDisplayRotation(int deviceDirection, int viewRotation) {
        if (curCameraDirect == 2) {
            return 0;
        }
        int displayRotation;
        switch (layoutDirect) {
            case HRTC_ORIENTATION_MODE_PORTRAIT:
                displayRotation = calLocalDisplayRotation(PORTRAITTABLE, deviceDirection, viewRotation);
                break;
            case HRTC_ORIENTATION_MODE_LANDSCAPE:
                displayRotation = calLocalDisplayRotation(LANDSCAPETABLE, deviceDirection, viewRotation);
                break;
            case HRTC_ORIENTATION_MODE_SENSOR_LANDSCAPE:
                displayRotation = calLocalDisplayRotation(SENSORLANDSCAPETABLE, deviceDirection, viewRotation);
                break;
            case HRTC_ORIENTATION_MODE_SENSOR:
                displayRotation = calLocalDisplayRotation(SENSORTABLE, deviceDirection, viewRotation);
                break;
            case HRTC_ORIENTATION_MODE_PORTRAIT_FIXED:
                displayRotation = calLocalDisplayRotation(PORTRAIT_UNCHANGE_TABLE, deviceDirection, viewRotation);
                break;
            default:
                Logger.e("HRTCEngine", "layout direct not supported:" + layoutDirect);
                displayRotation = 0;
                break;
        }
        return displayRotation;
    }

    /**
     * Turns a sensor angle into a direction code with hysteresis. While the angle stays within 70
     * degrees of the previous direction's centre, that direction is kept; otherwise the angle is
     * rounded to the nearest quarter turn. Example: with lastDirection 0, an angle of 60 stays 0.
     * With lastDirection -1 it becomes 1, because 60 is at least 45 and below 135.
     */
    private int getOrientation(int degree) {
        int lastDirection = this.lastDirection;
        // Keep the previous direction while the angle stays within its tolerance range
        boolean keepLast = ((lastDirection == 0 && (degree < 70 || degree > 290)) || ((lastDirection == 1 && (degree > 20 && degree < 160)) || ((lastDirection == 2 && (degree > 110 && degree < 250)) || (lastDirection == 3 && (degree < 340 && degree > 200)))));
        if (keepLast) {
            return lastDirection;
        }
        if (degree < 45 || (degree >= 315 && degree <= 360)) {
            return 0;
        }
        if (degree < 135) {
            return 1;
        }
        if (degree < 225) {
            return 2;
        }
        return degree < 315 ? 3 : -1;
    }

    /**
     * Returns the default display's rotation code (0-3), or -1 when the window manager or display
     * is missing; castDeviceRotation ignores that -1.
     */
    private int getWindowRotation() {
        if (windowManager == null) {
            Logger.e("HRTCEngine", "updateOrientation windowManager is null!");
            return -1;
        }
        Display display = windowManager.getDefaultDisplay();
        if (display == null) {
            Logger.e("HRTCEngine", "updateOrientation display is null!");
            return -1;
        }
        return display.getRotation();
    }

    /**
     * Creates the orientation listener without enabling it, sorts each readable camera into a list
     * by LENS_FACING, and then picks the first camera. On a hub device the first enumerated camera
     * wins, with position 2. Otherwise front is preferred over back, and back over extern. If no
     * camera is found, curCameraDirect and curCameraIndex stay -1 and later switch requests are
     * refused.
     */
    private void initVideoRotation() {
        Logger.i("HRTCEngine", "enter initVideoRotation, isIdeaHub2:" + isIdeaHub2);
        windowManager = (WindowManager) HRTCPlatFormAndroid.getContext().getSystemService("window");
        // The rate argument 3 is SensorManager.SENSOR_DELAY_NORMAL.
        this.orientationEventListener = new OrientationEventListener(HRTCPlatFormAndroid.getContext(), 3) {
            @Override
            public void onOrientationChanged(int orientation) {
                // -1 is OrientationEventListener.ORIENTATION_UNKNOWN, reported when the device
                // lies flat. It is dropped so that curOrientation keeps the last real angle.
                if (orientation != -1) {
                    curOrientation = orientation;
                    if (!orientationEventList.isEmpty()) {
                        orientationChanged(false, false);
                    }
                }
            }
        };
        CameraManager cameraManager = (CameraManager) HRTCPlatFormAndroid.getContext().
            getSystemService(Context.CAMERA_SERVICE);
        if (cameraManager == null) {
            Logger.i("HRTCEngine", "can not get cameraManager");
            return;
        }
        List<CameraInfo> cameraList = new ArrayList();
        try {
            String[] supportedCameras = cameraManager.getCameraIdList();
            if (supportedCameras == null) {
                Logger.e("HRTCEngine", "cameraIdList is null!");
                return;
            }
            for (int i = 0; i < supportedCameras.length; i++) {
                String cameraId = supportedCameras[i];
                CameraCharacteristics cameraCharacteristics;
                try {
                    cameraCharacteristics = cameraManager.getCameraCharacteristics(cameraId);
                }
                catch (CameraAccessException e) {
                    Logger.e("HRTCEngine", "i: " + i + ", cameraId: " + cameraId + ", CameraAccessException: " + e.getMessage());
                    continue;
                }
                catch (IllegalArgumentException e2) {
                    Logger.e("HRTCEngine", "i: " + i + ", cameraId: " + cameraId + ", IllegalArgumentException: " + e2.getMessage());
                    continue;
                }
                if (cameraCharacteristics == null) {
                    Logger.e("HRTCEngine", "param is null! i: " + i + ", cameraId: " + cameraId);
                    continue;
                }
                // LENS_FACING 0 goes to frontCameras and 1 to backCameras. Any other value goes to
                // externCameras and is flagged as front.
                int lensFacing = cameraCharacteristics.get(CameraCharacteristics.LENS_FACING);
                Integer orientation = cameraCharacteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
                CameraInfo nowCamera = new CameraInfo();
                // index is the position in the enumerated id list; this is the value that
                // curCameraIndex holds and the native switch receives.
                nowCamera.setIndex(i);
                nowCamera.setCameraId(cameraId);
                nowCamera.setOrientation(orientation);
                if (lensFacing == 0) {
                    nowCamera.setFront(true);
                    this.frontCameras.add(nowCamera);
                }
                else if (lensFacing == 1) {
                    nowCamera.setFront(false);
                    this.backCameras.add(nowCamera);
                }
                else {
                    nowCamera.setFront(true);
                    this.externCameras.add(nowCamera);
                }
                cameraList.add(nowCamera);
                Logger.i("HRTCEngine", "list : index " + i + ", camera : " + cameraId + ", front : " + nowCamera.isFront + ", ori : " + orientation);
            }
            if (isIdeaHub2 && cameraList.size() > 0) {
                this.curCameraDirect = 2;
                this.curCameraIndex = cameraList.get(0).getIndex();
                Logger.i("HRTCEngine", "leave initVideoRotation");
            }
            else if (this.frontCameras.size() > 0) {
                this.curCameraDirect = 1;
                this.curCameraIndex = this.frontCameras.get(0).getIndex();
                Logger.i("HRTCEngine", "leave initVideoRotation");
            }
            else if (this.backCameras.size() > 0) {
                this.curCameraDirect = 0;
                this.curCameraIndex = this.backCameras.get(0).getIndex();
                Logger.i("HRTCEngine", "leave initVideoRotation");
            }
            else if (this.externCameras.size() > 0) {
                this.curCameraDirect = 2;
                this.curCameraIndex = this.externCameras.get(0).getIndex();
                Logger.i("HRTCEngine", "leave initVideoRotation");
            }
        }
        catch (CameraAccessException e3) {
            Logger.e("HRTCEngine", "CameraAccessException: " + e3.getMessage());
        }
    }

    /**
     * Returns the isFront flag of the first camera in the list for the current position, which is
     * false for back cameras. In every other case, including extern, no camera or an empty list,
     * it returns true.
     */
    private boolean isFrontCamera() {
        boolean result = true;

        if (this.curCameraDirect == 1 && this.frontCameras.size() > 0) {
            return this.frontCameras.get(0).isFront();
        }
        if (this.curCameraDirect == 0 && this.backCameras.size() > 0) {
            return this.backCameras.get(0).isFront();
        }
        return result;
    }

    private boolean isLayoutPortrait() {
        return layoutDirect == HRTCEnums.HRTCOrientationMode.HRTC_ORIENTATION_MODE_PORTRAIT;
    }

    /**
     * Native call that applies the camera index, capture rotation, window type, display rotation
     * and position. Its int result is passed back to callers of the switching methods.
     */
    private native int jniSwitchCamera(HRTCCameraSwitchInfo switchInfo);

    /**
     * Enables the sensor listener when the first key arrives, unless the layout is in extern mode.
     * A key that is already registered is not added a second time.
     */
    public void addOrientationEvent(String str) {
        if (this.orientationEventList.isEmpty() && this.layoutDirect != HRTCEnums.HRTCOrientationMode.HRTC_ORIENTATION_MODE_EXTERN) {
            this.orientationEventListener.enable();
        }
        if (!this.orientationEventList.contains(str)) {
            this.orientationEventList.add(str);
        }
    }

    public int getCurCameraIndex() {
        return curCameraIndex;
    }

    /**
     * Recomputes first so mRotation reflects the present state. In table-based modes that call
     * does not update mRotation, so it may still be -1.
     */
    public int getCurrentRotation() {
        orientationChanged(false, false);
        return mRotation;
    }

    public HRTCEnums.HRTCOrientationMode getlayoutDirect() {
        return this.layoutDirect;
    }

    /**
     * Extern mode replays the last rotation code and adaptive mode reads the window rotation; both
     * go through rotationChanged. Other modes map the sensor angle to a direction. Only when the
     * direction, layout or camera changed do they look up display and capture rotation and call
     * the native switch. Returns the native result, -1 when no camera is chosen or rotationChanged
     * skips, or 90000005 when nothing changed.
     */
    public int orientationChanged(boolean isLayoutChanged, boolean isCameraSwitched) {
        int value;
        if (layoutDirect == HRTCEnums.HRTCOrientationMode.HRTC_ORIENTATION_MODE_EXTERN) {
            // Passing mRotation itself means rotationChanged returns early unless the layout or
            // camera changed.
            value = rotationChanged(mRotation, isLayoutChanged, isCameraSwitched);
        }
        else {
            if (layoutDirect == HRTCEnums.HRTCOrientationMode.HRTC_ORIENTATION_MODE_ADAPTIVE) {
                value = rotationChanged(getWindowRotation(), isLayoutChanged, isCameraSwitched);
            }
            else {
                value = getOrientation(curOrientation);
                if (isLayoutChanged || value != lastDirection || isCameraSwitched) {
                    // A layout change into landscape or sensor landscape forces direction 3
                    // whatever the sensor reads.
                    if (isLayoutChanged && (layoutDirect == HRTCEnums.HRTCOrientationMode.HRTC_ORIENTATION_MODE_LANDSCAPE
                        || layoutDirect == HRTCEnums.HRTCOrientationMode.HRTC_ORIENTATION_MODE_SENSOR_LANDSCAPE)) {
                        lastDirection = 3;
                    }
                    else {
                        lastDirection = value;
                    }
                    // value is reused here to hold the window rotation code 0-3, which is the
                    // second column of the table lookup.
                    value = ((WindowManager) HRTCPlatFormAndroid.getContext().getSystemService("window"))
                        .getDefaultDisplay().getRotation();
                    int localDisplayRotation = getLocalDisplayRotation(lastDirection, value);
                    int cameraRotation = getCameraRotation(lastDirection);
                    Logger.d("HRTCEngine", "orientationChanged, deviceDir:" + lastDirection + ", viewRot:" + value + ", layoutDir:"
                        + layoutDirect + ", localDispRot:" + localDisplayRotation);
                    if (curCameraDirect == -1 || curCameraIndex == -1) {
                        Logger.e("HRTCEngine", "no camera can be to use");
                        value = -1;
                    }
                    else {
                        HRTCCameraSwitchInfo cameraSwitchInfo = new HRTCCameraSwitchInfo();
                        cameraSwitchInfo.setCameraIndex(curCameraIndex);
                        cameraSwitchInfo.setCaptureRotation(cameraRotation);
                        cameraSwitchInfo.setWndType(1);
                        cameraSwitchInfo.setDisplayRotation(localDisplayRotation);
                        cameraSwitchInfo.setPosition(curCameraDirect);
                        value = jniSwitchCamera(cameraSwitchInfo);
                    }
                }
                else {
                    // device direction unchanged, nothing to update
                    value = 90000005;
                }
            }
        }
        return value;
    }

    /**
     * Resetting lastDirection makes the next table-mode update apply even if the direction is
     * unchanged; this happens even when the key was not registered. The listener is disabled once
     * the last key is removed.
     */
    public void removeOrientationEvent(String str) {
        this.lastDirection = -1;
        this.orientationEventList.remove(str);
        if (this.orientationEventList.isEmpty()) {
            this.orientationEventListener.disable();
        }
    }

    /**
     * Applies a display rotation code 0-3 to the capture rotation in adaptive and extern modes,
     * and returns -1 without work if nothing changed. For a front camera the device angle is
     * subtracted from the sensor angle; for a back camera it is added; an extern camera uses 0.
     * Example: back sensor 90 with code 1 (270 degrees) gives (90 + 270) % 360 = 0, so capture
     * rotation 0. The display rotation is always sent as 0.
     */
    public int rotationChanged(int orientation, boolean isLayoutChanged, boolean isCameraSwitched) {
        boolean isFront;
        int cameraRotation = -1;
        if (orientation == mRotation && !isCameraSwitched && !isLayoutChanged) {
            return cameraRotation;
        }
        // An invalid code such as -1 leaves mRotation and deviceOrientation untouched, so the
        // previous angle is reused.
        castDeviceRotation(orientation);
        Logger.d("HRTCEngine", "rotationChanged, mRotation:" + mRotation + ", deviceOrientation:" + deviceOrientation);
        if (curCameraDirect != -1 && curCameraIndex != -1) {
            isFront = isFrontCamera();
            int correctionAngle = 0;
            if (curCameraDirect == 2) {
                correctionAngle = 0;
            }
            else {
                if (isFront) {
                    // Uses the first front camera's sensor angle whatever curCameraIndex holds;
                    // the back branch likewise uses the first back camera.
                    correctionAngle = frontCameras.get(0).getOrientation() - deviceOrientation + 360;
                }
                else {
                    correctionAngle = backCameras.get(0).getOrientation() + deviceOrientation;
                }
                correctionAngle %= 360;
            }
            switch(correctionAngle) {
                case 90:
                    cameraRotation = 1;
                    break;
                case 180:
                    cameraRotation = 2;
                    break;
                case 270:
                    cameraRotation = 3;
                    break;
                default:
                    cameraRotation = 0;
            }
            Logger.d("HRTCEngine", "rotationChanged, localCaptureRotation:" + cameraRotation);
            HRTCCameraSwitchInfo switchInfo = new HRTCCameraSwitchInfo();
            switchInfo.setCameraIndex(curCameraIndex);
            switchInfo.setCaptureRotation(cameraRotation);
            switchInfo.setWndType(1);
            switchInfo.setDisplayRotation(0);
            switchInfo.setPosition(curCameraDirect);
            return jniSwitchCamera(switchInfo);
        }
        Log.e("HRTCEngine", "no camera can be to use");
        return cameraRotation;
    }

    /**
     * Hub-only path that selects a camera by its enumeration index, while the position stays
     * whatever curCameraDirect holds. The index is stored and forwarded as given;
     * getIdeaHub2CaptureRotation gives -1 for an index outside the id list.
     */
    public int setCameraDevice(int index) {
        if (!isIdeaHub2) {
            Logger.e("HRTCEngine", "android phone can not use this interface, please use switchCamera.");
            return -1;
        }
        curCameraIndex = index;
        int captureRoatate = getIdeaHub2CaptureRotation(index);
        HRTCCameraSwitchInfo switchInfo = new HRTCCameraSwitchInfo();
        switchInfo.setCameraIndex(index);
        switchInfo.setCaptureRotation(captureRoatate);
        switchInfo.setWndType(1);
        switchInfo.setDisplayRotation(0);
        switchInfo.setPosition(curCameraDirect);
        return jniSwitchCamera(switchInfo);
    }

    /**
     * Phone-only. Moves to the requested position only if that list has a camera, taking its first
     * entry. Unknown codes and empty lists leave the state unchanged and report nothing.
     */
    public void setCurCameraDirect(int cameraDirect) {
        if (isIdeaHub2) {
            Logger.e("HRTCEngine", "isIdeaHub2 can not use this interface.");
        }
        else if (cameraDirect == 1) {
            if (this.frontCameras.size() > 0) {
                this.curCameraDirect = cameraDirect;
                this.curCameraIndex = this.frontCameras.get(0).getIndex();
            }
        }
        else if (cameraDirect == 0) {
            if (this.backCameras.size() > 0) {
                this.curCameraDirect = cameraDirect;
                this.curCameraIndex = this.backCameras.get(0).getIndex();
            }
        }
        else if (cameraDirect == 2 && this.externCameras.size() > 0) {
            this.curCameraDirect = cameraDirect;
            this.curCameraIndex = this.externCameras.get(0).getIndex();
        }
    }

    /**
     * Does nothing for the same mode. Entering adaptive or extern clears lastDirection, and
     * entering a table mode clears mRotation, so the first update in the new family is not skipped
     * as unchanged. An immediate recalculation happens only when the new mode is adaptive.
     */
    public void setLayoutDirect(HRTCEnums.HRTCOrientationMode orientationMode) {
        if (orientationMode == this.layoutDirect) {
            return;
        }
        this.layoutDirect = orientationMode;
        if (this.layoutDirect == HRTCEnums.HRTCOrientationMode.HRTC_ORIENTATION_MODE_ADAPTIVE ||
            orientationMode == HRTCEnums.HRTCOrientationMode.HRTC_ORIENTATION_MODE_EXTERN) {
            lastDirection = -1;
        }
        else {
            mRotation = -1;
        }
        if (this.layoutDirect == HRTCEnums.HRTCOrientationMode.HRTC_ORIENTATION_MODE_ADAPTIVE
            || orientationMode == HRTCEnums.HRTCOrientationMode.HRTC_ORIENTATION_MODE_ADAPTIVE) {
            orientationChanged(true, false);
        }
    }

    /**
     * Phone-only toggle between back and front: (curCameraDirect + 1) % 2 turns 0 into 1 and 1
     * into 0. Both a front and a back camera are needed; otherwise it returns 0 without switching.
     * On an extern camera the position is kept and only the update is sent again.
     */
    public int switchCamera() {
        if (isIdeaHub2) {
            Logger.e("HRTCEngine", "isIdeaHub2 can not use this interface, please use setCameraDevice.");
            return -1;
        }
        if (curCameraDirect != 2) {
            if (frontCameras.size() == 0 || backCameras.size() == 0) {
                Logger.e("HRTCEngine", "switchCamera fail: this device has no more than 2 cameras!");
                return 0;
            }
            setCurCameraDirect((curCameraDirect + 1) % 2);
        }
        return orientationChanged(false, true);
    }

    /**
     * Holder for one enumerated camera: its id string, enumeration index, sensor orientation in
     * degrees and the front flag set during enumeration.
     */
    public static class CameraInfo {
        private String cameraId;
        private int index;
        private boolean isFront;
        private int orientation;

        public String getCameraId() {
            return this.cameraId;
        }

        public int getIndex() {
            return this.index;
        }

        public int getOrientation() {
            return this.orientation;
        }

        public boolean isFront() {
            return this.isFront;
        }

        public void setCameraId(String cameraId) {
            this.cameraId = cameraId;
        }

        public void setFront(boolean isFront) {
            this.isFront = isFront;
        }

        public void setIndex(int index) {
            this.index = index;
        }

        public void setOrientation(int orientation) {
            this.orientation = orientation;
        }
    }

    /**
     * Rows are {device direction, window rotation code, display rotation code}; a pair that is not
     * listed falls back to 0. Sensor landscape lists window rotations 1 and 3, but pairs direction
     * 3 only with 1.
     */
    private static final int[][] SENSORLANDSCAPETABLE = {
        {0, 1, 3},
        {0, 3, 1},
        {1, 1, 0},
        {1, 3, 0},
        {2, 1, 1},
        {2, 3, 3},
        {3, 1, 0}
    };
    /**
     * Only device direction 2 gives a non-zero display rotation in sensor mode.
     */
    private static final int[][] SENSORTABLE = {
        {0, 1, 0},
        {0, 3, 0},
        {1, 0, 0},
        {1, 3, 0},
        {1, 1, 0},
        {2, 0, 2},
        {2, 1, 1},
        {2, 3, 3},
        {3, 0, 0},
        {3, 1, 0},
        {3, 3, 0}
    };
    /**
     * Portrait mode expects window rotation 0, and other window rotations find no row. Example:
     * direction 3 gives display rotation 1.
     */
    private static final int[][] PORTRAITTABLE = {
        {0, 0, 0},
        {1, 0, 3},
        {2, 0, 2},
        {3, 0, 1}
    };
    /**
     * Every row gives 0, so portrait fixed mode never rotates the local display.
     */
    private static final int[][] PORTRAIT_UNCHANGE_TABLE = {
        {0, 0, 0},
        {1, 0, 0},
        {2, 0, 0},
        {3, 0, 0}
    };
    /**
     * Landscape mode expects window rotation 1, and the display rotation equals 3 minus the
     * direction.
     */
    private static final int[][] LANDSCAPETABLE = {
        {0, 1, 3},
        {1, 1, 2},
        {2, 1, 1},
        {3, 1, 0}
    };
}
