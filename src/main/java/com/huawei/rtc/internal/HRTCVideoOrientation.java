/*
 * Turns device tilt into a coarse direction and, when that direction changes, sends a display
 * rotation and a camera rotation with the current camera index to a native call. The
 * OrientationEventListener stores each valid angle in curOrientation and calls orientationChanged.
 * That method buckets the angle into one of four directions with hysteresis around lastDirection,
 * chooses a lookup table by layoutDirect, and finds the video rotation for that direction and the
 * screen's current rotation. The listener is enabled when the first object registers and disabled
 * when the last is removed. Registered objects serve only to decide whether the listener runs, and
 * a lazily created shared instance is returned by getInstance.
 */
package com.huawei.rtc.internal;

import android.content.Context;
import android.hardware.SensorManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.WindowManager;

import com.huawei.rtc.utils.HRTCEnums;
import com.huawei.rtc.utils.HRTCLocSystem;

import java.util.ArrayList;
import java.util.List;

/**
 * This class is for managing the Auto Rotation of the Video stream.
 *
 */
public final class HRTCVideoOrientation {
    /**
     * Compared against curCameraIndex to tell front from back camera.
     */
    public static final int FRONT_CAMERA = 1;

    /**
     * Passed in the third argument position of the native call.
     */
    public static final int WND_TYPE_LOCAL = 1;

    // orientation definition

    // orientation unknown
    public static final int ORIENTATION_UNKNOWN = -1;

    // portrait up
    public static final int ORIENTATION_PORTRAIT_UP = 0;

    // landscape mode with device's home key at the right
    public static final int ORIENTATION_LANDSCAPE_RIGHT = 1;

    // portrait down
    public static final int ORIENTATION_PORTRAIT_DOWN = 2;

    // landscape mode with device's home key at the left
    public static final int ORIENTATION_LANDSCAPE_LEFT = 3;

    /**
     * sensor table
     */
    public static final int[][] sensorTable = new int[][]{
            //	DEGRESS,                SURFACE_ROTATE,              VIDEO_ROTATE

            {ORIENTATION_PORTRAIT_UP, Surface.ROTATION_90, Surface.ROTATION_0},
            {ORIENTATION_PORTRAIT_UP, Surface.ROTATION_270, Surface.ROTATION_0},

            {ORIENTATION_LANDSCAPE_RIGHT, Surface.ROTATION_0, Surface.ROTATION_0},
            {ORIENTATION_LANDSCAPE_RIGHT, Surface.ROTATION_270, Surface.ROTATION_0},
            {ORIENTATION_LANDSCAPE_RIGHT, Surface.ROTATION_90, Surface.ROTATION_0},

            {ORIENTATION_PORTRAIT_DOWN, Surface.ROTATION_90, Surface.ROTATION_90},
            {ORIENTATION_PORTRAIT_DOWN, Surface.ROTATION_270, Surface.ROTATION_270},

            {ORIENTATION_LANDSCAPE_LEFT, Surface.ROTATION_0, Surface.ROTATION_0},
            {ORIENTATION_LANDSCAPE_LEFT, Surface.ROTATION_90, Surface.ROTATION_0},
            {ORIENTATION_LANDSCAPE_LEFT, Surface.ROTATION_270, Surface.ROTATION_0}
    };

    /**
     * sensor table for landscape
     */
    public static final int[][] sensorLandscapeTable = new int[][]{
            //	DEGRESS,                SURFACE_ROTATE,              VIDEO_ROTATE

            {ORIENTATION_PORTRAIT_UP, Surface.ROTATION_90, Surface.ROTATION_270},
            {ORIENTATION_PORTRAIT_UP, Surface.ROTATION_270, Surface.ROTATION_90},

            {ORIENTATION_LANDSCAPE_RIGHT, Surface.ROTATION_90, Surface.ROTATION_0},
            {ORIENTATION_LANDSCAPE_RIGHT, Surface.ROTATION_270, Surface.ROTATION_0},

            {ORIENTATION_PORTRAIT_DOWN, Surface.ROTATION_90, Surface.ROTATION_90},
            {ORIENTATION_PORTRAIT_DOWN, Surface.ROTATION_270, Surface.ROTATION_270},

            {ORIENTATION_LANDSCAPE_LEFT, Surface.ROTATION_90, Surface.ROTATION_0},
    };

    /**
     * portrait screen rotation table
     */
    public static final int[][] portraitTable = new int[][]{
            //	DEGRESS,                SURFACE_ROTATE,              VIDEO_ROTATE

            {ORIENTATION_PORTRAIT_UP, Surface.ROTATION_0, Surface.ROTATION_0},
            {ORIENTATION_LANDSCAPE_RIGHT, Surface.ROTATION_0, Surface.ROTATION_270},

            {ORIENTATION_PORTRAIT_DOWN, Surface.ROTATION_0, Surface.ROTATION_180},
            {ORIENTATION_LANDSCAPE_LEFT, Surface.ROTATION_0, Surface.ROTATION_90},
    };

    /**
     * landscape screen rotation table
     */
    public static final int[][] landscapeTable = new int[][]{
            //	DEGRESS,                SURFACE_ROTATE,              VIDEO_ROTATE

            {ORIENTATION_PORTRAIT_UP, Surface.ROTATION_90, Surface.ROTATION_270},

            {ORIENTATION_LANDSCAPE_RIGHT, Surface.ROTATION_90, Surface.ROTATION_180},

            {ORIENTATION_PORTRAIT_DOWN, Surface.ROTATION_90, Surface.ROTATION_90},

            {ORIENTATION_LANDSCAPE_LEFT, Surface.ROTATION_90, Surface.ROTATION_0},
    };

    /**
     * Shared instance created on first getInstance call; the constructor stays public, so other
     * instances can still be made.
     */
    public static HRTCVideoOrientation instance = null;

    public int curCameraIndex = HRTCVideoOrientation.FRONT_CAMERA;

    public OrientationEventListener orientationEventListener;

    /**
     * Registrants are only counted and compared; none of them is called back here.
     */
    public final List<Object> orientationEventList = new ArrayList<>();

    /**
     * current orientation angle, from 0 to 360
     */
    public int curOrientation;

    /**
     * last direction
     */
    public int lastDirection = -1;

    /**
     * layout direction
     */
    public HRTCEnums.HRTCOrientationMode layoutDirect
            = HRTCEnums.HRTCOrientationMode.HRTC_ORIENTATION_MODE_PORTRAIT;

    /**
     * Every instance builds its own listener, left disabled until addOrientationEvent.
     */
    public HRTCVideoOrientation() {
        initVideoRotation();
    }

    public static HRTCVideoOrientation getInstance() {
        if (instance == null) {
            instance = new HRTCVideoOrientation();
        }
        return instance;
    }

    /**
     * Implemented in native code; the library providing it must be loaded before any call.
     */
    private native int jniSwitchCamera(int cameraIndex, int viewID, int surfaceId, int displayRotation);


    /**
     * Scans the rows in order; the first row whose direction and surface rotation both match
     * supplies its video rotation. Otherwise it logs and returns ROTATION_0; e.g. portraitTable
     * with LANDSCAPE_RIGHT and ROTATION_0 yields ROTATION_270. The do-while(false) body runs
     * exactly once.
     */
    private int calLocalDisplayRotation(int[][] orientationTable, int orientation, int surfacerRot) {
        int rt = Surface.ROTATION_0;
        String errMsg = "";
        do {
            boolean found = false;
            for (int idx = 0; idx < orientationTable.length; idx++) {
                // A row without exactly three entries stops the scan, so rows after it are never
                // checked.
                if (orientationTable[idx].length != 3) {
                    errMsg = "internal error, local display rotation table is not correctly set!";
                    break;
                }
                if (orientation == orientationTable[idx][0] && surfacerRot == orientationTable[idx][1]) {
                    found = true;
                    rt = orientationTable[idx][2];
                    break;
                }
            }

            // Example: landscapeTable has only ROTATION_90 rows, so a screen at ROTATION_0 falls
            // back to ROTATION_0 and logs this message.
            if (!found && TextUtils.isEmpty(errMsg)) {
                errMsg = "no suitable display rotation found! deviceDirection:" + orientation + ", viewRotation:"
                        + surfacerRot;
            }
        } while (false);

        if (!TextUtils.isEmpty(errMsg)) {
            Log.e("HRTCEngine", errMsg);
        }

        return rt;
    }

    /**
     * Switch camera.
     */
    private int switchCamera(int cameraIndex, int viewID, int surfaceId, int displayRotation) {
        return jniSwitchCamera(cameraIndex, viewID, surfaceId, displayRotation);
    }


    /**
     * deal with orintation.
     */
    private int dealOrentation(int cameraRotation, int displayRotation) {
        // The camera rotation goes in the viewID position and WND_TYPE_LOCAL in the surfaceId
        // position.
        return jniSwitchCamera(curCameraIndex, cameraRotation, WND_TYPE_LOCAL, displayRotation);
    }

    /**
     * get camera orientation.
     */
    private int getCameraRotation(int direction) {
        // Portrait directions depend on front or back camera, landscape ones do not; an unknown
        // direction logs and yields ROTATION_0.
        int rotation = Surface.ROTATION_0;
        switch (direction) {
            case ORIENTATION_PORTRAIT_UP: {
                if (isFrontCamera()) {
                    rotation = Surface.ROTATION_270;
                } else {
                    rotation = Surface.ROTATION_90;
                }
                break;
            }
            case ORIENTATION_PORTRAIT_DOWN: {
                if (isFrontCamera()) {
                    rotation = Surface.ROTATION_90;
                } else {
                    rotation = Surface.ROTATION_270;
                }
                break;
            }
            case ORIENTATION_LANDSCAPE_RIGHT: {
                rotation = Surface.ROTATION_180;
                break;
            }
            case ORIENTATION_LANDSCAPE_LEFT: {
                rotation = Surface.ROTATION_0;
                break;
            }
            default: {
                Log.e("HRTCEngine", "layout direct not supported:" + direction);
                break;
            }
        }

        return rotation;
    }

    /**
     * to obtain the current Camera Index
     *
     * @return the current camera index
     */
    public int getCurCameraIndex() {
        return curCameraIndex;
    }

    private int getLocalDisplayRotation(int orientation, int surfacerRotation) {
        int[][] rotationTable = null;
        // The table follows layoutDirect at call time, so setLayoutDirect takes effect on the next
        // orientationChanged.
        switch (layoutDirect) {
            case HRTC_ORIENTATION_MODE_PORTRAIT: {
                rotationTable = portraitTable;
                break;
            }
            case HRTC_ORIENTATION_MODE_LANDSCAPE: {
                rotationTable = landscapeTable;
                break;
            }
            case HRTC_ORIENTATION_MODE_SENSOR: {
                rotationTable = sensorTable;
                break;
            }
            case HRTC_ORIENTATION_MODE_SENSOR_LANDSCAPE: {
                rotationTable = sensorLandscapeTable;
                break;
            }
            default: {
                Log.e("HRTCEngine", "layout direct not supported:" + layoutDirect);
                // Other modes skip the lookup and use ROTATION_0.
                return Surface.ROTATION_0;
            }
        }

        return calLocalDisplayRotation(rotationTable, orientation, surfacerRotation);
    }

    /**
     * orientation.
     */
    private int getOrientation(int degrees) {

        // keep the last direction while the angle stays within its widened range
        boolean keepDirection = (lastDirection == ORIENTATION_PORTRAIT_UP && (degrees < 70 || degrees > 290)) ||
                (lastDirection == ORIENTATION_LANDSCAPE_RIGHT && degrees > 20 && degrees < 160) ||
                (lastDirection == ORIENTATION_PORTRAIT_DOWN && degrees > 110 && degrees < 250) ||
                (lastDirection == ORIENTATION_LANDSCAPE_LEFT && degrees < 340 && degrees > 200);

        if (keepDirection) {
            return lastDirection;
        }

        // Without hysteresis the buckets are 90 degrees wide around 0, 90, 180 and 270. Each held
        // direction is widened by 25 degrees per side; e.g. holding PORTRAIT_UP, 60 degrees stays
        // PORTRAIT_UP, and only above 70 does it switch to LANDSCAPE_RIGHT.
        if (degrees < 45 || (degrees >= 315 && degrees <= 360)) {
            return ORIENTATION_PORTRAIT_UP;
        } else if (degrees < 135) {
            return ORIENTATION_LANDSCAPE_RIGHT;
        } else if (degrees < 225) {
            return ORIENTATION_PORTRAIT_DOWN;
        } else if (degrees < 315) {
            return ORIENTATION_LANDSCAPE_LEFT;
        }

        // Reached only for angles above 360; negatives already fall into PORTRAIT_UP.
        return ORIENTATION_UNKNOWN;
    }

    /**
     * whether the camera is front one.
     *
     * @return true for camera front,false for camera behind.
     */
    private boolean isFrontCamera() {
        return FRONT_CAMERA == curCameraIndex;
    }

    /**
     * 是否为竖屏布局
     */
    private boolean isLayoutPortrait() {
        return HRTCEnums.HRTCOrientationMode.HRTC_ORIENTATION_MODE_PORTRAIT == this.layoutDirect;
    }

    private void initVideoRotation() {
        int rate = SensorManager.SENSOR_DELAY_NORMAL;
        orientationEventListener = new OrientationEventListener(HRTCLocSystem.context, rate) {
            @Override
            public void onOrientationChanged(int orientation) {
                // A flat device reports ORIENTATION_UNKNOWN; ignoring it keeps the last valid
                // angle in curOrientation.
                if (orientation == OrientationEventListener.ORIENTATION_UNKNOWN) {
                    return;
                }
                curOrientation = orientation;
                if (!orientationEventList.isEmpty()) {
                    // Both flags false, so nothing reaches native code unless the bucketed
                    // direction actually changed.
                    orientationChanged(false, false);
                }
            }
        };
    }

    /**
     * add orientation event
     *
     * @param eventObj obj to register
     */
    public void addOrientationEvent(Object eventObj) {
        // Enabling happens before the first add; a duplicate registration is ignored.
        if (orientationEventList.isEmpty()) {
            orientationEventListener.enable();
        }
        if (!orientationEventList.contains(eventObj)) {
            orientationEventList.add(eventObj);
        }
    }

    /**
     * remove orientation event
     *
     * @param eventObj obj to deRegister
     */
    public void removeOrientationEvent(Object eventObj) {
        // Resetting to -1 on any removal makes the next orientationChanged treat the direction as
        // changed and send an update.
        lastDirection = -1;
        orientationEventList.remove(eventObj);
        if (orientationEventList.isEmpty()) {
            // Removing an unregistered object while the list is empty disables the listener again.
            orientationEventListener.disable();
        }
    }

    /**
     * set CurCamera Index
     *
     * @param index input camera index
     */
    public void setCurCameraIndex(int index) {
        this.curCameraIndex = index;
    }

    /**
     * set layout direction
     *
     * @param mode layout direct mode
     */
    public void setLayoutDirect(HRTCEnums.HRTCOrientationMode mode) {
        this.layoutDirect = mode;
    }


    /**
     * Returns 90000005 without calling native code when the direction is unchanged and neither
     * flag is set; otherwise returns the native call's result. Either flag forces an update, and
     * changeLayout in a landscape mode also overrides the direction.
     */
    public int orientationChanged(boolean changeLayout, boolean fromUser) {
        int direction = getOrientation(curOrientation);

        if (!changeLayout && direction == lastDirection && !fromUser) {
            // direction unchanged, nothing to switch
            return 90000005;
        }

        if (changeLayout) {
            boolean isRotationScreen = layoutDirect == HRTCEnums.HRTCOrientationMode.HRTC_ORIENTATION_MODE_LANDSCAPE
                    || layoutDirect == HRTCEnums.HRTCOrientationMode.HRTC_ORIENTATION_MODE_SENSOR_LANDSCAPE;
            if (isRotationScreen) {
                // Example: LANDSCAPE mode with the device held PORTRAIT_UP becomes LANDSCAPE_LEFT,
                // which with a ROTATION_90 screen gives display rotation ROTATION_0 and camera
                // rotation ROTATION_0.
                direction = ORIENTATION_LANDSCAPE_LEFT;
            }
        }

        // Stored before the lookups and the native call, so hysteresis uses the new direction
        // whatever the native call returns.
        lastDirection = direction;

        // The screen rotation is read from the default display at each call, not cached.
        int displayRotation = getLocalDisplayRotation(direction, ((WindowManager) HRTCLocSystem.context
                .getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation());
        int cameraRotation = getCameraRotation(direction);

        return dealOrentation(cameraRotation, displayRotation);
    }
}
