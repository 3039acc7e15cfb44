/*
 * Runs an Android Camera preview and passes each preview frame to JNIBridge.provideCameraFrame
 * with nativeContext. When beauty is enabled, each frame first goes through a
 * GLBeautyProcessNv21ToNv21 instance, and its output comes back through onOutputBeautifiedFrame.
 * Setup runs in this order: startCapture applies the format, size and frame-rate range and
 * registers this object as the local renderer's SurfaceHolder callback; surfaceCreated queues
 * three reusable callback buffers and attaches the display; surfaceChanged calls startPreview and
 * sets isRunning. The surface and frame callbacks, and the start, stop, destroy, rotation and
 * beauty methods, all take the inherited captureSysLock, so none of them interleave.
 */
package com.huawei.media.video.capture;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.graphics.ImageFormat;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.os.Build;
import android.util.Log;
import android.view.SurfaceHolder;

import com.huawei.media.video.CaptureCapabilityAndroid;
import com.huawei.media.video.JNIBridge;
import com.huawei.media.video.LogFile;
import com.huawei.media.video.LogUtils;
import com.huawei.media.video.ViERenderer;
import com.huawei.media.video.VideoCapture;
import com.huawei.media.video.VideoCaptureDeviceInfo;
import com.huawei.media.video.gip.GLBeautyProcessNv21ToNv21;

import java.util.List;
import java.util.Locale;

/**
 * Android camera interface class
 */
public class VideoCapturePreviewCallbackImpl extends VideoCaptureBase implements VideoCapture,
        Camera.PreviewCallback, SurfaceHolder.Callback, GLBeautyProcessNv21ToNv21.OutputCallback {
    /**
     * Inner class for calculate the resolution
     *
     */
    public static class MatchPreviewFpsRange {
        /**
         * max frame rate
         */
        private int maxFps;
        /**
         * min frame rate
         */
        private int minFps;
        /**
         * Requested rate in the same thousandths-of-a-frame-per-second units as the camera's range
         * entries, so 15 fps arrives as 15000.
         */
        private int configFps;
        /**
         * frame rate list
         */
        private List<int[]> fpsRange;
    
        /**
         * Only stores the inputs; invoke must run before getMinFps or getMaxFps return anything
         * but zero.
         */
        public MatchPreviewFpsRange(int configFps, List<int[]> fpsRange) {
            this.configFps = configFps;
            this.fpsRange = fpsRange;
        }
    
        public int getMaxFps() {
            return maxFps;
        }
    
        public int getMinFps() {
            return minFps;
        }
    
        /**
         * Picks the range that contains configFps and whose lower bound is closest below it. For
         * example, with configFps 15000 and ranges [7500,30000], [15000,15000] and [10000,20000],
         * the first gives diff 7500, the second diff 0, and the third's diff 5000 is not smaller,
         * so the result is min 15000 and max 15000. If no range contains configFps, both stay 0,
         * and callers treat a max of 0 as no match.
         */
        public MatchPreviewFpsRange invoke() {
            minFps = 0;
            maxFps = 0;
            // Starting value, so any containing range whose lower bound lies less than 30000 below
            // configFps can be chosen.
            int bestDiff = 30 * 1000;
    
            for (int i = 0; i < fpsRange.size(); i++) {
                int[] thisFpsRange = (int[]) fpsRange.get(i);
                // Only ranges with lower <= configFps <= upper qualify, and the strict < keeps the
                // first of several equally close ranges.
                if (configFps >= thisFpsRange[0] && configFps <= thisFpsRange[1]
                        && (configFps - thisFpsRange[0]) < bestDiff) {
                    bestDiff = configFps - thisFpsRange[0];
                    minFps = thisFpsRange[0];
                    maxFps = thisFpsRange[1];
                }
            }
            return this;
        }
    }
    
    private static final boolean VERBOSE = false;
    private VideoCaptureDeviceInfo.AndroidVideoCaptureDevice currentDevice = null;
    /**
     * Matches the three gBuffer fields; addCallbackBuffersForCamera maps indices 0, 1 and 2 onto
     * them.
     */
    private static final int NUM_CAPTURE_BUFFERS = 3;
    
    /**
     * Default pixel format. Default:NV21
     */
    private static final int PIXEL_FORMAT = ImageFormat.NV21;
    /**
     * Configured by the caller
     * <p>
     * define a vriable of type of CaptureCapabilityAndroid,which used to record
     * the camera capability
     */
    public CaptureCapabilityAndroid currentCapability = null;
    
    /**
     * pixel bits format info . pixelFormat.bitsPerPixel
     */
    public PixelFormat pixelFormat = null;
    
    /**
     * We will get a notification from the API when the SurfaceHolder.Callback
     * is ready We need to be setup to call startPreview
     */
    private boolean captureSystemRunFlag = false;
    private static final String TAG = "hme_engine_java[CamP]";
    
    /**
     * we calculate the expected size the camera frame should be
     */
    public int expectedFrameSize = 0;
    
    private static final String JAVA_VERSION = "LOG-iMedia Video BUSINESS 1.2.3.B010";
    
    /**
     * Static, so the frame counter for the periodic log is shared by every instance. It is
     * incremented even while capture is not running.
     */
    private static int cameraCnt = 0;
    
    /**
     * Format code passed with unprocessed frames in onPreviewFrame; beautified frames carry the
     * format given by the beauty output instead.
     */
    private int outputPixelForamt = 12;
    
    /**
     * Set when surfaceCreated has queued buffers and attached the display, so a repeated
     * surfaceCreated does not redo that work. It is cleared again by surfaceChanged after
     * startPreview and by startCapture.
     */
    private boolean isStartPreviewFlag = false;
    
    /**
     * local preview
     */
    private SurfaceHolder localPreview = null;
    
    /**
     * is owned buffer
     */
    private boolean ownsBuffers = false;
    
    /**
     * size of the allocated capture buffers
     */
    private int capMemorySize = 0;
    
    /**
     * this for preivew data cache
     */
    private byte[] gBuffer1;
    /**
     * gBuffer1 to gBuffer3 keep references to the queued callback buffers, so they can be reused
     * when the frame size has not changed.
     */
    private byte[] gBuffer2;
    private byte[] gBuffer3;
    
    /**
     * Fixed at 2, so the frame-length log in onPreviewFrame always runs once every 1800 counted
     * frames.
     */
    private static final int LOGLEVEL = 2;
    
    /**
     * Beauty strength values stored by enableBeauty. startCapture applies them again whenever
     * enablePreProcess is set.
     */
    private float buffingLevel = 0.5F;
    
    private float complexionAlpha = 0.5F;
    
    /**
     * Chooses whether onPreviewFrame sends frames through beautyProcess, and also gates delivery
     * of beautified output in onOutputBeautifiedFrame.
     */
    public boolean enablePreProcess = false;
    
    /**
     * Created by startCapture or enableBeauty, then stopped and set to null by stopCapture and by
     * enableBeauty(false). It is accessed only under captureSysLock because onPreviewFrame uses
     * it.
     */
    public GLBeautyProcessNv21ToNv21 beautyProcess = null;
    
    /**
     * Constructor
     *
     * @param id capture id
     * @param context
     * @param deviceNative
     * @param localDevice
     */
    public VideoCapturePreviewCallbackImpl(int id, long context, Camera deviceNative,
                                           VideoCaptureDeviceInfo.AndroidVideoCaptureDevice localDevice) {
        // Takes no camera action; it only records the ids, camera and device under the lock and
        // fills pixelFormat for the default format.
        LogUtils.i(TAG, "enter VideoCapturePreviewCallbackImpl! java version:" + JAVA_VERSION);
        captureSysLock.lock();
        try {
            currentCapability = new CaptureCapabilityAndroid();
            pixelFormat = new PixelFormat();
            captureId = id;
            nativeContext = context;
            camera = deviceNative;
            currentDevice = localDevice;
    
            // Fills bitsPerPixel, which is used later for buffer sizes; checkFormatBits overwrites
            // it for the format actually chosen.
            PixelFormat.getPixelFormatInfo(PIXEL_FORMAT, pixelFormat);
    
            // Arms the surface callbacks; destroyCapture clears this flag, after which
            // surfaceCreated and surfaceChanged do nothing.
            captureSystemRunFlag = true;
    
            // An unsupported default format is only logged; construction still completes, and
            // startCapture will fail later in checkFormatBits.
            if (pixelFormat.bitsPerPixel == -1) {
                LogUtils.e(TAG,
                        "VideoCapturePreviewCallbackImpl fail! not support format:" + PIXEL_FORMAT);
            }
        } finally {
            captureSysLock.unlock();
        }
        LogUtils.i(TAG, "VideoCapturePreviewCallbackImpl.java! leave VideoCapturePreviewCallbackImpl!");
    
    }
    
    /**
     * Process-wide tri-state shared by all instances: -1 means not yet probed, 0 means unsupported
     * and 1 means supported. enableBeauty probes at most once.
     */
    private static int isSupportBeautyFlag = -1;
    
    /**
     * Queues three buffers of callbackBufSize bytes with the camera. Arrays are reallocated only
     * when the size differs from capMemorySize, which setPreviewCallback updates after this call.
     * For example, a second surfaceCreated at the same 640x480 NV21 size (460800 bytes) requeues
     * the same three arrays.
     */
    private void addCallbackBuffersForCamera(int callbackBufSize) {
        for (int i = 0; i < NUM_CAPTURE_BUFFERS; i++) {
            byte[] buffer = null;
            switch (i) {
                case 0:
                    // On the first call capMemorySize is 0, so any non-zero size allocates a fresh
                    // array.
                    if (capMemorySize != callbackBufSize) {
                        gBuffer1 = new byte[callbackBufSize];
                    }
                    buffer = gBuffer1;
                    break;
                case 1:
                    if (capMemorySize != callbackBufSize) {
                        gBuffer2 = new byte[callbackBufSize];
                    }
                
                    buffer = gBuffer2;
                    break;
                default:
                    if (capMemorySize != callbackBufSize) {
                        gBuffer3 = new byte[callbackBufSize];
                    }
        
                    buffer = gBuffer3;
                    break;
            }
            // A buffer can be null only when the size matches capMemorySize but the array was
            // never allocated. It is skipped with a log, so fewer than three buffers are queued.
            if (null == buffer) {
                LogUtils.e(TAG, "null == buffer in local setPreviewCallback!");
            } else {
                LogUtils.d(TAG, "start malloc buf! bufSize: " + callbackBufSize + " i: " + i);
                camera.addCallbackBuffer(buffer);
            }
        }
    }
    
    /**
     * Loads bitsPerPixel for picFormat into the shared pixelFormat, falling back to the default
     * format when the first lookup reports -1. It returns the format whose info now sits in
     * pixelFormat.
     */
    private int checkFormatBits(int picFormat) {
        PixelFormat.getPixelFormatInfo(picFormat, pixelFormat);
        if (pixelFormat.bitsPerPixel == -1) {
            LogUtils.i(TAG, "start capture! not support format:" + picFormat);
    
            picFormat = PIXEL_FORMAT;
            PixelFormat.getPixelFormatInfo(picFormat, pixelFormat);
    
            if (pixelFormat.bitsPerPixel == -1) {
                LogUtils.e(TAG, "start capture! not support format:NV21");
                // Returns 0 as a failure marker, which startCapture turns into -1; pixelFormat
                // then still holds -1 bits per pixel.
                return 0;
            }
        }
        return picFormat;
    }
    
    /**
     * Returns picFormat if the camera lists it. Otherwise it returns the default format if that is
     * listed, or failing that the last entry in formatList. For example, a request for a format
     * outside a list of [A, B] with no default in it yields B.
     */
    private int checkLocalSupportedFormat(int picFormat, List<Integer> formatList) {
        LogUtils.d(TAG, "checkLocalSupportedFormat: support format num:" + formatList.size());
        boolean isFindSupportFormat = false;
        for (Integer value : formatList) {
            LogUtils.d(TAG, "checkLocalSupportedFormat: suport format:" + value);
            
            if (value == picFormat) {
                isFindSupportFormat = true;
            }
        }
    
        if (!isFindSupportFormat) {
            LogUtils.e(TAG, "checkLocalSupportedFormat: not support config format: " + picFormat);
            // The request is now replaced; the second loop both looks for the default and records
            // the last listed format as the final fallback.
            picFormat = PIXEL_FORMAT;
            int totalpixelFormat = PIXEL_FORMAT;
            boolean isfoucsNv21 = false;
            for (Integer value : formatList) {
                LogUtils.d(TAG, "checkLocalSupportedFormat: suport format:" + value);
                if (value == PIXEL_FORMAT) {
                    isfoucsNv21 = true;
                }
                // remember the last supported format as fallback
                totalpixelFormat = value;
            }
            // Assumes formatList is non-empty, which startCapture checks before calling.
            if (!isfoucsNv21) {
                
                LogUtils.e(TAG, "checkLocalSupportedFormat: not support default format: " + PIXEL_FORMAT);
                picFormat = totalpixelFormat;
            }
        }
    
        return picFormat;
    }
    
    /**
     * Returns InputFrameFps if the camera lists it exactly, else the listed rate closest to it, or
     * -1 when the camera gives no list. With input 25 and list [15, 30], 15 is taken first (diff
     * 10), then 30 replaces it (diff 5). An empty list returns the input unchanged.
     */
    private Integer checkSupportedFps(int InputFrameFps, Camera.Parameters parameters) {
        Integer configFps = InputFrameFps;
        Integer bestDiffFps = 0;
    
        List<Integer> previewFrameRates = parameters.getSupportedPreviewFrameRates();
        if (previewFrameRates == null) {
            // startCapture treats a non-positive result as no usable single rate.
            return -1;
        }
    
        for (Integer tempPreviewFps : previewFrameRates) {
            
            // An exact match stops the search at once, so an exact rate wins over any earlier near
            // one.
            if (InputFrameFps == tempPreviewFps) {
                configFps = InputFrameFps;
                break;
            }
    
            Integer diff = Math.abs(InputFrameFps - tempPreviewFps);
            // A diff of 0 never reaches here because equal rates break out above, so bestDiffFps
            // being 0 only means nothing has been recorded yet.
            if (bestDiffFps == 0) {
                bestDiffFps = diff;
                configFps = tempPreviewFps;
            }
            if (bestDiffFps > diff) {
                bestDiffFps = diff;
                configFps = tempPreviewFps;
            }
        }
    
        return configFps;
    }
    
    /**
     * Called by destroyCapture under the lock after the camera is released. Nulling camera and
     * currentCapability makes later startCapture and setPreviewRotation calls return -1.
     */
    private void freeResource() {
        currentCapability = null;
        localPreview = null;
        captureId = 0;
        nativeContext = 0;
    
        currentDevice = null;
        pixelFormat = null;
        camera = null;
        
        gBuffer1 = null;
        gBuffer2 = null;
        gBuffer3 = null;
        
        capMemorySize = 0;
    }
    
    /**
     * check is support or not
     *
     * @param context Context
     * @return true support / false not support.
     */
    private boolean isSupportBeauty(Context context) {
        // Reports beauty support only with a usable ActivityManager and ConfigurationInfo, so a
        // missing service counts as unsupported.
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am == null) {
            LogUtils.e(TAG, "[Err] Get ACManager failed");
            return false;
        }
    
        ConfigurationInfo info = am.getDeviceConfigurationInfo();
        if (info == null) {
            LogUtils.e(TAG, "[Err] Get Info failed!");
            return false;
        }
    
        int sdkVersion = 0;
        try {
            // Build.VERSION.SDK is a string; if parsing fails the level becomes 0, which makes the
            // check below return false.
            sdkVersion = Integer.parseInt(Build.VERSION.SDK);
        } catch (Exception e) {
            sdkVersion = 0;
            LogUtils.e(TAG, "" + e);
        }
    
        // Accepts any API level above 23, or exactly 23 when the device reports OpenGL ES 3.0 or
        // later (reqGlEsVersion keeps the major version in its upper 16 bits).
        if (sdkVersion > Build.VERSION_CODES.M
                || (sdkVersion == Build.VERSION_CODES.M && info.reqGlEsVersion >= 0x00030000)) {
            return true;
        } else {
            return false;
        }
    }
    
    /**
     * Changes only the passed Parameters object; the change takes effect when startCapture calls
     * camera.setParameters.
     */
    private void setFocusMode(Camera.Parameters parameters) {
        // Focus handling is skipped entirely on this one MODEL value.
        if (!MODEL.equals("Full Android on exynos4412")) {
            String focesMode =  parameters.getFocusMode();
    
            // If continuous-picture is already the current mode, nothing needs changing.
            if (focesMode.equalsIgnoreCase("continuous-picture")) {
                LogUtils.d(TAG, "Default mode is continuous-picture!");
                return;
            }
            
            List<String> supportedFocesModes = parameters.getSupportedFocusModes();
            for (String focus : supportedFocesModes) {
                LogUtils.e(TAG, "focesMode:" + focus);
                if (focus.equals("continuous-picture")) {
                    LogUtils.i(TAG, "Support continuous-picture mode!");
                    parameters.setFocusMode("continuous-picture");
                    return;
                }
            }
        }
    }
    
    /**
     * Sizes each buffer as width × height × bitsPerPixel / 8 from currentCapability and
     * pixelFormat, both set by startCapture. It therefore has to run after startCapture, which
     * surfaceCreated ensures by calling it only while isStartPreviewFlag is clear.
     */
    private void setPreviewCallback() {
        LogUtils.i(TAG, "setPreviewCallback, sdk version:"
                + android.os.Build.VERSION.SDK_INT);
        try {
            if (camera == null) {
                LogUtils.e(TAG, String.format(Locale.US,
                        "Camera not initialized in setPreviewCallback!"
                ));
                return;
            }
            
            // capture buffer ,NUM_CAPTURE_BUFFERS very important.
            int bufSize = currentCapability.width * currentCapability.height
                    * pixelFormat.bitsPerPixel / 8;
            
            // Queue the buffers first and record their size only afterwards, so
            // addCallbackBuffersForCamera still compares against the size of the previous round.
            addCallbackBuffersForCamera(bufSize);
            
            capMemorySize = bufSize;
            ownsBuffers = true;
            // With the buffered variant, the camera fills only queued buffers, which is why
            // onPreviewFrame hands each buffer back after use.
            camera.setPreviewCallbackWithBuffer(this);
        } catch (Exception ex) {
            LogUtils.e(TAG, "Failed in setPreviewCallback!");
            if (LogFile.isOpenLogcat()) {
                Log.e(TAG, "Message" + ex.getMessage());
            }
        }
    }
    
    /**
     * Stops any running or half-set-up capture, releases the camera and clears all fields. It
     * returns 0 on success and -1 if the release throws; in that case freeResource is not run.
     */
    @Override
    public int destroyCapture() {
        LogUtils.i(TAG, "enter destroyCapture!");
    
        captureSysLock.lock();
        try {
            LogUtils.i(TAG, "CaptureSystemRunFlag:" + captureSystemRunFlag
                    + " isRunningFlag:" + isRunning);
            if (captureSystemRunFlag) {
                // stopCapture also runs when only the beauty processor or the surface callback is
                // set up, so those are torn down even if preview never started.
                if (isRunning || beautyProcess != null || localPreview != null) {
                    stopCapture();
                }
    
                try {
                    LogUtils.d(TAG, "before camera.release");
                    if (null != camera) {
                        camera.release();
                        camera = null;
                        nativeContext = 0;
                    } else {
                        LogUtils.d(TAG, "camera already free!");
                    }
                    LogUtils.d(TAG, "after camera.release");
                } catch (Exception ex) {
                    LogUtils.e(TAG, "Failed to delete camera android! Msg: "
                            + ex.getMessage());
                    // The run flag is still cleared, so surface callbacks will not try to restart
                    // preview on a camera whose release failed.
                    captureSystemRunFlag = false;
                    return -1;
                }

                captureSystemRunFlag = false;
            }
            // Runs even when the run flag was already false, so repeated destroy calls just clear
            // the fields again.
            freeResource();
        } finally {
            captureSysLock.unlock();
        }
        LogUtils.i(TAG, "leave destroyCapture!");
        return 0;
    }
    
    /**
     * Before taking the lock, checks the shared support flag. The first call on an unsupported
     * device returns -1, and later calls return 0 without acting. When supported, it stores the
     * levels and starts or stops beautyProcess.
     */
    @Override
    public int enableBeauty(boolean enable, float buffingLevel, float complexionAlpha, Context context) {
        LogUtils.i(TAG, "enable beauty: " + enable);
        if (isSupportBeautyFlag == 0) {
            LogUtils.i(TAG, "System Not Support Beauty!");
            return 0;
        }
        if (isSupportBeautyFlag == -1) {
            // Set to 0 before probing so that a failed probe leaves the flag at unsupported.
            isSupportBeautyFlag = 0;
            boolean isSupportBeautyCurrent = isSupportBeauty(context);
            if (isSupportBeautyCurrent) {
                isSupportBeautyFlag = 1;
            } else {
                LogUtils.i(TAG, "System Not Support Beauty!");
                return -1;
            }
        }
        captureSysLock.lock();
        try {
            enablePreProcess = enable;
            this.buffingLevel = buffingLevel;
            this.complexionAlpha = complexionAlpha;
        
            //stopped , so stop beautySdk
            if (beautyProcess != null && enablePreProcess == false) {
                // Disabling stops the processor and drops it; enablePreProcess is already false,
                // so onPreviewFrame sends raw frames again.
                beautyProcess.stop();
                beautyProcess = null;
            }
        
            if (enable) {
                if (beautyProcess == null) {
                    beautyProcess = new GLBeautyProcessNv21ToNv21();
                    beautyProcess.setOutputCallback(this);
                    // Uses the size from the last startCapture; before any startCapture,
                    // currentCapability still holds its default size.
                    beautyProcess.configureOutputSize(currentCapability.width, currentCapability.height);
                }
                beautyProcess.enableBeauty(true, buffingLevel, complexionAlpha);
                beautyProcess.start();
            }
        } finally {
            captureSysLock.unlock();
        }
        return 0;
    }
    
    /**
     * Returns 0 without acting; the camera comes in through the constructor.
     */
    @Override
    public int initCapture(int device, Context context) {
        return 0;
    }
    
    /**
     * Receives frames back from beautyProcess and forwards them under the same lock that
     * onPreviewFrame holds.
     */
    @Override
    public void onOutputBeautifiedFrame(byte[] data, int length, int format) {
        captureSysLock.lock();
        try {
            // Output that arrives after beauty was disabled or capture stopped is dropped.
            if (enablePreProcess && isRunning) {
                JNIBridge.provideCameraFrame(data, length,
                        format,
                        nativeContext);
            }
        } finally {
            captureSysLock.unlock();
        }
    }
    
    /**
     * Callback method called when preview frame data is available. Will be
     * called for each preview frame when buffers are supplied.
     *
     * @param data  byte[] preview frame
     * @param camDevice The Camera which had triggered this.
     */
    @Override
    public void onPreviewFrame(byte[] data, Camera camDevice) {
        // Runs on each filled callback buffer; everything happens under captureSysLock, so
        // stopCapture cannot null beautyProcess midway through a frame.
        captureSysLock.lock();
        try {
            // default format NV21
            if (localPreview != null && !localPreview.getSurface().isValid()) {
                // Returns without requeueing the buffer.
                LogUtils.d(TAG, "Invalid preview surface!");
                return;
            }
            if (LOGLEVEL > 1) {
                // Resets the shared counter at each multiple of 1800, so the length is logged on
                // the first frame and on every 1800th one after it.
                if (cameraCnt % 1800 == 0) {
                    cameraCnt = 0;
                    LogUtils.i(TAG, "preview frame length:" + (data != null ? data.length : 0));
                }
            }
    
            // Counts frames even when the checks below discard them.
            cameraCnt++;
            
            // Frames that arrive before surfaceChanged sets isRunning, or after stopCapture clears
            // it, are not forwarded or requeued.
            if (!isRunning || data == null || camDevice == null) {
                return;
            }
            
            try {
                // expectedFrameSize comes from startCapture's width × height × bits / 8, so
                // 640x480 at 12 bits per pixel expects 460800 bytes; only frames of exactly that
                // length are used.
                if (data.length == expectedFrameSize) {
                    if (!enablePreProcess || beautyProcess == null) {
                        //using yuv
                        JNIBridge.provideCameraFrame(data, expectedFrameSize,
                                outputPixelForamt, nativeContext);
                    } else {
                        // The beautified result comes back asynchronously through
                        // onOutputBeautifiedFrame rather than being forwarded here.
                        beautyProcess.processNV21(data, data.length);
                    }
                    // Hands the buffer back so the camera can fill it again; only buffers queued
                    // by setPreviewCallback set ownsBuffers.
                    if (ownsBuffers) {
                        camDevice.addCallbackBuffer(data);
                    }
                } else {
                    LogUtils.d(TAG, "err! frame delivered  length " + data.length
                            + " expectedFrameSize="
                            + expectedFrameSize);
                }
            } catch (RuntimeException ex) {
                LogUtils.e(TAG, "Failed in onPreviewFrame RuntimeException!");
            } catch (Exception ex) {
                LogUtils.e(TAG, "Failed in onPreviewFrame!");
            }

        } finally {
            captureSysLock.unlock();
        }
    }
    
    /**
     * Only records the flag; startCapture applies it through controlAutoWihteBalance the next time
     * it runs.
     */
    @Override
    public int openAutoWhiteBalance(boolean enabled) {
        enableWhiteBalance = enabled;
        return 0;
    }
    
    /**
     * stopCapture calls this with false before stopping preview, so the light is off whenever a
     * running capture stops.
     */
    @Override
    public int openFlashLight(boolean enabled) {
        return controlFlashLight(enabled);
    }
    
    @Override
    public int resetCaptureFormat(int width, int height, int maxFPS) {
        return 0;
    }

    @Override
    public int restartCapture() {
        return 0;
    }
    
    @Override
    public void setDeliverFrameType(boolean deliverHw, boolean deliverInter) {
    }
    
    /**
     * Sets the display orientation, converting the rotation for cameras of the ANDROID23 front
     * type. It returns -1 if there is no camera or the camera call throws.
     */
    @Override
    public int setPreviewRotation(int rotation) {
        LogUtils.i(TAG, "SetPreviewRotation start, rotation=" + rotation);
        captureSysLock.lock();
        try {
            if (camera == null) {
                LogUtils.e(TAG,
                        "Camera not initialized in SetPreviewRotation!"
                );
                return -1;
            }
    
            try {
    
                int resultRotation = rotation;
                // Assumes currentDevice is set; after destroyCapture, camera is null first, so
                // this line is not reached.
                if (currentDevice.frontCameraType ==
                        VideoCaptureDeviceInfo.FrontFacingCameraType.ANDROID23) {
                    //ANDROID23
                    if (MODEL.equals("GT-I9001") || MODEL.equals("LG-E730")) {
                        // Mirrors the rotation and turns it half a turn on two models: 90 becomes
                        // (360 - 90 + 180) % 360 = 90, and 0 becomes 180.
                        resultRotation = (360 - rotation + 180) % 360;
                    } else {
                        // Mirrors the rotation: 90 becomes 270, and 0 stays 0 because of the %
                        // 360.
                        resultRotation = (360 - rotation) % 360;
                    }
                }
    
                if (LogFile.isOpenLogcat()) {
                    Log.i(TAG, "SetPreviewRotation 3");
                }
                // Only the on-screen preview orientation changes; frames sent to native code keep
                // the sensor orientation.
                camera.setDisplayOrientation(resultRotation);
            } catch (Exception ex) {
                if (LogFile.isOpenLogcat()) {
                    Log.e(TAG, "Failed in setPreviewCallback!");
                    Log.e(TAG, "Message" + ex.getMessage());
                }
                return -1;
            }
        } finally {
                captureSysLock.unlock();
        }
        LogUtils.i(TAG, "SetPreviewRotation end, rotation=" + rotation);
        return 0;
    }
    
    /**
     * Called by soft device for starting capture
     */
    @Override
    public int startCapture(int width, int height, int maxFPS, int picFormat) {
        // Configures the camera without starting preview; preview starts in surfaceChanged after
        // the renderer surface reports ready. It returns 0 on success, -1 on a missing camera,
        // capability, format or parameters, and -2 if a camera call throws.
        LogUtils.i(TAG, new StringBuilder()
                .append("StartCapture ").append(width).append("x")
                .append(height).append("@")
                .append(maxFPS).append(" previewImageType:").append(picFormat)
                .toString());
        
        captureSysLock.lock();
        try {
            // The beauty processor is prepared even if the camera checks below fail, and it is
            // started only when beauty was enabled earlier.
            if (null == beautyProcess) {
                beautyProcess = new GLBeautyProcessNv21ToNv21();
            }
            beautyProcess.setOutputCallback(this);
            beautyProcess.configureOutputSize(width, height);
            if (enablePreProcess) {
                beautyProcess.enableBeauty(true, buffingLevel, complexionAlpha);
                beautyProcess.start();
            }
            
            // A camera nulled by destroyCapture stops setup here.
            if (camera == null) {
                LogUtils.e(TAG, "Camera not initialized camera"
                        + captureId);
                return -1;
            }
    
    
            if (null == currentCapability) {
                LogUtils.e(TAG,
                        "null == currentCapability in StartCapture!");
                return -1;
            }

            // Stored before any checks so that setPreviewCallback and enableBeauty later size
            // buffers and output from the requested size.
            currentCapability.width = width;
            currentCapability.height = height;
            currentCapability.maxFPS = maxFPS;
    
            // Preview formats are read first so that the chosen format can be validated before any
            // parameter is set.
            List<Integer> formatList = camera.getParameters().getSupportedPreviewFormats();
    
    
            int totalPixelForamt = formatList.size();
            if (totalPixelForamt <= 0) {
                LogUtils.e(TAG,
                        "StartCapture: suport format num: " + totalPixelForamt + "is invalid");
                return -1;
            }
            //检测将要设置的picFormat是否支持
            int currentFormat = checkLocalSupportedFormat(picFormat, formatList);
            
            // The format is chosen first; checkFormatBits then loads its bits per pixel into
            // pixelFormat or falls back to the default.
            LogUtils.i(TAG, "StartCapture: current format:" + currentFormat);
            
            currentFormat = checkFormatBits(currentFormat);
            if (0 == currentFormat) {
                return -1;
            }
    
            Camera.Parameters parameters = camera.getParameters();
    
            if (parameters == null) {
                LogUtils.e(TAG, "start capture! null == parameters!");
                return -1;
            }
    
            // The size is passed through as given; the camera is not asked whether it supports it.
            parameters.setPreviewSize(currentCapability.width, currentCapability.height);
            parameters.setPreviewFormat(currentFormat);
    
            // A single best rate, kept in case the camera offers no rate range or none of its
            // ranges contains maxFPS.
            Integer fps = checkSupportedFps(maxFPS, parameters);
            List<int[]> supportedFps = parameters.getSupportedPreviewFpsRange();
            // Range entries are in thousandths of a frame per second, so 30 fps becomes 30000 for
            // MatchPreviewFpsRange.
            int InputFrameFps = maxFPS * 1000;
            if (supportedFps != null) {
    
                MatchPreviewFpsRange result = new MatchPreviewFpsRange(InputFrameFps, supportedFps)
                        .invoke();
                // If no range contains the requested rate, matching is retried with the nearest
                // listed single rate.
                if (result.getMaxFps() == 0 && fps > 0) {
                    result = new MatchPreviewFpsRange(fps * 1000, supportedFps).invoke();
                }
                // setPreviewFpsRange
                if (result.getMaxFps() > 0) {
                    // The range is set only if one of the tries matched; otherwise the camera
                    // keeps its current range.
                    parameters.setPreviewFpsRange(result.getMinFps(), result.getMaxFps());
                }
            } else if (fps > 0) {
                // The single-rate call is used only when the camera gives no rate ranges.
                LogUtils.i(TAG, "configFps:" + fps + ", InputFrameFps:" + InputFrameFps);
                parameters.setPreviewFrameRate(fps);
            } else {
                LogUtils.i(TAG,
                        "configFps <= 0");
            }
    
            // Android camera setting
            setFocusMode(parameters);
    
            // Uses the flag stored by openAutoWhiteBalance.
            controlAutoWihteBalance(enableWhiteBalance);
            
            LogUtils.i(TAG, "StartCapture! PIXEL_FORMAT:" + PIXEL_FORMAT
                    + " Config PicFormat: "
                    + picFormat + "current PicFormat:" + currentFormat + " pixelFormat.bitsPerPixel:"
                    + pixelFormat.bitsPerPixel);
            // All size, format, rate and focus choices reach the camera here in a single call.
            camera.setParameters(parameters);
            // From here surfaceCreated and surfaceChanged on the local renderer drive buffer setup
            // and preview start.
            localPreview = ViERenderer.getLocalRenderer();
            if (localPreview != null) {
                localPreview.addCallback(this);
            } else {
                LogUtils.e(TAG, "localPreview null!!");
            }
            // current frame size
            int tempSize = width * height * pixelFormat.bitsPerPixel / 8;
            // Cleared so that the next surfaceCreated queues buffers again for the new size.
            isStartPreviewFlag = false;
            // Set last, and under the lock, so onPreviewFrame never compares against a size from
            // half-finished setup.
            expectedFrameSize = tempSize;
            LogUtils.i(TAG, "StartCapture success!");
        } catch (RuntimeException ex) {
            LogUtils.e(TAG, "Failed to start camera RuntimeException");
            return -2;
        } catch (Exception ex) {
            LogUtils.e(TAG, "Failed to start camera");
            return -2;
        } finally {
            captureSysLock.unlock();
        }
        return 0;
    }
    
    /**
     * Stops beauty processing, then preview, then removes the surface callback. It returns -1 if
     * there is no camera or a camera call throws; other exceptions are only logged, and 0 is
     * returned.
     */
    @Override
    public int stopCapture() {
        LogUtils.i(TAG, "Enter java StopCapture! isRunning:" + isRunning);
        
        captureSysLock.lock();
        try {
            // because onopreviewframe maybe use beautyProcess
            if (beautyProcess != null) {
                // Dropped before preview stops and under the lock, so no later frame can reach a
                // stopped processor.
                beautyProcess.stop();
                beautyProcess = null;
            }
            if (camera != null && isRunning) {
                try {
                    // The light is switched off before preview stops.
                    openFlashLight(false);
                    
                    camera.stopPreview();
                    isRunning = false;
                    
                    // Clears the buffered callback, so no further frames arrive after the preview
                    // stops.
                    camera.setPreviewCallbackWithBuffer(null);
                    
                    if (null != localPreview) {
                        localPreview.removeCallback(this);
                    }
                } catch (RuntimeException ex) {
                    LogUtils.e(TAG, "Failed to stop camera RuntimeException");
                    return -1;
                } catch (Exception ex) {
                    LogUtils.e(TAG, "Failed to stop camera");
                    return -1;
                }
            } else if (camera == null) {
                // With no camera, the surface callback is not removed here.
                LogUtils.e(TAG,
                        "camera==null or camera flag not true in StopCapture! flag: "
                                + isRunning);
                return -1;
            } else {
                // Preview is not running, but the callback added by startCapture is removed so a
                // later surface event cannot start preview.
                try {
                    if (null != localPreview) {
                        localPreview.removeCallback(this);
                    }
                } catch (Exception ex) {
                    LogUtils.e(TAG, "Failed to removeCallback!");
                    return -1;
                }
            }
        } catch (RuntimeException ex) {
            LogUtils.e(TAG, "stop camera RuntimeException");
            Log.e(TAG, "Message" + ex.getMessage());
        } catch (Exception ex) {
            LogUtils.e(TAG, "Failed to stop camera");
            Log.e(TAG, "Message" + ex.getMessage());
        } finally {
            captureSysLock.unlock();
        }
        LogUtils.i(TAG, "leave java StopCapture! isRunning:" + isRunning);
        return 0;
    }
    
    /**
     * Starts preview the first time the surface reports a size. Later size changes do nothing
     * while isRunning is set.
     */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        captureSysLock.lock();
        try {
            LogUtils.i(TAG, "enter surfaceChanged, format=" + format + ", widht=" + width
                    + ", height=" + height);
            LogUtils.i(TAG, "isStartPreviewFlag:" + isStartPreviewFlag
                    + " CaptureSystemRunFlag:" + captureSystemRunFlag);
            // The run flag is cleared by destroyCapture, so a surface change after destroy never
            // touches the camera.
            if (captureSystemRunFlag) {
                try {
                    if (camera != null) {
                        if (!isRunning) {
                            LogUtils.i(TAG, "before start preview in surfaceChanged!");
                            // Buffers and display were attached in surfaceCreated, so frames start
                            // arriving at onPreviewFrame once this succeeds.
                            camera.startPreview();
                            LogUtils.i(TAG, "after  start preview in surfaceChanged!");
                            isRunning = true;
                            isStartPreviewFlag = false;
                        }
                    } else {
                        LogUtils.i(TAG,
                                "capture has destory in surfaceChanged!");
                    }
                } catch (Exception ex) {
                    LogUtils.e(TAG, "startPreview Failed in surfaceChanged!");
                    if (LogFile.isOpenLogcat()) {
                        Log.e(TAG, "Message" + ex.getMessage());
                    }
                    return;
                }
            } else {
                LogUtils.i(TAG,
                        "capture system had destroy in surfaceChanged!");
            }
        } finally {
            captureSysLock.unlock();
        }
        LogUtils.i(TAG, "leave surfaceChanged");
    }
    
    /**
     * Stops any running preview, queues callback buffers and attaches the holder as the preview
     * display; surfaceChanged then starts preview. The lock is released before the short sleep, so
     * other callbacks are not blocked during it.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        captureSysLock.lock();
        try {
            LogUtils.i(TAG, "enter surfaceCreated! isRunning:" + isRunning
                    + " isStartPreviewFlag:" + isStartPreviewFlag
                    + " holder:" + holder);
            // Both conditions are needed: the capture must not be destroyed, and setup for this
            // round must not already have been done.
            if (captureSystemRunFlag && !isStartPreviewFlag) {
                if (null != camera) {
                    if (isRunning) {
                        camera.stopPreview();
                        isRunning = false;
                        LogUtils.i(TAG, "stop preview!");
                    }
                    // double judge
                    isStartPreviewFlag = true;
                    // Buffers are queued before the display is attached; a failure here is only
                    // logged inside setPreviewCallback.
                    setPreviewCallback();
                    // Can throw; the Throwable catch then logs and returns before the sleep.
                    camera.setPreviewDisplay(holder);
                    LogUtils.i(TAG, "setPreviewDisplay ok!");
                }
            } else {
                if (!isStartPreviewFlag) {
                    LogUtils.e(TAG,
                            "camera has destroyed in surfaceCreated");
                } else {
                    LogUtils.i(TAG,
                            "now is starting preview, can't repeat start preview!");
                }
                
            }
        } catch (Throwable ex) {
            LogUtils.e(TAG, "Exception in surfaceCreated()");
            return;
        } finally {
            captureSysLock.unlock();
        }
        
        // give the preview display a moment to settle
        try {
            // Runs outside the lock and only on the normal path.
            Thread.sleep(20);
        } catch (InterruptedException e) {
            LogUtils.e(TAG, "sleep  InterruptedException!");
        }
        
        LogUtils.i(TAG, "leave surfaceCreated! ");
    }
    
    /**
     * Only logs; preview is stopped through stopCapture or destroyCapture, not here.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        LogUtils.i(TAG, "surfaceDestroyed! surface:" + this
                + " holder:" + holder);
    }
    
}
