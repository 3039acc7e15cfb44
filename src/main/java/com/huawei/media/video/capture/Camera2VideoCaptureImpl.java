/*
 * Drives one Camera2 device to deliver YUV frames to native code through JNIBridge. initCapture
 * resolves a camera id, reads its AE fps ranges, starts a background HandlerThread and opens the
 * device, waiting up to two seconds for onOpened. startCapture picks an fps range and posts two
 * messages to that thread, which record the capture size, then build an ImageReader of that size
 * and a capture session with a repeating TEMPLATE_RECORD request. Each frame reaches
 * onImageAvailable on the same thread and is passed plane by plane with the native handle.
 * stopCapture and the session-configured callback share mCaptureSessionLock and the volatile
 * mStarted flag, and destroyCapture tears down the thread, session, device and reader in that
 * order.
 */
package com.huawei.media.video.capture;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.TotalCaptureResult;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.util.Range;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.huawei.media.video.JNIBridge;
import com.huawei.media.video.LogUtils;
import com.huawei.media.video.ViERenderer;
import com.huawei.media.video.VideoCapture;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public class Camera2VideoCaptureImpl implements VideoCapture {
    public final static String TAG = "hme_engine_java[cam2]";
    public final static String PREFIXSTEP = "#step#";
    /**
     * Capture size for the next ImageReader, written only on the background thread from
     * MSG_CAPTURE_SIZE's arg1 and arg2, so the size from a startCapture call is in place before
     * the MSG_INIT_IMAGEREADER posted after it is handled.
     */
    public int mCapW = 0, mCapH = 0;
    /**
     * Native object handle given to the constructor and passed back with every JNIBridge call.
     */
    public long mNativeClassInstance;
    public CameraDevice mCameraDevice;
    public CaptureRequest.Builder mPreviewBuilder;
    public CameraManager manager;
    public String mCameraId;

    public HandlerThread mBackgroundThread, mCapturePreviewThread;
    /**
     * Handler on mBackgroundThread's looper; it takes the size and init messages and is the
     * callback handler for the device, the session, the repeating request and the reader, so all
     * of those run on that one thread. It is null before initCapture and after destroyCapture.
     */
    public Handler mHandler;
    public TotalCaptureResult result;
    public ImageReader mImageReader = null;
    public SurfaceHolder mlocalPreview = null; // local preview holder from ViERenderer
    /**
     * Guards mCaptureSession for the stream calls of subclasses, which run on the caller's thread.
     */
    public final Object mCaptureSessionLock = new Object();
    /**
     * Set by startCapture and cleared by stopCapture on the caller's thread, but read in
     * onConfigured on the background thread, hence volatile.
     */
    public volatile boolean mStarted = false;
    /**
     * The camera's AE target fps ranges and the one startCapture chose for its frame rate.
     */
    public Range<Integer>[] mFpsRanges = null;
    /**
     * Stays 0 when no range reaches the requested rate.
     */
    public int mFpsIndex = 0;
    /**
     * The session's outputs: the reader's surface and whatever buildOutputSurfaces adds.
     */
    public List<Surface> outputSurfaceList = new ArrayList<>();
    /**
     * Empty; it is only given to setRepeatingRequest, so completed results go unused.
     */
    public CameraCaptureSession.CaptureCallback mCaptureCallback = new CameraCaptureSession.CaptureCallback() {
        @Override
        public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
        }
    };

    /**
     * Starts with one permit; initCapture drains it before each open and onOpened puts one back.
     */
    public Semaphore semCameraOpened = new Semaphore(1);
    public CameraDevice.StateCallback mStateCallback = new CameraDevice.StateCallback() {
        @Override
        public void onOpened(CameraDevice camera) {
            LogUtils.i(TAG, PREFIXSTEP + "CameraDevice onOpen");
            mCameraDevice = camera;
            // Reports the open to native code with MSG_CAPTURE_SIZE and the handle before the
            // waiting initCapture is released.
            JNIBridge.msgSendCamera2(MSG_CAPTURE_SIZE, mNativeClassInstance);
            semCameraOpened.release();
        }

        @Override
        public void onDisconnected(CameraDevice cameraDevice) {
            LogUtils.i(TAG, PREFIXSTEP + " CameraDevice onDisconnected");
            // On disconnect or error the device is closed and dropped, so a later
            // createCaptureSession finds it null and returns without a session.
            cameraDevice.close();
            mCameraDevice = null;
        }

        @Override
        public void onError(CameraDevice cameraDevice, int i) {
            LogUtils.d(TAG, PREFIXSTEP + "cameraDevice onError:" + i);
            cameraDevice.close();
            mCameraDevice = null;
        }
    };
    /**
     * Written under mCaptureSessionLock in onConfigured and stopCapture; destroyCapture closes it
     * without the lock, after the background thread has ended.
     */
    public CameraCaptureSession mCaptureSession = null;
    public static final int MSG_CAPTURE_SIZE = 1;
    public static final int MSG_INIT_IMAGEREADER = 4;

    public ImageReader.OnImageAvailableListener mImageAvailable = new ImageReader.OnImageAvailableListener() {
        @Override
        public void onImageAvailable(ImageReader imageReader) {
            try {
                // acquireLatestImage drops older queued images, so when native code falls behind,
                // frames are skipped rather than queued.
                Image image = imageReader.acquireLatestImage();
                if (null == image) {
                    return;
                }
                // YUV_420_888 images have three planes, Y then U then V; each goes with its pixel
                // and row stride because chroma planes may be interleaved or padded.
                Image.Plane[] planes = image.getPlanes();

                try {
                    JNIBridge.provideCamera2Frame(image.getWidth(), image.getHeight(),
                            planes[0].getBuffer(), planes[0].getPixelStride(), planes[0].getRowStride(),
                            planes[1].getBuffer(), planes[1].getPixelStride(), planes[1].getRowStride(),
                            planes[2].getBuffer(), planes[2].getPixelStride(), planes[2].getRowStride(),
                            mNativeClassInstance);
                } finally {
                    // Closing in finally returns the buffer to the reader even if the native call
                    // throws; the reader holds at most 30 images, and acquiring fails once that
                    // many are open.
                    image.close();
                }

            } catch (Exception e) {
                // Any failure drops only this frame; the listener stays registered for the next
                // one.
                e.printStackTrace();
            }
        }
    };

    /**
     * Only records the handle; nothing is opened until initCapture.
     */
    public Camera2VideoCaptureImpl(long nativeId) {
        Log.i(TAG, "enter VideoCapture2Android!");
        mNativeClassInstance = nativeId;
    }


    private void init() {
    }

    private void createCaptureSession() {
        // A call made while a session is in place only repeats the code-2 report to native code.
        if (null != mCaptureSession) {
            JNIBridge.msgSendCamera2(2, mNativeClassInstance);
            LogUtils.i(TAG, "capture session exist, no need create ");
            return;
        }
        LogUtils.i(TAG, PREFIXSTEP + "capture session create");
        if (null == mCameraDevice) {
            LogUtils.d(TAG, "cameraDevice is null, can not create capture session");
            return;
        }

        try {
            mPreviewBuilder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_RECORD);
            // A subclass sets its own tags and makes its extra readers here, before their surfaces
            // are asked for.
            buildCaptureRequest(mPreviewBuilder);
            // A fresh list each time, so surfaces a subclass added for an earlier session are not
            // offered again.
            outputSurfaceList = new ArrayList<>();
            // Set up Surface for the general capture
            Surface recorderSurface = mImageReader.getSurface();
            outputSurfaceList.add(recorderSurface);
            buildOutputSurfaces(outputSurfaceList);
            // The reader surface is the request target, and targets have to be among the session
            // surfaces.
            mPreviewBuilder.addTarget(recorderSurface);
            // Configuration completes asynchronously; the callbacks below run on mHandler.
            mCameraDevice.createCaptureSession(outputSurfaceList, new CameraCaptureSession.StateCallback() {

                @Override
                public void onConfigured(CameraCaptureSession cameraCaptureSession) {
                    LogUtils.i(TAG, PREFIXSTEP + "capture session onConfigured");
                    // Stored and started under the lock, so stopCapture either finds it and stops
                    // it, or has already cleared mStarted and the session is closed here.
                    synchronized (mCaptureSessionLock) {
                        if (!mStarted) {
                            cameraCaptureSession.close();
                            return;
                        }
                        mCaptureSession = cameraCaptureSession;
                        JNIBridge.msgSendCamera2(2, mNativeClassInstance);
                        try {
                            setUpCaptureRequestBuilder(mPreviewBuilder);
                            mCapturePreviewThread = new HandlerThread("CameraPreview");
                            mCapturePreviewThread.start();
                            // The repeating request's callbacks also run on mHandler.
                            mCaptureSession.setRepeatingRequest(mPreviewBuilder.build(), mCaptureCallback, mHandler);
                        } catch (CameraAccessException e) {
                            e.printStackTrace();
                            LogUtils.d(TAG, "camera access exception!");
                        }
                        LogUtils.i(TAG, "setRepeatingRequest success!");
                    }
                }


                @Override
                public void onConfigureFailed(CameraCaptureSession cameraCaptureSession) {
                    // On failure mCaptureSession stays null, no frames arrive and nothing is
                    // reported to native code.
                    Log.e(TAG, PREFIXSTEP + "capture session onConfigureFailed");
                }

                @Override
                public void onReady(CameraCaptureSession session) {
                    super.onReady(session);
                }
            }, mHandler);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    private void setUpCaptureRequestBuilder(CaptureRequest.Builder builder) {
        builder.set(CaptureRequest.CONTROL_MODE, CameraMetadata.CONTROL_MODE_AUTO);
        // The check keeps the camera's default AE fps range when the camera listed none.
        if (mFpsRanges != null && mFpsIndex < mFpsRanges.length) {
            builder.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, mFpsRanges[mFpsIndex]);
        }
    }

    private void prepareImageReader(int w, int h) {
        // A reader from an earlier start is closed first; its surface was the target of the
        // session stopCapture has ended.
        if (null != mImageReader) {
            Log.e(TAG, "mImageReader already created");
            mImageReader.close();
        }
        // Holds up to 30 images at once; the listener is set with mHandler so frames are handled
        // on the background thread.
        mImageReader = ImageReader.newInstance(w, h, ImageFormat.YUV_420_888, 30);
        if (null != mImageReader) {
            mImageReader.setOnImageAvailableListener(mImageAvailable, mHandler);
        } else {
            LogUtils.d(TAG, "ImageReader create failed");
        }

        // fetch the local preview holder
        mlocalPreview = ViERenderer.getLocalRenderer();
        // The holder is only checked and logged here; it is not added to the session outputs.
        if (mlocalPreview == null) {
            Log.e(TAG, "LocalRenderer preview NULL");
        }

        LogUtils.i(TAG, "prepareImageReader w " + w + "h " + h);
    }

    private void startBackgroundThread() {
        LogUtils.i(TAG, PREFIXSTEP + "startBackgroundThread");
        mBackgroundThread = new HandlerThread("CameraBackground");
        mBackgroundThread.start();

        // getLooper waits for the new thread to start its looper and returns null only if the
        // thread has already ended.
        Looper looper = mBackgroundThread.getLooper();
        if (null == looper) {
            stopBackgroundThread();
            LogUtils.d(TAG, "startBackgroundThread getLooper err!");
            return;
        }
        mHandler = new Handler(looper) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // Messages run in posting order, so the size from startCapture is set before
                // MSG_INIT_IMAGEREADER builds the reader; other codes are ignored.
                switch (msg.what) {
                    case MSG_CAPTURE_SIZE: {
                        mCapW = msg.arg1;
                        mCapH = msg.arg2;
                        break;
                    }
                    case MSG_INIT_IMAGEREADER: {
                        backInitCaptureSession();
                        break;
                    }
                }
            }
        };
    }

    private void stopBackgroundThread() {
        LogUtils.i(TAG, PREFIXSTEP + "stopBackgroundThread");
        if (null == mBackgroundThread) {
            return;
        }
        // quitSafely lets messages already due run before the looper stops, and join waits for
        // that, so no handler work is running once the fields are cleared. If interrupted, the
        // fields keep the old thread and handler.
        mBackgroundThread.quitSafely();
        try {
            mBackgroundThread.join();
            mBackgroundThread = null;
            mHandler = null;
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    private int backInitCaptureSession() {
        try {
            // A reader failure is only logged; createCaptureSession then runs with whatever
            // mImageReader holds.
            prepareImageReader(mCapW, mCapH);
        } catch (Exception e) {
            e.printStackTrace();
        }
        createCaptureSession();
        // The message loop ignores this result.
        return 0;
    }

    @Override
    public int destroyCapture() {
        LogUtils.i(TAG, PREFIXSTEP + "destroy");
        // The background thread is stopped first, so no queued init message can build a new
        // session while the session and device are being closed.
        stopBackgroundThread();
        try {
            if (null != mCaptureSession) {
                mCaptureSession.close();
                mCaptureSession = null;
            }
        } catch (IllegalStateException e) {
            Log.i(TAG, PREFIXSTEP + "captureSession close failed");
        }
        try {
            if (null != mCameraDevice) {
                mCameraDevice.close();
                mCameraDevice = null;
            }
        } catch (IllegalStateException e) {
            Log.i(TAG, PREFIXSTEP + "mCameraDevice close failed");
        }

        // Readers go last, after the session writing into them is closed.
        retrieveImageReadersThread();
        return 0;
    }

    /**
     * Closes the readers; subclasses close theirs after this.
     */
    public void retrieveImageReadersThread() {
        try {
            if (null != mImageReader) {
                mImageReader.close();
                mImageReader = null;
            }
        } catch (IllegalStateException e) {
            Log.i(TAG, PREFIXSTEP + "release mImageReader");
        }
    }


    @Override
    public int enableBeauty(boolean enable, float buffingLevel, float complexionAlpha, Context context) {
        // Not supported here; like the other stubs in this class that return an int, it returns 0
        // with no effect.
        return 0;
    }

    @Override
    public int openAutoWhiteBalance(boolean enabled) {
        return 0;
    }

    @Override
    public int restartCapture() {
        return 0;
    }

    @Override
    public void setDeliverFrameType(boolean deliverHw, boolean deliverInter) {
    }

    @Override
    public int initCapture(int cameraId, Context context) {
        LogUtils.i(TAG, PREFIXSTEP + " allocateCamera");

        manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        // Returns -1 only here; every later failure, including a camera that does not open within
        // the wait, is logged and still gives 0.
        if (null == manager) {
            LogUtils.d(TAG, "get camera manager failed");
            return -1;
        }
        startBackgroundThread();
        try {
            // An index within the id list picks that entry; any other number is used as the id
            // text itself, e.g. 5 with two cameras becomes "5".
            if (cameraId < manager.getCameraIdList().length && cameraId >= 0) {
                mCameraId = manager.getCameraIdList()[cameraId];
            } else {
                mCameraId = Integer.toString(cameraId);
            }
            LogUtils.i(TAG, "use camera: " + mCameraId);
            // Read before opening; a null result leaves startCapture at index 0 and no AE range
            // set on the request.
            mFpsRanges = manager.getCameraCharacteristics(mCameraId)
                    .get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES);
            // Clears the permit before opening, so the release in onOpened is what lets the
            // timed wait below succeed, whatever an earlier failed open left.
            semCameraOpened.drainPermits();
            manager.openCamera(mCameraId, mStateCallback, mHandler);
            try {
                // Waits up to 2000 ms; a permit taken is given straight back so the semaphore
                // again holds one. On timeout the open may still complete later on the background
                // thread.
                if (semCameraOpened.tryAcquire(2000, TimeUnit.MILLISECONDS)) {
                    semCameraOpened.release();
                }
            } catch (InterruptedException e) {
                Log.e(TAG, "interrupted!");
            }
        } catch (CameraAccessException e) {
            LogUtils.d(TAG, "CameraAccessException, maybe cameraDevice has been disconnected");
            e.printStackTrace();
        } catch (NullPointerException e) {
            LogUtils.d(TAG, "NULL PointerEx");
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            LogUtils.d(TAG, "Illegal argument exception");
            e.printStackTrace();
        } catch (Exception e) {
            Log.e(TAG, "initCapture Error!");
            e.printStackTrace();
        }
        return 0;
    }

    @Override
    public int startCapture(int width, int height, int frameRate, int colorFormatMode) {
        LogUtils.i(TAG, PREFIXSTEP + "startCapture " + width + "x" + height);
        // mHandler exists only between initCapture and destroyCapture.
        if (null == mHandler) {
            Log.e(TAG, "backThreadHandler is null");
            return -1;
        }
        // A session from an earlier start outputs to the reader that is about to be replaced, so it
        // is stopped first.
        stopCapture();
        // The range chosen is the narrowest one reaching the frame rate.
        mFpsIndex = 0;
        // E.g. ranges [15,15], [7,30], [30,30] at 30 fps: index 0 does not reach 30, so [7,30]
        // replaces it, then [30,30] wins because its width 0 is under 23. If no range reaches the
        // rate, index 0 stays.
        for (int i = 0; mFpsRanges != null && i < mFpsRanges.length; i++) {
            Range<Integer> range = mFpsRanges[i];
            Range<Integer> chosen = mFpsRanges[mFpsIndex];
            if (range.getUpper() >= frameRate && (chosen.getUpper() < frameRate
                    || range.getUpper() - range.getLower() < chosen.getUpper() - chosen.getLower())) {
                mFpsIndex = i;
            }
        }
        // Set before the messages are posted so onConfigured for this start keeps its session.
        mStarted = true;
        // Width and height travel as the message's arg1 and arg2.
        mHandler.sendMessage(mHandler.obtainMessage(MSG_CAPTURE_SIZE, width, height));
        mHandler.sendMessage(mHandler.obtainMessage(MSG_INIT_IMAGEREADER));
        return 0;
    }

    @Override
    public int stopCapture() {
        LogUtils.i(TAG, PREFIXSTEP + " stop capture");
        // Cleared before taking the lock, so a session configured after this point is closed in
        // onConfigured rather than stored.
        mStarted = false;
        try {
            synchronized (mCaptureSessionLock) {
                if (null == mCaptureSession) {
                    LogUtils.i(TAG, "capture session is null");
                    return 0;
                }
                // Stopping the repeating request before close ends frame delivery into the reader.
                mCaptureSession.stopRepeating();
                mCaptureSession.close();
                mCaptureSession = null;
            }
            LogUtils.i(TAG, PREFIXSTEP + "after stopRepeating");
            // A stored session means onConfigured started this thread in the same locked block;
            // with no session the method has already returned.
            mCapturePreviewThread.quit();
            LogUtils.i(TAG, PREFIXSTEP + "after previewThread quit");
        } catch (CameraAccessException e) {
            e.printStackTrace();
            LogUtils.i(TAG, PREFIXSTEP + "stopcapture exception");
        } catch (IllegalStateException e) {
            e.printStackTrace();
            LogUtils.i(TAG, PREFIXSTEP + "stopcapture exception 2");
        }
        LogUtils.i(TAG, PREFIXSTEP + "after stop capture");
        return 0;
    }

    @Override
    public int resetCaptureFormat(int width, int height, int mode) {
        return 0;
    }

    @Override
    public int openFlashLight(boolean enable) {
        return 0;
    }

    @Override
    public int setPreviewRotation(int r) {
        // Only logs the rotation; nothing is applied to the camera.
        Log.i(TAG, PREFIXSTEP + " rotate preview: r" + r);
        return 0;
    }

    // The encoded-stream hooks: this capture has no encoded streams, a subclass that has fills them.
    public void buildCaptureRequest(CaptureRequest.Builder builder) {
    }

    /**
     * Called after the reader's surface is in the list; surfaces added here become session
     * outputs, but are request targets only if the subclass adds them to the builder.
     */
    public void buildOutputSurfaces(List<Surface> surfaces) {
    }

    /**
     * This and every stream method after it is empty in this class.
     */
    public void setEncodeParams(StreamResolution[] resolutions, int format, int capabilityType, boolean enable) {
    }

    public void addStream(int width, int height, int format) {
    }

    public void removeStream(int width, int height) {
    }

    public void requestIDR(int width, int height) {
    }

    public void setBitrate(int width, int height, int bitrate) {
    }

    public void setEncodeType(int width, int height, int encodeType) {
    }

    public void setFrameRate(int width, int height, int fps) {
    }

    public void setResolution(int originWidth, int originHeight, int captureWidth, int captureHeight) {
    }
}
