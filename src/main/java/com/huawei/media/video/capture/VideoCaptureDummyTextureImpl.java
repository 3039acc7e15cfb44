/*
 * Runs android.hardware.Camera preview into a SurfaceTexture that nothing draws, so frames reach
 * the app only through the preview callback set on this object. startCapture sets up a GL beauty
 * processor for the requested size, creates the texture, sets camera parameters and starts
 * preview. stopCapture detaches the callback and stops preview, and destroyCapture quits the
 * looper, runs the superclass teardown and releases the texture. Start, stop, restart and rotation
 * changes all run under captureSysLock, which comes from the superclass. The isRunning flag keeps
 * a second start from attaching the preview twice.
 */
package com.huawei.media.video.capture;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Looper;

import com.huawei.media.video.CaptureCapabilityAndroid;
import com.huawei.media.video.LogUtils;
import com.huawei.media.video.VideoCaptureDeviceInfo;
import com.huawei.media.video.gip.GLBeautyProcessNv21ToNv21;
import com.huawei.media.video.gip.GLVideoProcessImpl;

import java.util.concurrent.locks.ReentrantLock;

public class VideoCaptureDummyTextureImpl extends VideoCapturePreviewCallbackImpl {
    private static final String TAG = "hme_engine_java[CamTex]";

    private int configPixelFormat = ImageFormat.NV21;

    // A valid SurfaceTexture is needed for android.hardware.Camera even to listen to preview data.
    private int dummyTextureId = 0x1234ABCD;
    private SurfaceTexture mSurfaceTexture = null;
    /**
     * This is the same Camera handed to the superclass, and restartCapture works on this
     * reference.
     */
    private Camera cameraInfo = null;
    /**
     * Only the second constructor sets this; destroyCapture quits it when it is present.
     */
    private Looper cameraProcessLooper = null;

    public VideoCaptureDummyTextureImpl(int cameraId, long nativeCapture, Camera cameraInfo,
                                        VideoCaptureDeviceInfo.AndroidVideoCaptureDevice dev) {
        super(cameraId, nativeCapture, cameraInfo, dev);
        this.cameraInfo = cameraInfo;
    }

    public VideoCaptureDummyTextureImpl(int cameraId, long nativeCapture, Camera cameraInfo,
                                        VideoCaptureDeviceInfo.AndroidVideoCaptureDevice dev, Looper looper) {
        super(cameraId, nativeCapture, cameraInfo, dev);
        this.cameraInfo = cameraInfo;
        this.cameraProcessLooper = looper;
    }


    @Override
    public int initCapture(int index, Context context) {
        // Returns success without doing anything; all setup waits for startCapture.
        return 0;
    }

    @Override
    public int stopCapture() {
        captureSysLock.lock();

        try {
            LogUtils.i(TAG, "Enter java StopCapture! isRunning:" + isRunning);

            // The processor is stopped and dropped, so the next startCapture builds a fresh one.
            if (beautyProcess != null) {
                beautyProcess.stop();
                beautyProcess = null;
            }

            if (null != camera) {
                /**
                 * Call this when your application no longer needs to receive
                 * PreviewFrame
                 */
                camera.setPreviewCallback(null);
                camera.stopPreview();
                // The flag is cleared only when a camera exists, so the next start attaches the
                // texture and callback again.
                isRunning = false;
            }
        } catch (Exception ex) {
            LogUtils.e(TAG, "camera stop exception, " + ex);
            return -1;
        } finally {
            captureSysLock.unlock();
        }

        return 0;
    }

    @Override
    public int destroyCapture() {
        if (cameraProcessLooper != null) {
            LogUtils.i(TAG, "Quit cameraProcessThread start");
            // quitSafely still handles messages that are already due, then ends the loop; later
            // messages are dropped.
            cameraProcessLooper.quitSafely();
            LogUtils.i(TAG, "Quit cameraProcessThread end");
        }
        int ret = super.destroyCapture();
        // The texture is released after the superclass teardown and set to null, so a later start
        // would create a new one.
        if (mSurfaceTexture != null) {
            mSurfaceTexture.release();
            mSurfaceTexture = null;
        }
        return ret;
    }

    @Override
    public int setPreviewRotation(int rotation) {
        LogUtils.i(TAG, "SetPreviewRotation start, rotation=" + rotation);
        captureSysLock.lock();
        try {
            Camera.Parameters parameters = camera.getParameters();
            parameters.setRotation(rotation);
            camera.setParameters(parameters);
        } catch (Exception ex) {
            LogUtils.e(TAG, "SetPreviewRotation fail..");
        } finally {
            captureSysLock.unlock();
        }
        // Returns 0 even when setting the parameters threw; the failure is only logged.
        return 0;
    }


    @Override
    public int resetCaptureFormat(final int width, final int height, final int maxFPS) {
        // Ignores its arguments and reports success.
        return 0;
    }

    @Override
    public int startCapture(int width, int height, int maxFPS, int previewImageType) {
        LogUtils.i(TAG, "StartCapture width:" + width + " height:" + height + " fps:" + maxFPS
                + " previewImageType:" + previewImageType);

        captureSysLock.lock();
        try {
            if (beautyProcess == null) {
                beautyProcess = new GLBeautyProcessNv21ToNv21();
            }
            // The callback and output size are set on every start, even when an existing processor
            // is reused; beauty runs only when enablePreProcess is set.
            beautyProcess.setOutputCallback(this);
            beautyProcess.configureOutputSize(width, height);
            if (enablePreProcess) {
                beautyProcess.enableBeauty(true);
                beautyProcess.start();
            }
            // The capability is updated before the camera check, so it holds the requested values
            // even if the start fails.
            currentCapability.width = width;
            currentCapability.height = height;
            currentCapability.maxFPS = maxFPS;


            if (camera != null) {
                // Applies the flag stored by openAutoWhiteBalance, so that call takes effect only
                // at the next start.
                controlAutoWihteBalance(enableWhiteBalance);

                if (mSurfaceTexture == null) {
                    mSurfaceTexture = new SurfaceTexture(dummyTextureId);
                    mSurfaceTexture.setOnFrameAvailableListener(null);
                }


                // If preview is already running, the texture, callback and parameters are not
                // applied again, and the method returns 0 with only the recorded size changed.
                if (!isRunning) {
                    try {
                        camera.setPreviewTexture(mSurfaceTexture);
                        /**
                         * Set Preview for calling back photos.
                         */
                        camera.setPreviewCallback(this);
                    } catch (Exception ex) {
                        LogUtils.e(TAG, "startCapture exception:" + ex);
                        return -1;
                    }

                    int result = setParam(configPixelFormat, width, height, maxFPS);
                    if (result != 0) {
                        LogUtils.e(TAG, "setParam err");
                        return -1;
                    }
                    // For example, 640x480 at 12 bits per pixel gives 640*480*12/8 = 460800 bytes
                    // per frame.
                    this.expectedFrameSize = width * height * pixelFormat.bitsPerPixel / 8;
                    try {
                        camera.startPreview();
                    } catch (Exception ex) {
                        LogUtils.e(TAG, "startPreview failed:" + ex);
                        return -1;
                    }
                    // The flag is set only after startPreview succeeds.
                    isRunning = true;
                }
            } else {
                LogUtils.e(TAG, "Camera not initialized camera:" + captureId);
                return -1;
            }
        } catch (RuntimeException ex) {
            // Catches runtime failures from the processor or camera calls that the inner handlers
            // do not cover; finally still releases the lock.
            LogUtils.e(TAG, "startPreview failed:" + ex);
            return -1;
        } finally {
            captureSysLock.unlock();
        }

        return 0;
    }

    @Override
    public void setDeliverFrameType(boolean deliverFrame, boolean deliverTexture) {
    }

    @Override
    public int restartCapture() {
        LogUtils.i(TAG, "restartCapture");
        captureSysLock.lock();
        try {
            // Stops and then restarts preview under the lock, and returns -1 when there is no
            // camera or either call throws.
            if (cameraInfo != null) {
                LogUtils.i(TAG, "stopPreview");
                cameraInfo.stopPreview();
                LogUtils.i(TAG, "startPreview");
                cameraInfo.startPreview();
                LogUtils.i(TAG, "startPreview end.");
            } else {
                LogUtils.i(TAG, "camera is unavailable!");
                return -1;
            }
        } catch (Exception ex) {
            LogUtils.e(TAG, "camera restart exception, " + ex);
            return -1;
        } finally {
            captureSysLock.unlock();
        }
        return 0;
    }

    @Override
    public int openFlashLight(boolean enable) {
        return controlFlashLight(enable);
    }

    @Override
    public int openAutoWhiteBalance(boolean enableWhiteBalance) {
        // Only stores the flag; startCapture applies it.
        this.enableWhiteBalance = enableWhiteBalance;
        return 0;
    }
}
