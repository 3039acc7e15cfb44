/*
 * Holds a legacy android.hardware.Camera and adjusts its white balance, torch, preview format,
 * size, focus and frame rate. Each method reads the camera's Parameters, edits them and writes
 * them back while holding captureSysLock. Every method returns 0 on success and -1 on failure,
 * logging the cause instead of throwing. A null camera therefore also yields -1 from each method.
 * The public fields are state for callers to fill in, and camera must be assigned before any call
 * does work.
 */
package com.huawei.media.video.capture;

import android.hardware.Camera;
import android.os.Build;

import com.huawei.media.video.LogUtils;

import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

public class VideoCaptureBase
{
    private static final String TAG = "hme_engine_java[CamB]";
    public static final String MODEL = Build.MODEL;
    /**
     * Static, so it serialises parameter changes across all instances, not just within one.
     */
    public static final ReentrantLock captureSysLock = new ReentrantLock();
    public boolean isRunning = false;
    public int captureId = 0;
    public Camera camera = null;
    public boolean enableWhiteBalance = true;
    public long nativeContext = 0;

    public int controlAutoWihteBalance(boolean bEnable) {
        LogUtils.i(TAG, "openAutoWhiteBalance mode=" + bEnable);

        // Passing false changes nothing and reports -1; only switching auto white balance on is
        // supported.
        if (!bEnable) {
            return -1;
        }

        captureSysLock.lock();
        try {
            Camera.Parameters parameters = camera.getParameters();
            parameters.setWhiteBalance(Camera.Parameters.WHITE_BALANCE_AUTO);
            camera.setParameters(parameters);
        } catch (Exception e) {
            LogUtils.e(TAG, "SetPreviewRotation fail..");
            return -1;
        } finally {
            captureSysLock.unlock();
        }
        return 0;
    }

    /*
    设置打开闪光灯
      */
    public int controlFlashLight(boolean isOpen) {
        LogUtils.i(TAG, "enter OpenFlashLight:" + isOpen);
        captureSysLock.lock();
        try {
            if (camera == null) {
                LogUtils.e(TAG, "Camera not initialized!!!" + "captureId: " + captureId);
                return -1;
            }

            Camera.Parameters params = camera.getParameters();

            // Torch mode keeps the flash lit continuously rather than firing per shot.
            if (isOpen) {
                params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                LogUtils.i(TAG, "open device FlashLight!");

            } else {
                params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                LogUtils.i(TAG, "close device FlashLight!");
            }
            camera.setParameters(params);
        } catch (Exception e) {
            LogUtils.e(TAG,"Failed to OpenFlashLight: " + e.getMessage());
            return -1;
        } finally {
            captureSysLock.unlock();
        }
        LogUtils.i(TAG, "leave OpenFlashLight");
        return 0;
    }

    /**
     * Frame rates in the Parameters API are scaled by 1000, so fps is multiplied by 1000 before
     * matching it against supported ranges.
     */
    public int setParam(int format, int width, int height, int fps)
    {
        captureSysLock.lock();
        Camera.Parameters parameters = null;

        try
        {
            parameters = camera.getParameters();
            parameters.setPreviewFormat(format);

            parameters.setPreviewSize(width, height);

            // Continuous video focus is applied only if listed; otherwise the focus mode is left
            // as it is.
            List<String> focusModes = parameters.getSupportedFocusModes();
            if (focusModes == null || focusModes.size() == 0)
            {
                LogUtils.i(TAG, "focusmodes is null");
            }
            else
            {
                if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO))
                {
                    parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
                }
            }

            int IntfpsWanted = fps * 1000;
            int minFps = 0;
            int maxFps = 0;
            // lastFps starts at 30000, so in the fallback a containing range is picked only if its
            // upper bound exceeds the wanted rate by less than 30000.
            int fpsTemp = 30000;
            int lastFps = 30000;
            List<int[]> rangs = parameters.getSupportedPreviewFpsRange();
            if (rangs != null) {
                int i;
                // First pass takes the first fixed range (min equal to max) at or above the wanted
                // rate; e.g. fps 15 with ranges [7500,30000] and [15000,15000] gives 15000..15000.
                for (i = 0; i < rangs.size(); ++i)
                {
                    int[] range = rangs.get(i);
                    if (range[0] == range[1])
                    {
                        if (range[0] >= IntfpsWanted)
                        {
                            minFps = range[0];
                            maxFps = range[1];
                            break;
                        }
                    }
                }
                // no fixed range reached the wanted rate: take the closest range containing it
                if (i >= rangs.size())
                {
                    minFps = rangs.get(0)[0];
                    maxFps = rangs.get(0)[1];
                    // Among ranges containing the wanted rate, keeps the one whose max is closest
                    // above it. E.g. fps 24 with [15000,15000], [7500,30000] and [20000,25000]
                    // ends at 20000..25000, after gaps of 6000 then 1000. If no range contains the
                    // rate, the first listed range stays. An empty list throws at get(0), and the
                    // method returns -1.
                    for (int j = 0; j < rangs.size(); ++j)
                    {
                        int[] range = rangs.get(j);
                        if (IntfpsWanted >= range[0] && IntfpsWanted <= range[1])
                        {
                            fpsTemp = range[1] - IntfpsWanted;
                            if (fpsTemp < lastFps)
                            {
                                lastFps = fpsTemp;
                                minFps = range[0];
                                maxFps = range[1];
                            }
                        }
                    }
                }
                LogUtils.i(TAG, "setCaptureFps minFps:" + minFps + " maxFps:" + maxFps);
                parameters.setPreviewFpsRange(minFps, maxFps);
            }
            else
            {
                LogUtils.i(TAG, "setPreviewFrameRate(30)");
                // With no range list, a plain 30 fps preview rate is requested instead.
                parameters.setPreviewFrameRate(30);
            }

            int[] fpsRang = new int[2];
            // Reads back the range now held in parameters, used only for the debug log below.
            parameters.getPreviewFpsRange(fpsRang);
            minFps = fpsRang[0];
            maxFps = fpsRang[1];

            LogUtils.d(TAG, "minFps:" + minFps + " maxFps:" + maxFps + " model:" + MODEL);
            // For these two model strings, the chosen range is overridden with 5000..20000 before
            // the write.
            if (MODEL.equals("XT910") || MODEL.equals("XT928"))
            {
                parameters.setPreviewFpsRange(5000, 20000);
            }

            // Nothing reaches the camera until this single setParameters call, so any earlier
            // failure leaves the camera's settings unchanged.
            camera.setParameters(parameters);
        }
        catch (Exception e)
        {
            LogUtils.e(TAG, "[ERR] " + e + "\n");
            if (parameters != null)
            {
                // flatten gives all parameters as key=value pairs separated by semicolons; each
                // pair is logged on its own line to show the set that failed.
                String[] MORE = parameters.flatten().split(";");
                int length = MORE.length;
                for (int i = 0; i < length; ++i)
                {
                    LogUtils.e(TAG, MORE[i]);

                }
            }
            return -1;
        }
        finally
        {
            captureSysLock.unlock();
        }
        return 0;
    }
}
