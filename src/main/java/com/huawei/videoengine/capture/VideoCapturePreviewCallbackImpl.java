/*
 * Drives an Android camera through the legacy Camera API and feeds its preview frames to native
 * code through JNIBridge, optionally passing them through a GL beauty filter first. startCapture
 * only configures the camera and registers this object on the local renderer's SurfaceHolder. The
 * preview itself is set up in surfaceCreated, which attaches the callback buffers and the display,
 * and is begun in surfaceChanged; after that, onPreviewFrame receives frames. Each frame goes
 * straight to JNIBridge.provideCameraFrame, or to the beauty processor, whose output comes back
 * through onOutputBeautifiedFrame. Every entry point, the camera and surface callbacks included,
 * runs under the inherited captureSysLock, and the flags captureSystemRunFlag, isRunning and
 * isStartPreviewFlag coordinate these calls until stopCapture and destroyCapture undo them.
 */
package com.huawei.videoengine.capture;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.os.Build;
import android.util.Log;
import android.view.SurfaceHolder;

import com.huawei.videoengine.CaptureCapabilityAndroid;
import com.huawei.videoengine.JNIBridge;
import com.huawei.videoengine.LogFile;
import com.huawei.videoengine.LogUtils;
import com.huawei.videoengine.ViERenderer;
import com.huawei.videoengine.VideoCapture;
import com.huawei.videoengine.VideoCaptureDeviceInfo;
import com.huawei.videoengine.gip.GLBeautyProcessNv21ToNv21;

import java.util.List;

public class VideoCapturePreviewCallbackImpl extends VideoCaptureBase implements VideoCapture,
    Camera.PreviewCallback, SurfaceHolder.Callback, GLBeautyProcessNv21ToNv21.OutputCallback {

    /**
     * Read only by setPreviewRotation, for its front-camera type; freeResource clears it.
     */
    public VideoCaptureDeviceInfo.AndroidVideoCaptureDevice currentDevice = null;

    /**
     * Holds the width, height and fps requested by startCapture; its width and height also size
     * the callback buffers and the beauty output made in enableBeauty.
     */
    public CaptureCapabilityAndroid currentCapability = null;

    /**
     * Shared scratch filled by PixelFormat.getPixelFormatInfo; after checkFormatBits its
     * bitsPerPixel belongs to the chosen preview format and drives every buffer size computed
     * here.
     */
    public PixelFormat pixelFormat = null;

    public static String TAG = "hme_engine_java[Cam]";

    /**
     * Default format, used by the constructor's check and as the first fallback in
     * checkLocalSupportedFormat.
     */
    public int PIXEL_FORMAT = ImageFormat.NV21;

    /**
     * True from construction until destroyCapture; the surface callbacks do nothing once it is
     * false.
     */
    public boolean captureSystemRunFlag = false;

    /**
     * Bytes per frame, computed in startCapture; onPreviewFrame delivers only frames of exactly
     * this length.
     */
    public int expectedFrameSize = 0;

    public int config_PIXEL_FORMAT = ImageFormat.NV21;

    /**
     * Format code passed to native code with frames that bypass the beauty processor.
     */
    public int outputPixelForamt = 12;

    /**
     * Set in surfaceCreated once buffers and display are attached, and cleared when surfaceChanged
     * starts preview or startCapture runs; it keeps that setup from being repeated.
     */
    public boolean isStartPreviewFlag = false;

    public SurfaceHolder localPreview = null;

    /**
     * Number of buffers queued to the camera, one for each g_buffer field.
     */
    public static final int numCaptureBuffers = 3;

    /**
     * Becomes true once setPreviewCallback has queued its buffers; from then on onPreviewFrame
     * hands each delivered buffer back to the camera.
     */
    public boolean ownsBuffers = false;

    public byte[] g_buffer1;

    public byte[] g_buffer2;

    public byte[] g_buffer3;

    /**
     * Size of the current g_buffer arrays; addCallbackBuffersForCamera reallocates only when the
     * needed size differs from it.
     */
    public int capMemorySize = 0;

    public static int LOGLEVEL = 2;

    /**
     * With LOGLEVEL at 2, VERBOSE is false and DEBUG is true.
     */
    public static boolean VERBOSE = (LOGLEVEL > 2);

    public static boolean DEBUG = (LOGLEVEL > 1);

    public static final String java_version = "LOG-iMedia Video BUSINESS 1.2.3.B010";

    public boolean enablePreProcess = false;

    /**
     * Present only between startCapture or enableBeauty(true) and stopCapture or
     * enableBeauty(false).
     */
    public GLBeautyProcessNv21ToNv21 beautyProcess = null;

    public VideoCapturePreviewCallbackImpl(int cameraId, long nativeFunctions, Camera camera,
            VideoCaptureDeviceInfo.AndroidVideoCaptureDevice device) {
        LogUtils.logger.i(TAG, "enter VideoCapturePreviewCallbackImpl! java version:" + java_version);
        
        // Fields are set under captureSysLock, the same lock every callback takes, so no callback
        // sees them half set.
        this.captureSysLock.lock();
        
        try {
            currentCapability = new CaptureCapabilityAndroid();
            pixelFormat = new PixelFormat();
            this.captureID = cameraId;
            this.nativeContext = nativeFunctions;
            this.camera = camera;
            this.currentDevice = device;
            // Fills pixelFormat for the default format, so bitsPerPixel is usable before
            // startCapture replaces it.
            PixelFormat.getPixelFormatInfo(PIXEL_FORMAT, pixelFormat);
            this.captureSystemRunFlag = true;
            
            // A bitsPerPixel of -1 is only logged; construction still completes, and startCapture
            // repeats the check through checkFormatBits.
            if (pixelFormat.bitsPerPixel == -1)
            {
                LogUtils.logger.d(TAG, "VideoCapturePreviewCallbackImpl fail! not support format:" + PIXEL_FORMAT);
            }
        } finally {
            this.captureSysLock.unlock();
        }
        LogUtils.logger.i(TAG, "VideoCapturePreviewCallbackImpl.java! leave VideoCapturePreviewCallbackImpl!");
    }

    @Override
    public int openFlashLight(boolean isOpen) {
        return controlFlashLight(isOpen);
    }

    @Override
    public int resetCaptureFormat(int width, int height, int maxFPS) {
        // Accepts the request and changes nothing.
        return 0;
    }

    @Override
    public int startCapture(int width, int height, int maxFPS, int previewImageType) {
        LogUtils.logger.i(TAG, "StartCapture " + width + "x" + height + "@" + maxFPS + " previewImageType:" + previewImageType);

        try {
            this.captureSysLock.lock();
            try {
                // The beauty processor is created and sized before the camera checks, so it exists
                // even when startCapture returns -1; stopCapture and destroyCapture release it.
                if (beautyProcess == null) {
                    beautyProcess = new GLBeautyProcessNv21ToNv21();
                }

                beautyProcess.setOutputCallback(this);
                beautyProcess.configureOutputSize(width, height);
                // Filtering starts here only if enableBeauty(true) was called earlier; otherwise
                // the processor waits until it is enabled.
                if (this.enablePreProcess) {
                    beautyProcess.enableBeauty(true);
                    beautyProcess.start();
                }

                if (camera == null) {
                    LogUtils.logger.d(TAG, "Camera not initialized camera" + captureID);
                    return -1;
                }
                if (null == currentCapability)
                {
                    LogUtils.logger.d(TAG, "null == currentCapability in StartCapture!");
                    return -1;
                }
                currentCapability.width = width;
                currentCapability.height = height;
                currentCapability.maxFPS = maxFPS;

                Camera.Parameters provider_parameters = camera.getParameters();
                List<Integer> imageFormatList = provider_parameters.getSupportedPreviewFormats();
                int formatCount = imageFormatList.size();
                if (formatCount <= 0) {
                    LogUtils.logger.d(TAG, "StartCapture: suport format num: " + formatCount + "is invalid");
                    return -1;
                }

                // Returns the requested type if the camera lists it, else the default format, else
                // the camera's last listed format.
                int currentFormat = checkLocalSupportedFormat(previewImageType, imageFormatList);
                LogUtils.logger.i(TAG, "StartCapture: current format:" + currentFormat);

                // Also reloads pixelFormat for the chosen format; a result of 0 means not even
                // NV21 has a known bit depth.
                int outputFormatSupport = checkFormatBits(currentFormat);
                if (0 == outputFormatSupport) {
                    return -1;
                }

                Camera.Parameters myParameters = camera.getParameters();
                if (null == myParameters) {
                    LogUtils.logger.d(TAG, "start capture! null == parameters!");
                    return -1;
                }
                myParameters.setPreviewSize(currentCapability.width, currentCapability.height);
                myParameters.setPreviewFormat(outputFormatSupport);

                // Used when the camera reports no fps ranges, or no range holds maxFPS.
                Integer configFps = checkSupportedFps(maxFPS, myParameters);

                // Ranges are given in thousandths of a frame per second, hence maxFPS * 1000.
                List iFpsList = myParameters.getSupportedPreviewFpsRange();
                int InputFrameFps = maxFPS * 1000;

                if (null != iFpsList) {
                    // Example: with maxFPS 25 and the ranges [15000,30000] and [30000,30000], the
                    // first range is picked; if no range holds 25000, the search is repeated with
                    // the nearest discrete rate from checkSupportedFps.
                    MatchPreviewFpsRange match = new MatchPreviewFpsRange(InputFrameFps, iFpsList).invoke();
                    if (match.getMaxFps() == 0 && configFps > 0) {
                        match = new MatchPreviewFpsRange(configFps * 1000, iFpsList).invoke();
                    }
                    if (match.getMaxFps() > 0) {
                        myParameters.setPreviewFpsRange(match.getMinFps(), match.getMaxFps());
                    }
                } else if (configFps > 0) {
                    LogUtils.logger.i(TAG, "configFps:" + configFps + ", InputFrameFps:" + InputFrameFps);
                    myParameters.setPreviewFrameRate(configFps);
                } else {
                    LogUtils.logger.i(TAG, "configFps <= 0");
                }

                setFocusMode(myParameters);

                LogUtils.logger.i(TAG, "StartCapture! PIXEL_FORMAT:" + PIXEL_FORMAT + " Config PicFormat: "
                        + previewImageType + "current PicFormat:" + outputFormatSupport
                        + " pixelFormat.bitsPerPixel:" + pixelFormat.bitsPerPixel);

                // All settings reach the camera in this one call; a combination the camera rejects
                // surfaces as a RuntimeException, which is rethrown below.
                camera.setParameters(myParameters);

                // Preview is not started here. Registering on the renderer's holder lets
                // surfaceCreated and surfaceChanged set it up and start it, and with no holder
                // nothing in this class calls startPreview.
                localPreview = ViERenderer.getLocalRenderer();

                if (localPreview != null) {
                    localPreview.addCallback(this);
                } else {
                    LogUtils.logger.d(TAG, "localPreview null!!");
                }

                // now start capture
                int bufSize = width * height * pixelFormat.bitsPerPixel / 8;
                // Clearing the flag lets the next surfaceCreated rebuild the buffers for the new
                // size.
                isStartPreviewFlag = false;
                // Example: 640x480 at 12 bits per pixel expects 640*480*12/8 = 460800 bytes per
                // frame.
                expectedFrameSize = bufSize;
                config_PIXEL_FORMAT = outputFormatSupport;
            } finally {
                this.captureSysLock.unlock();
            }
        } catch (RuntimeException e) {
            // Runtime exceptions, including those from the Camera API, propagate to the caller;
            // any other exception becomes -2.
            throw e;
        } catch (Exception e) {
            LogUtils.logger.d(TAG, "Failed to start camera");
            return -2;
        }
        
        LogUtils.logger.i(TAG, "StartCapture success!");
        return 0;
    }

    @Override
    public int stopCapture() {
        LogUtils.logger.i(TAG, "Enter java StopCapture! isRunning:" + isRunning);

        this.captureSysLock.lock();
        try {
            // The beauty processor is stopped and dropped first, so a later start or enableBeauty
            // builds a new one.
            if (beautyProcess != null) {
                beautyProcess.stop();
                beautyProcess = null;
            }

            if (camera != null && isRunning) {
                try {
                    openFlashLight(false);
                    camera.stopPreview();
                    // isRunning is cleared while the lock is held, so an onPreviewFrame waiting on
                    // the lock finds it false and drops its frame.
                    isRunning = false;
                    camera.setPreviewCallbackWithBuffer(null);
                    if (localPreview != null) {
                        localPreview.removeCallback(this);
                    }
                } catch (RuntimeException e) {
                    throw e;
                } catch (Exception ex) {
                    LogUtils.logger.d(TAG, "Failed to stop camera");
                    return -1;
                }
            } else if (camera == null) {
                LogUtils.logger.d(TAG, "camera==null or camera flag not true in StopCapture! flag: " + isRunning);
                return -1;
            } else {
                // camera exists but preview is not running: only detach the surface callback
                try {
                    if (localPreview != null) {
                        localPreview.removeCallback(this);
                    }
                } catch (Exception ex) {
                    LogUtils.logger.d(TAG, "Failed to removeCallback!");
                    return -1;
                }
            }

        } catch (RuntimeException e) {
            LogUtils.logger.d(TAG, "stop camera RuntimeException");
            throw e;
        } catch (Exception ex) {
            // Exceptions that are not runtime exceptions are logged, and the method still returns
            // 0.
            LogUtils.logger.d(TAG, "Failed to stop camera");
            Log.e(TAG, "Message" + ex.getMessage());
        } finally {
            this.captureSysLock.unlock();
        }

        LogUtils.logger.i(TAG, "leave java StopCapture! isRunning:" + isRunning);
        return 0;
    }

    @Override
    public int setPreviewRotation(int rotation) {
        LogUtils.logger.i(TAG, "SetPreviewRotation start, rotation=" + rotation);

        this.captureSysLock.lock();
        try {
            if (camera == null) {
                LogUtils.logger.d(TAG, "Camera not initialized in SetPreviewRotation!");
                return -1;
            }

            final boolean cameraRunning = isRunning;
            int resultRotation = 0;
            // Front cameras of the Android23 type invert the angle, so 90 becomes (360-90)%360 =
            // 270. The two named models add 180, so 90 stays (360-90+180)%360 = 90. All other
            // cameras use the value as given.
            if (currentDevice.frontCameraType 
                == com.huawei.videoengine.VideoCaptureDeviceInfo.FrontFacingCameraType.Android23) {
                if (!(VideoCaptureBase.model.equals("GT-I9001") || VideoCaptureBase.model.equals("LG-E730"))) {
                    resultRotation = (360 - rotation) % 360;
                } else { 
                    resultRotation = (360 - rotation + 180) % 360;
                }
            } else { 
                resultRotation = rotation;
            }
            if (LogFile.bOpenLogcat) {
                Log.i(TAG, "SetPreviewRotation 3");
            }
            camera.setDisplayOrientation(resultRotation);

        } catch (Exception ex) {
            if (LogFile.bOpenLogcat) {
                Log.e(TAG, "Failed in setPreviewCallback!");
            }
            if (LogFile.bOpenLogcat) {
                Log.e(TAG, "Message" + ex.getMessage());
            }
            return -1;
        } finally {
            this.captureSysLock.unlock();
        }
        LogUtils.logger.i(TAG, "SetPreviewRotation end, rotation=" + rotation);
        return 0;
    }

    @Override
    public int destroyCapture() {
        LogUtils.logger.i(TAG, "enter destroyCapture!");
        this.captureSysLock.lock();
        try {
            LogUtils.logger.i(TAG, "CaptureSystemRunFlag:" + captureSystemRunFlag + " isRunningFlag:" + isRunning);
            // Camera release runs once: captureSystemRunFlag is cleared on success and on failure
            // alike, so a second call goes straight to freeResource.
            if (captureSystemRunFlag) {
                // stopCapture takes captureSysLock again while this method holds it, which relies
                // on the lock being re-entrant.
                if (isRunning || beautyProcess != null || localPreview != null) {
                    stopCapture();
                }
                
                try {
                    LogUtils.logger.d(TAG, "before camera.release");
                    if (camera != null) {
                        camera.release();
                        camera = null;
                        nativeContext = 0;
                    } else {
                        LogUtils.logger.d(TAG, "camera already free!");
                    }

                    LogUtils.logger.d(TAG, "after camera.release");
                } catch (Exception ex) {
                    LogUtils.logger.d(TAG, "Failed to delete camera android! " + "Msg: " + ex.getMessage());
                    // On a release failure the method returns -1 without calling freeResource, so
                    // the other fields stay set.
                    this.captureSystemRunFlag = false;
                    return -1;
                }

                this.captureSystemRunFlag = false;
            }

            // Runs even when the capture system was already down, so repeated calls reset every
            // field again.
            freeResource();

        } finally {
            this.captureSysLock.unlock();
        }

        LogUtils.logger.i(TAG, "leave destroyCapture!");

        return 0;
    }

    @Override
    public int initCapture(int cameraId, Context context) {
        // Does nothing; setup happens in the constructor.
        return 0;
    }

    @Override
    public int enableBeauty(boolean enable) {
        LogUtils.logger.i(TAG, "enable beauty: " + enable);
        this.captureSysLock.lock();
        try {
            // The flag is stored even when there is no processor, so a later startCapture starts
            // filtering.
            this.enablePreProcess = enable;
            if (beautyProcess != null && (!enable)) {
                beautyProcess.stop();
                beautyProcess = null;
            }

            if (enable) {
                if (beautyProcess == null) {
                    beautyProcess = new GLBeautyProcessNv21ToNv21();
                    beautyProcess.setOutputCallback(this);
                    // Sized to the resolution stored by the last startCapture.
                    beautyProcess.configureOutputSize(currentCapability.width, currentCapability.height);
                }

                beautyProcess.enableBeauty(true);
                // start is called on every enable, including when the processor was already
                // running.
                beautyProcess.start();
            }
        } finally {
            this.captureSysLock.unlock();
        }

        return 0;
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        this.captureSysLock.lock();
        try {
            // Frames are dropped while a local preview surface exists but is no longer valid.
            if (localPreview != null && !localPreview.getSurface().isValid()) {
                LogUtils.logger.d(TAG, "Invalid preview surface!");
                return;
            }

            if (VERBOSE) {
                LogUtils.logger.d(TAG, "preview frame length " + data.length + " nativeContext=" + this.nativeContext);
            }

            // Here camera is the callback's parameter, which hides the field, so the buffer goes
            // back to the camera that delivered it.
            if (isRunning && data != null && camera != null) {
                try {
                    // Frames whose length differs from expectedFrameSize are logged and are
                    // neither delivered nor requeued.
                    if (data.length == expectedFrameSize) {
                        if (this.enablePreProcess && beautyProcess != null) {
                            // Filtered output reaches native code through onOutputBeautifiedFrame
                            // instead of here.
                            beautyProcess.processNV21(data, data.length);
                        } else {
                            JNIBridge.provideCameraFrame(data,
                                    expectedFrameSize, outputPixelForamt,
                                    this.nativeContext);
                        }

                        if (VERBOSE) {
                            LogUtils.logger.d(TAG, "frame delivered");
                        }

                        // Requeueing keeps the three buffers circulating; once all three are held,
                        // the camera has no buffer left to fill.
                        if (ownsBuffers) {
                            camera.addCallbackBuffer(data);
                        }
                    } else {
                        LogUtils.logger.d(TAG, "err! frame delivered  length " + data.length
                                + " expectedFrameSize=" + expectedFrameSize);
                    }

                } catch (RuntimeException e) {
                    throw e;
                } catch (Exception ex) {
                    LogUtils.logger.d(TAG, "Failed in onPreviewFrame!");
                    return;
                }
            }

        } finally {
            this.captureSysLock.unlock();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        this.captureSysLock.lock();

        try {
            LogUtils.logger.i(TAG, "enter surfaceChanged, format=" + format + ", widht="
                    + width + ", height=" + height);

            LogUtils.logger.i(TAG, "isStartPreviewFlag:" + isStartPreviewFlag + " CaptureSystemRunFlag:"
                    + captureSystemRunFlag);

            if (captureSystemRunFlag) {
                try {
                    if (camera != null) {
                        // This is the only place preview is started, and it expects surfaceCreated
                        // to have attached the buffers and the display.
                        if (!isRunning) {
                            LogUtils.logger.i(TAG, "before start preview in surfaceChanged!");
                            camera.startPreview();
                            LogUtils.logger.i(TAG, "after  start preview in surfaceChanged!");
                            isRunning = true;
                            // Clearing the flag lets a later surfaceCreated rebuild the buffers
                            // and the display.
                            isStartPreviewFlag = false;
                        }
                    } else {
                        LogUtils.logger.i(TAG, "capture has destory in surfaceChanged!");
                    }
                } catch (Exception ex) {
                    // On failure isRunning stays false, so a later surfaceChanged tries again.
                    LogUtils.logger.d(TAG, "startPreview Failed in surfaceChanged!");
                    if (LogFile.bOpenLogcat) {
                        Log.e(TAG, "Message" + ex.getMessage());
                    }
                    return;
                }
            } else {
                LogUtils.logger.i(TAG, "capture system had destroy in surfaceChanged!");
            }
        } finally {
            this.captureSysLock.unlock();
        }
        LogUtils.logger.i(TAG, "leave surfaceChanged");
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        this.captureSysLock.lock();

        try {
            LogUtils.logger.i(TAG, "enter surfaceCreated! isRunning:" + isRunning + " isStartPreviewFlag:"
                    + isStartPreviewFlag + " holder:" + holder);

            // Setup runs once per start: isStartPreviewFlag blocks repeats until surfaceChanged or
            // startCapture clears it.
            if ((captureSystemRunFlag) && (!isStartPreviewFlag)) {
                if (camera != null) {
                    // A running preview is stopped before its buffers and display are replaced;
                    // surfaceChanged restarts it.
                    if (isRunning) {
                        camera.stopPreview();
                        isRunning = false;
                        LogUtils.logger.i(TAG, "stop preview!");
                    }

                    isStartPreviewFlag = true;

                    // The buffers and the callback are attached before the display, and both
                    // before startPreview in surfaceChanged.
                    setPreviewCallback();
                    camera.setPreviewDisplay(holder);
                    LogUtils.logger.i(TAG, "setPreviewDisplay ok!");
                }
            } else if (!isStartPreviewFlag) {
                LogUtils.logger.d(TAG, "camera has destroyed in surfaceCreated");
            } else { // 已经在开始预览
                LogUtils.logger.i(TAG, "now is starting preview, can't repeat start preview!");
            }
        } catch (Throwable t) {
            // Any Throwable, such as a failed setPreviewDisplay, is logged and also skips the
            // pause below.
            LogUtils.logger.d(TAG, "Exception in surfaceCreated()");
            return;
        } finally {
            this.captureSysLock.unlock();
        }

        try {
            // Pauses 20 ms after the lock is released; an interrupt ends the pause early and is
            // swallowed.
            Thread.sleep(20);
        } catch (InterruptedException ex) {
        }

        LogUtils.logger.i(TAG, "leave surfaceCreated! ");
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        LogUtils.logger.i(TAG, "surfaceDestroyed! surface:" + this + " holder:" + holder);
    }

    @Override
    public void onOutputBeautifiedFrame(byte[] buffer, int length, int format) {
        this.captureSysLock.lock();
        try {
            // Output is discarded once beauty is disabled or the preview has stopped; the format
            // is whatever the processor reports, not outputPixelForamt.
            if (this.enablePreProcess && isRunning) {
                JNIBridge.provideCameraFrame(buffer, length, format, nativeContext);
            }

        } finally {
            this.captureSysLock.unlock();
        }
    }

    private void setPreviewCallback() {
        LogUtils.logger.i(TAG, "setPreviewCallback, sdk version:" + Build.VERSION.SDK_INT);
        try {
            if (camera == null) {
                LogUtils.logger.d(TAG, "Camera not initialized in setPreviewCallback!");
                return;
            }

            int bufSize;
            // Sized from the requested resolution and the chosen format's bit depth, so it matches
            // the expectedFrameSize computed in startCapture.
            bufSize = currentCapability.width * currentCapability.height * pixelFormat.bitsPerPixel / 8;

            // Buffers are queued before capMemorySize is updated, so the check inside compares
            // against the previous size.
            addCallbackBuffersForCamera(bufSize);

            capMemorySize = bufSize;
            ownsBuffers = true;
            // Registered last, so the camera already has buffers when it starts delivering frames.
            camera.setPreviewCallbackWithBuffer(this);
        } catch (Exception ex) {
            LogUtils.logger.d(TAG, "Failed in setPreviewCallback!");
            if (LogFile.bOpenLogcat) {
                Log.e(TAG, "Message" + ex.getMessage());
            }
        }
    }

    /**
     * Drops every reference to the camera, the surface holder and the buffers; setting
     * capMemorySize to 0 forces new buffers on the next setup.
     */
    private void freeResource() {
        currentCapability = null;
        localPreview = null;

        captureID = 0;
        nativeContext = 0;
        currentDevice = null;
        pixelFormat = null;
        camera = null;
        g_buffer1 = null;
        g_buffer2 = null;
        g_buffer3 = null;
        capMemorySize = 0;
    }

    /**
     * Returns maxFPS if it is listed, otherwise the closest listed rate with ties going to the
     * earlier one; it returns -1 when the camera gives no list and maxFPS for an empty list.
     * Example: for maxFPS 25 with rates 15, 24 and 30, 15 is taken first with a difference of 10,
     * 24 replaces it with a difference of 1, and 30 (difference 5) does not, so the result is 24.
     */
    private Integer checkSupportedFps(final int maxFPS, Camera.Parameters params) {
        Integer configFps = maxFPS;
        Integer fpsDiff = 0;
        List<Integer> supportFps = params.getSupportedPreviewFrameRates();

        if (null == supportFps) {
            return -1;
        }

        for (Integer fps : supportFps) {
            if (maxFPS == fps) {
                configFps = maxFPS;
                break;
            }

            Integer tempDif = Math.abs(maxFPS - fps);

            // fpsDiff 0 marks that nothing is chosen yet; a real difference of 0 never reaches
            // this point, because exact matches break out above.
            if (fpsDiff == 0) {
                configFps = fps;
                fpsDiff = tempDif;

                continue;
            }

            if (fpsDiff > tempDif) {
                configFps = fps;
                fpsDiff = tempDif;
            }
        }

        return configFps;
    }

    private void setFocusMode(Camera.Parameters params) {
        int sdkVersion = Build.VERSION.SDK_INT;
        // This model keeps its default focus mode.
        if (VideoCaptureBase.model.equals("Full Android on exynos4412")) {
            return;
        }
        String mode = params.getFocusMode();
        if (mode.equalsIgnoreCase("continuous-picture")) {
            LogUtils.logger.d(TAG, "Default mode is continuous-picture!");
            return;
        }
        List<String> modes = params.getSupportedFocusModes();

        for (String m : modes) {
            LogUtils.logger.d(TAG, "focesMode:" + m);

            if (m.equals("continuous-picture")) {
                LogUtils.logger.i(TAG, "Support continuous-picture mode!");
                // Only params changes here; the new mode takes effect when startCapture calls
                // setParameters.
                params.setFocusMode("continuous-picture");
                break;
            }
        }
    }

    private int checkLocalSupportedFormat(int configFormat, List<Integer> imageFormatList) {
        int currentFormat;
        int formatCount = imageFormatList.size();
        LogUtils.logger.d(TAG, "checkLocalSupportedFormat: support format num:" + formatCount);

        //现将配置值作为默认值
        currentFormat = configFormat;

        boolean isSupported = false;
        for (Integer format : imageFormatList) {
            LogUtils.logger.d(TAG, "checkLocalSupportedFormat: suport format:" + format);

            if (format == currentFormat)
            {
                isSupported = true;
            }
        }

        //如果不支持配置值，尝试使用默认格式，若仍不支持则使用支持列表中的最后一个
        if (!isSupported)
        {
            LogUtils.logger.d(TAG, "checkLocalSupportedFormat: not support config format: " + currentFormat);

            currentFormat = PIXEL_FORMAT;
            // lastFormat ends as the list's last entry; the default is only its starting value for
            // an empty list, which startCapture rules out.
            int lastFormat = currentFormat;

            for (Integer format : imageFormatList) {
                LogUtils.logger.d(TAG, "checkLocalSupportedFormat: suport format:" + format);

                if (format == currentFormat)
                {
                    isSupported = true;
                }

                lastFormat = format;
            }

            if (!isSupported)
            {
                LogUtils.logger.d(TAG, "checkLocalSupportedFormat: not support default format: " + currentFormat);
                // Example: if the camera lists only YV12 and the config asks for YUY2, neither
                // YUY2 nor NV21 matches, so YV12 is returned.
                currentFormat = lastFormat;
            }
        }

        return currentFormat;
    }

    /**
     * Among the fps ranges that contain configFps, given in thousandths, it picks the one whose
     * lower bound lies closest below configFps; minFps and maxFps stay 0 when no range contains
     * it.
     */
    private static class MatchPreviewFpsRange {
        public int configFps;
        public List<int[]> fpsRange;
        public int minFps;
        public int maxFps;

        public MatchPreviewFpsRange(int inputFrameFps, List<int[]> iFpsList) {
            this.configFps = inputFrameFps;
            this.fpsRange = iFpsList;
        }

        public int getMinFps() {
            return minFps;
        }

        public int getMaxFps() {
            return maxFps;
        }

        public MatchPreviewFpsRange invoke() {
            minFps = 0;
            maxFps = 0;
            // Starting bound: a range is taken only if configFps is less than 30000, that is 30
            // fps, above its lower bound.
            int swap = 30*1000;

            for (int index = 0; index < fpsRange.size(); index++) {
                int[] range = fpsRange.get(index);

                // Example: with configFps 25000 and the ranges [15000,30000], [24000,30000] and
                // [30000,30000], the third is skipped, the deltas are 10000 and 1000, and
                // 24000-30000 wins.
                if (configFps < range[0] || configFps > range[1]) {
                    continue;
                }

                int delta = configFps - range[0];

                // The strict comparison keeps the earlier range on ties.
                if (delta < swap) {
                    swap    = delta;
                    minFps = range[0];
                    maxFps = range[1];
                }
            }

            return this;
        }
    }

    /**
     * Overwrites the shared pixelFormat, so bitsPerPixel afterwards describes the returned format
     * and sizes all later buffers.
     */
    private int checkFormatBits(int format) {
        PixelFormat.getPixelFormatInfo(format, pixelFormat);

        //如果不支持该格式，尝试使用默认格式，若仍不支持则返回0
        if (pixelFormat.bitsPerPixel == -1) {
            LogUtils.logger.i(TAG, "start capture! not support format:" + format);

            format = ImageFormat.NV21;
            PixelFormat.getPixelFormatInfo(format, pixelFormat);
            if (pixelFormat.bitsPerPixel == -1)
            {
                LogUtils.logger.d(TAG,"start capture! not support format:NV21");
                // 0 is the failure value startCapture checks for.
                format = 0;
            }
        }

        return format;
    }

    /**
     * Queues the three g_buffer arrays to the camera, reusing them when capMemorySize already
     * equals bufSize. Example: the first 640x480 call at 12 bits per pixel allocates three arrays
     * of 460800 bytes, and a later call with the same size queues the same arrays again.
     */
    private void addCallbackBuffersForCamera(int bufSize) {
        byte[] buffer = null;
        for (int i = 0; i < numCaptureBuffers; i++) {
            if (0 == i) {
                if (capMemorySize != bufSize) {
                    g_buffer1 = new byte[bufSize];
                }

                buffer = g_buffer1;
            } else if (1 == i) {
                if (capMemorySize != bufSize) {
                    g_buffer2 = new byte[bufSize];
                }
                buffer = g_buffer2;

            } else {
                if (capMemorySize != bufSize) {
                    g_buffer3 = new byte[bufSize];
                }
                buffer = g_buffer3;
            }

            // buffer is null only when the size is unchanged but the array was never allocated,
            // such as bufSize 0 with capMemorySize 0.
            if (buffer == null) {
                LogUtils.logger.d(TAG, "null == buffer in local setPreviewCallback!");
            } else {
                LogUtils.logger.d(TAG, "start malloc buf! bufSize: " + bufSize + " i: " + i);
                camera.addCallbackBuffer(buffer);
            }
        }
    }
}
