/*
 * Configures and controls an Android camera held in the public field camera, which callers must
 * assign before use. setParam builds a Camera.Parameters set from the requested format, size and
 * frame rate and applies it in one call. controlFlashLight switches the torch on or off while
 * holding a static lock that every instance shares. Both methods return 0 on success and -1 on
 * failure.
 */
package com.huawei.videoengine.capture;

import android.hardware.Camera;
import android.os.Build;
import android.util.Log;

import com.huawei.videoengine.LogUtils;
import com.huawei.videoengine.VideoCaptureDeviceInfo;

import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

public class VideoCaptureBase {
    public static final String TAG = "hme_engine_java[CamB]";
    public static final String model = Build.MODEL;

    /**
     * Static, so one lock serializes flash changes across all capture instances; controlFlashLight
     * holds it while it reads and writes parameters.
     */
    public static final ReentrantLock captureSysLock = new ReentrantLock();

    public boolean isRunning = false;
    public int captureID;
    public Camera camera; // capture instance object
    public long nativeContext; // pointer to native instance
    public VideoCaptureDeviceInfo.AndroidVideoCaptureDevice currentDevice;

    public VideoCaptureBase() {
        captureID = 0;
        camera = null;
        nativeContext = 0;
        currentDevice = null;
    }

    /**
     * Expects camera to be non-null. Returns -1 only when getParameters throws; a failure in
     * setParameters is not caught here.
     */
    public int setParam(int format, int width, int height, int fps) {
        int minFps = 0;
        int maxFps = 0;

        Camera.Parameters parameters = null;
        try {
            parameters = camera.getParameters();
        } catch (RuntimeException except) {
            LogUtils.logger.d(TAG, "getCameraParameters: android.hardware.Camera.getParameters: " + except);
            return -1;
        }
        // Set preview format
        parameters.setPreviewFormat(format);

        // Set preview size
        parameters.setPreviewSize(width, height);

        // Set auto focus
        List<String> focusModes = parameters.getSupportedFocusModes();
        if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
        }

        // The Camera API counts frame rates in thousandths, so fps 15 becomes 15000.
        int fpsRange = fps * 1000;

        List<int[]> fpsList = parameters.getSupportedPreviewFpsRange();

        // First pass takes the first fixed range (min equals max) at or above the target, e.g.
        // [15000,15000] or [20000,20000] for target 15000.
        if (null != fpsList) {
            int i = 0;
            for ( ; i < fpsList.size(); i++) {
                int[] tmpFpsRange = fpsList.get(i);
                if (       tmpFpsRange[Camera.Parameters.PREVIEW_FPS_MIN_INDEX]
                        == tmpFpsRange[Camera.Parameters.PREVIEW_FPS_MAX_INDEX]
                        && tmpFpsRange[Camera.Parameters.PREVIEW_FPS_MIN_INDEX]
                        >= fpsRange) {
                    minFps = tmpFpsRange[Camera.Parameters.PREVIEW_FPS_MIN_INDEX];
                    maxFps = tmpFpsRange[Camera.Parameters.PREVIEW_FPS_MAX_INDEX];
                    break;
                }
            }

            // The loop ran to the end without a break, so no fixed range qualified.
            if (i >= fpsList.size()) {
                // Find the closest large value
                int range = 30000;
                for (i = 0; i < fpsList.size(); i++) {
                    int[] tmpFpsRange = fpsList.get(i);
                    if (          fpsRange >= tmpFpsRange[Camera.Parameters.PREVIEW_FPS_MIN_INDEX]
                            && fpsRange <= tmpFpsRange[Camera.Parameters.PREVIEW_FPS_MAX_INDEX]
                            && (tmpFpsRange[Camera.Parameters.PREVIEW_FPS_MAX_INDEX] - fpsRange < range)) {
                        range = tmpFpsRange[Camera.Parameters.PREVIEW_FPS_MAX_INDEX] - fpsRange;
                        minFps = tmpFpsRange[Camera.Parameters.PREVIEW_FPS_MIN_INDEX];
                        maxFps = tmpFpsRange[Camera.Parameters.PREVIEW_FPS_MAX_INDEX];
                    }
                }
            }
            LogUtils.logger.i(TAG, "setCaptureFps minFps:" + minFps + " maxFps:" + maxFps);
            // When neither pass matched, min and max stay 0 and the camera's current range is left
            // as it is.
            if (maxFps > 0) {
                parameters.setPreviewFpsRange(minFps, maxFps);
            }
        } else {
            // Fallback when the device reports no ranges: a plain frame rate of 30.
            parameters.setPreviewFrameRate(30);         // Default capture fps
        }

        int[] range = new int[2];
        parameters.getPreviewFpsRange(range);
        LogUtils.logger.d(TAG, "minFps:" + range[0] + " maxFps:" + range[1] + " model:" + model);

        // On these two models a fixed 5000–20000 range replaces whatever was chosen above.
        if (model.equals("XT910") || model.equals("XT928")) {
            parameters.setPreviewFpsRange(5000, 20000);
        }

        // None of the changes reach the camera until this call.
        camera.setParameters(parameters);

        return 0;
    }

    /**
     * Torch mode keeps the flash lit continuously. Returns -1 if the camera is null or any
     * exception occurs.
     */
    public int controlFlashLight(boolean turnOn) {
        LogUtils.logger.d(TAG, "OpenFlashLight:" + turnOn);
        captureSysLock.lock();
        try {
            if (camera == null) {
                LogUtils.logger.d(TAG, "Camera not initialized!!!" + "captureID: " + captureID);
                return -1;
            }

            Camera.Parameters parameters = camera.getParameters();
            if (true == turnOn) {
                parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                LogUtils.logger.i(TAG, "open device FlashLight!");
            } else {
                parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                LogUtils.logger.i(TAG, "close device FlashLight!");
            }
            camera.setParameters(parameters);
        } catch (Exception e) {
            LogUtils.logger.d(TAG, "Failed to OpenFlashLight");
            Log.e(TAG, "Message" + e.getMessage());
            return -1;
        } finally {
            // Runs on every exit, including the early -1 returns, so the lock is never left held.
            captureSysLock.unlock();
        }

        return 0;
    }

}
