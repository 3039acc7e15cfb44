/*
 * Drives legacy Camera preview into a SurfaceTexture built on a placeholder texture name, so
 * frames reach this object's preview callback with no on-screen surface. It also sets up the
 * shared beauty processor for their output. startCapture records the requested size and rate,
 * attaches texture and callback, applies parameters through setParam and starts preview once;
 * stopCapture undoes these steps and releases the texture. Every method that touches the camera or
 * processor holds the class-wide VideoCaptureBase.captureSysLock.
 */
package com.huawei.videoengine.capture;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;

import com.huawei.videoengine.LogUtils;
import com.huawei.videoengine.VideoCaptureDeviceInfo;
import com.huawei.videoengine.gip.GLBeautyProcessNv21ToNv21;

public class VideoCaptureDummyTextureImpl extends VideoCapturePreviewCallbackImpl {
    public static final String TAG = "hme_engine_java[CamTex]";
    // fixed config for dummy preview texture
    public int config_PIXEL_FORMAT = ImageFormat.NV21;
    /**
     * startCapture passes this to the SurfaceTexture constructor; no texture with this name is
     * created here.
     */
    public int dummyTextureId = 0x1234ABCD;
    /**
     * Created by startCapture when null, and released and cleared by stopCapture, so each start
     * after a stop gets a fresh one.
     */
    public SurfaceTexture mSurfaceTexture = null;

    public VideoCaptureDummyTextureImpl(int captureId, long native_capturer, Camera camera,
            VideoCaptureDeviceInfo.AndroidVideoCaptureDevice devInfo) {
        super(captureId, native_capturer, camera, devInfo);
    }

    /**
     * Nothing to prepare; the camera comes in through the constructor.
     */
    @Override
    public int initCapture(int index, Context context) {
        return 0;
    }

    @Override
    public int setPreviewRotation(int rotation) {
        // Camera.Parameters.setRotation sets the rotation recorded for captured pictures, not the
        // preview orientation. Failures are only logged, and 0 is returned either way.
        String msg = "SetPreviewRotation start, rotation=" + rotation;
        LogUtils.logger.i(TAG, msg);
        VideoCaptureBase.captureSysLock.lock();
        try {
            Camera.Parameters parameters = camera.getParameters();
            parameters.setRotation(rotation);
            camera.setParameters(parameters);
        } catch (Exception ex) {
            LogUtils.logger.d(TAG, "SetPreviewRotation fail.." );
        } finally {
            VideoCaptureBase.captureSysLock.unlock();
        }

        return 0;
    }

    @Override
    public int startCapture(int width, int height, int frameRate,
            int previewImageType) {
        String msg = "StartCapture width:" + width + " height:"
                + height + " fps:" + frameRate + " previewImageType:"
                + previewImageType;
        LogUtils.logger.i(TAG, msg);
        VideoCaptureBase.captureSysLock.lock();

        try {
            // The processor survives between starts unless stopCapture cleared it. Its output size
            // follows each request, and beauty starts only when enablePreProcess is set.
            if (beautyProcess == null) {
                beautyProcess = new GLBeautyProcessNv21ToNv21();
            }
            beautyProcess.setOutputCallback(this);
            beautyProcess.configureOutputSize(width, height);
            if (enablePreProcess){
                beautyProcess.enableBeauty(true);
                beautyProcess.start();
            }
        }catch(RuntimeException err){
            VideoCaptureBase.captureSysLock.unlock();
            throw err;
        }
        // Recorded before the camera check, so these values stay even when the start fails.
        currentCapability.width = width;
        currentCapability.height = height;
        currentCapability.maxFPS = frameRate;

        try {
            if (camera == null) {
                msg = "Camera not initialized camera:"
                        + this.captureID;
                LogUtils.logger.d(TAG, msg);
                return -1;
            }

            // We can't determine the texture ID here, use a dummy value.
            if (mSurfaceTexture == null) {
                mSurfaceTexture = new SurfaceTexture(dummyTextureId);
            }
            if(mSurfaceTexture == null)
            {
                LogUtils.logger.d(TAG, "SurfaceTexture is null" );
            }

            mSurfaceTexture.setOnFrameAvailableListener(null);

            // When already running, texture, callback and camera parameters are left alone and 0
            // is returned, so a second start only updates currentCapability and the processor.
            if (!this.isRunning) {
                // set preview frame callback
                try {
                    camera.setPreviewTexture(mSurfaceTexture);
                    camera.setPreviewCallback(this);
                } catch (Exception err) {
                    msg = "startCapture exception:" + err;
                    LogUtils.logger.d(TAG, msg);
                    return -1;
                }

                // set preview param(format, frame size, frame rate)
                if ( setParam(config_PIXEL_FORMAT, width, height, frameRate) != 0 ) {
                    LogUtils.logger.d(TAG, "setParam err" );
                    return -1;
                }
                // Bytes expected per frame; at 12 bits per pixel, 640x480 gives 640*480*12/8 =
                // 460800.
                this.expectedFrameSize = width * height * pixelFormat.bitsPerPixel / 8;

                // open camera preview
                try {
                    camera.startPreview();
                } catch (Exception ex) {
                    msg = "startPreview failed:" + ex;
                    LogUtils.logger.d(TAG, msg);
                    return -1;
                }

                // Set only once preview has started, so a failure in any step above leaves
                // isRunning false and the next call repeats the whole setup.
                this.isRunning = true;
            }

        } finally {
            VideoCaptureBase.captureSysLock.unlock();
        }
        return 0;
    }

    @Override
    public int stopCapture() {
        String msg = "Enter java StopCapture! isRunning:" + this.isRunning;
        LogUtils.logger.i(TAG, msg);
        VideoCaptureBase.captureSysLock.lock();
        try {
            // Dropping the processor makes the next startCapture build a new one.
            if (beautyProcess != null) {
                beautyProcess.stop();
                beautyProcess = null;
            }
            if (this.camera != null) {
                this.camera.setPreviewCallback(null);
                this.camera.stopPreview();
                this.isRunning = false;
            }
            if (mSurfaceTexture != null) {
                mSurfaceTexture.release();
                mSurfaceTexture = null;
            }
        } finally {
            VideoCaptureBase.captureSysLock.unlock();
        }
        return 0;
    }

    /**
     * Ignores its arguments and returns 0; the camera keeps the parameters startCapture set.
     */
    @Override
    public int resetCaptureFormat(int width, int height, int frameRate) {
        return 0;
    }

    @Override
    public int openFlashLight(boolean isOpen) {
      return controlFlashLight(isOpen);
    }

    @Override
    public int destroyCapture() {
        return super.destroyCapture();
    }
}
