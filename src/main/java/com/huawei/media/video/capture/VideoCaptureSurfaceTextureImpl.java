/*
 * Runs an Android camera preview through a GL processing pipeline and hands each processed frame
 * to native code. The constructor wires a GLCameraProcess that reads an external OES texture and
 * outputs a texture. startCapture sizes and starts that pipeline, then posts work to its queue
 * that binds the camera to the pipeline's shared SurfaceTexture and starts the preview. Each new
 * camera frame is latched on that same queue and processed, and the result comes back through
 * processCallback to JNIBridge, tagged with nativeContext. The lifecycle methods share
 * captureSysLock and the isRunning flag, and destroyCapture must come last because it releases the
 * camera.
 */
package com.huawei.media.video.capture;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.opengl.EGLContext;
import android.util.Log;

import com.huawei.media.video.JNIBridge;
import com.huawei.media.video.LogFile;
import com.huawei.media.video.VideoCapture;
import com.huawei.media.video.VideoCaptureDeviceInfo;
import com.huawei.media.video.gip.GLCameraProcess;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Locale;

public class VideoCaptureSurfaceTextureImpl extends VideoCaptureBase implements VideoCapture {
    public static final String TAG = "hme_engine_java";
    /**
     * Passed as the pixel-format argument to the base class's setParam whenever the preview is
     * started.
     */
    public int config_PIXEL_FORMAT = 17;
    public GLCameraProcess cameraProcess;
    private VideoCaptureDeviceInfo.AndroidVideoCaptureDevice currentDevice;

    /**
     * Stores the native handle and camera under captureSysLock and builds the GL pipeline, but
     * opens no preview until startCapture.
     */
    public VideoCaptureSurfaceTextureImpl(int capId, long ctx, Camera m_camera, VideoCaptureDeviceInfo.AndroidVideoCaptureDevice device) {
        Log.i(TAG, "CREATE capture");
        captureSysLock.lock();
        try {
            this.captureId = capId;
            this.nativeContext = ctx;
            this.camera = m_camera;
            this.currentDevice = device;
            // processCallback is a field initializer, so it has already run and is non-null here,
            // even though it is declared further down.
            this.cameraProcess = new GLCameraProcess(this.processCallback, GLCameraProcess.InputFormat.INPUT_FORMAT_OES_TEXTURE);
            this.cameraProcess.setOutputFormat(GLCameraProcess.OutputFormat.TEXTURE);
        } finally {
            captureSysLock.unlock();
        }
    }

    @Override
    public int initCapture(int m_capability, Context appContext) {
        return 0;
    }

    /**
     * Always returns 0. Camera release errors are only printed.
     */
    @Override
    public int destroyCapture() {
        captureSysLock.lock();
        try {
            if (this.isRunning) {
                stopCapture();
            } else {
                // The pipeline may have been started by startCapture before its queued task set
                // isRunning, so it is stopped even when not running.
                this.cameraProcess.stopProcess();
            }
            try {
                if (this.camera != null) {
                    this.camera.release();
                    this.camera = null;
                    // The native handle is cleared along with the camera, so any later native
                    // callback from this object carries 0.
                    this.nativeContext = 0;
                } else if (LogFile.isOpenLogcat()) {
                    Log.d(TAG, "camera already free!");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return 0;
        } finally {
            captureSysLock.unlock();
        }
    }

    /**
     * Returns -1 only when there is no camera. A return of 0 means the preview start was queued,
     * not that it succeeded.
     */
    @Override
    public int startCapture(int width, int height, int maxFramerate, int deviceDirection) {
        Log.i(TAG, "startCapture: " + width + "x" + height + "@" + maxFramerate);
        try {
            captureSysLock.lock();
            // The output size is set before startProcess so the pipeline starts at the requested
            // dimensions.
            this.cameraProcess.setOutputSize(width, height);
            this.cameraProcess.startProcess();
            if (this.camera != null) {
                final int i = width;
                final int i2 = height;
                final int i3 = maxFramerate;
                // The task runs on the pipeline's own thread, so it takes captureSysLock again
                // rather than relying on the caller's lock.
                this.cameraProcess.runOnQueue(new Runnable() {

                    public void run() {
                        Log.i(VideoCaptureSurfaceTextureImpl.TAG, "setPreviewTexture");
                        // The listener is attached before the camera is bound, so frames from the
                        // first preview are not missed.
                        VideoCaptureSurfaceTextureImpl.this.cameraProcess.getSharedSurfaceTexture().setOnFrameAvailableListener(VideoCaptureSurfaceTextureImpl.this.onFrameAvailableListener);
                        captureSysLock.lock();
                        try {
                        // The isRunning check keeps a second startCapture from rebinding and
                        // restarting a preview that is already running. A null camera means
                        // destroyCapture ran first.
                        if (VideoCaptureSurfaceTextureImpl.this.camera != null && !VideoCaptureSurfaceTextureImpl.this.isRunning) {
                            try {
                                VideoCaptureSurfaceTextureImpl.this.camera.setPreviewTexture(VideoCaptureSurfaceTextureImpl.this.cameraProcess.getSharedSurfaceTexture());
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            VideoCaptureSurfaceTextureImpl.this.setupCameraParam(i, i2, i3);
                            VideoCaptureSurfaceTextureImpl.this.camera.startPreview();
                            Log.i(VideoCaptureSurfaceTextureImpl.TAG, "start preview");
                            VideoCaptureSurfaceTextureImpl.this.isRunning = true;
                        }
                        } finally {
                            captureSysLock.unlock();
                        }
                    }
                });
                return 0;
            }
            if (LogFile.isOpenLogcat()) {
                Log.e(TAG, String.format(Locale.US, "Camera not initialized %d", Integer.valueOf(this.captureId)));
            }
            return -1;
        } finally {
            captureSysLock.unlock();
        }
    }

    /**
     * Frames can arrive on any thread, so each one is posted to the pipeline queue, where the GL
     * context that owns the texture is used.
     */
    public SurfaceTexture.OnFrameAvailableListener onFrameAvailableListener = new SurfaceTexture.OnFrameAvailableListener() {

        @Override // android.graphics.SurfaceTexture.OnFrameAvailableListener
        public void onFrameAvailable(final SurfaceTexture surfaceTexture) {
            VideoCaptureSurfaceTextureImpl.this.cameraProcess.runOnQueue(new Runnable() {

                public void run() {
                    SurfaceTexture texture = surfaceTexture;
                    if (texture != null) {
                        // Latches the newest camera image into the OES texture before it is
                        // processed.
                        texture.updateTexImage();
                    }
                    VideoCaptureSurfaceTextureImpl.this.cameraProcess.processOESTexture(VideoCaptureSurfaceTextureImpl.this.cameraProcess.getTextureID4surfaceTexture());
                }
            });
        }
    };
    /**
     * Delivery path back to native code: a direct buffer, a byte array or a shared GL texture.
     * Each one passes nativeContext so the native side can find its capturer.
     */
    public GLCameraProcess.Callback processCallback = new GLCameraProcess.Callback() {

        @Override // com.huawei.media.video.gip.GLCameraProcess.Callback
        public void onProcessEnd(Buffer buffer, int stride) {
            JNIBridge.provideCameraFrameBuffer((ByteBuffer) buffer, stride, 0, VideoCaptureSurfaceTextureImpl.this.nativeContext);
        }

        @Override // com.huawei.media.video.gip.GLCameraProcess.Callback
        public void onProcessEnd(byte[] bytes, int stride) {
            JNIBridge.provideCameraFrame(bytes, stride, 0, VideoCaptureSurfaceTextureImpl.this.nativeContext);
        }

        @Override // com.huawei.media.video.gip.GLCameraProcess.Callback
        public void onProcessEndWithTexture(EGLContext eglContext, int texture, boolean isOes, int width, int height, int timestamp) {
            JNIBridge.provideCameraTexture(eglContext, texture, isOes, width, height, VideoCaptureSurfaceTextureImpl.this.nativeContext);
        }
    };

    /**
     * The result of setParam is not checked by startCapture.
     */
    private int setupCameraParam(int width, int height, int maxFramerate) {
        return setParam(this.config_PIXEL_FORMAT, width, height, maxFramerate);
    }

    @Override
    public int enableBeauty(boolean enable, float buffingLevel, float complexionAlpha, Context context) {
        return 0;
    }

    @Override
    public int openAutoWhiteBalance(boolean enabled) {
        return controlAutoWihteBalance(enabled);
    }

    @Override
    public int restartCapture() {
        return 0;
    }

    @Override
    public void setDeliverFrameType(boolean deliverHw, boolean deliverInter) {
    }

    public int openFlashLight(boolean isOpen) {
        return controlFlashLight(isOpen);
    }

    /**
     * The rotation is applied by the GL pipeline, not by the camera, under the capture lock.
     */
    public int setPreviewRotation(final int iRotation) {
        Log.i(TAG, "set rotation: " + iRotation);
        captureSysLock.lock();
        try {
            this.cameraProcess.setRotation(iRotation);
            return 0;
        } finally {
            captureSysLock.unlock();
        }
    }

    @Override
    public int resetCaptureFormat(int width, int height, int maxFramerate) {
        return 0;
    }

    /**
     * Takes no lock of its own. destroyCapture calls it while already holding captureSysLock.
     */
    @Override
    public int stopCapture() {
        this.cameraProcess.stopProcess();
        if (this.camera != null) {
            try {
                // The preview texture is detached before stopPreview so the camera no longer feeds
                // the pipeline that was just stopped.
                this.camera.setPreviewTexture(null);
            } catch (Exception e) {
                e.printStackTrace();
            }
            this.camera.stopPreview();
            this.isRunning = false;
        }
        return 0;
    }
}
