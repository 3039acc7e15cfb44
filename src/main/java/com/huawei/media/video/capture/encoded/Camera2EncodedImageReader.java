/*
 * Receives encoded H.264 or H.265 frames from a camera ImageReader and hands them to native code
 * through JNIBridge. run() starts a handler thread whose listener checks each image, copies its
 * first plane into a new direct buffer and puts it on a bounded queue. A separate max-priority
 * thread takes buffers from that queue and passes them, with the origin and capture sizes and the
 * format flag, to the native instance. Both threads share isStarted, isPausedFlag and
 * mNativeClassInstance; addStream and removeStream toggle the pause flag. run() must be called
 * before frames flow, and close() stops both threads and clears the native handle.
 */
package com.huawei.media.video.capture.encoded;

import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.HandlerThread;

import com.huawei.media.video.JNIBridge;
import com.huawei.media.video.LogUtils;

import java.nio.ByteBuffer;
import java.util.concurrent.ArrayBlockingQueue;

public class Camera2EncodedImageReader {
    /**
     * Passed to ImageReader.newInstance; the format field holds a flag instead, and run() picks
     * H264_FORMAT only when it equals H264_FLAG, so any other flag value selects H265_FORMAT.
     */
    public static final int H264_FORMAT = 40961;
    public static final int H265_FORMAT = 40962;
    public static final int H264_FLAG = 0; // use h264 as default
    public static final int H265_FLAG = 1;
    private static final String TAG = "Camera2EncodedImageReader";
    /**
     * A frame whose first FRAME_SIGNAL_LEN bytes all equal FRAME_UNAVALIABLE_VALUE counts as empty
     * and is dropped by the listener.
     */
    private static final int FRAME_SIGNAL_LEN = 4;
    private static final byte FRAME_UNAVALIABLE_VALUE = (byte) 0xFF;
    private static final int PRINT_FRAME_INTERVAL = 300;
    /**
     * Capacity of bufferQueue; when it is full the listener discards the oldest buffer before
     * adding a new one.
     */
    private static final int QUEUE_SIZE = 10;

    private int captureWidth;
    private int captureHeight;

    private int originWidth;
    private int originHeight;
    private int format = H264_FLAG; // use h264 as default
    /**
     * The consumer copies this into a local once per frame, so frames taken after close() has
     * zeroed it skip the native call.
     */
    private volatile long mNativeClassInstance;
    private int maxImages;
    private ImageReader.OnImageAvailableListener mOnImageAvailableListener;
    private ImageReader imageReader;
    private HandlerThread mBackgroundThread;
    private Handler mBackgroundHandler;
    private boolean enableMemoryOptimize;
    private volatile boolean isStarted;
    /**
     * Touched only on the handler thread and used only to log every PRINT_FRAME_INTERVAL frames.
     */
    private int frameCount;
    private Thread bufferThread;
    private volatile boolean isPausedFlag = false;

    private ArrayBlockingQueue<ByteBuffer> bufferQueue = new ArrayBlockingQueue<>(QUEUE_SIZE);

    private int index;

    /**
     * Capture resolution starts equal to the origin resolution; no thread or reader exists until
     * run().
     */
    public Camera2EncodedImageReader(int originWidth, int originHeight, int format, int index, int maxImages,
                                     boolean enableMemeryOptimize, long nativeClassInstance) {
        this.originWidth = originWidth;
        this.originHeight = originHeight;
        this.format = format;
        this.index = index;
        this.maxImages = maxImages;
        this.mNativeClassInstance = nativeClassInstance;
        captureWidth = originWidth;
        captureHeight = originHeight;
        this.enableMemoryOptimize = enableMemeryOptimize;
    }


    /**
     * Clears the pause so the listener resumes copying frames; while paused, images are still
     * acquired but closed without copying.
     */
    public void addStream() {
        synchronized (this) {
            isPausedFlag = false;
        }
        String info = "encodedImageReader addStream ";
        info += originWidth + "x";
        LogUtils.i(TAG, info + originHeight);
    }

    public void close() {
        String logInfo = "encodedImageReader close start ";
        logInfo += originWidth + "x";
        LogUtils.i(TAG, logInfo + originHeight);
        // Cleared first so the listener stops queuing and the consumer loop exits on its next
        // check.
        isStarted = false;
        mNativeClassInstance = 0;
        if (mBackgroundThread != null) {
            // The handler thread is joined before the reader is closed, so no callback is still
            // running against it; an interrupted join leaves both handler fields set.
            mBackgroundThread.quitSafely();
            LogUtils.i(TAG, "stopBackgroundThread: handlerThread" + index + " quitSafely");
            try {
                mBackgroundThread.join();
                mBackgroundThread = null;
                LogUtils.i(TAG, "stopBackgroundThread: handlerThread" + index + " stop");
                mBackgroundHandler = null;
                LogUtils.i(TAG, "stopBackgroundThread: handler" + index + " stop");
            } catch (InterruptedException e) {
                LogUtils.e(TAG, "close failed: " + e.toString());
            }
        }

        if (imageReader != null) {
            imageReader.close();
            imageReader = null;
        }
        if (bufferThread != null) {
            // The consumer may be blocked in take(); the interrupt wakes it, and because isStarted
            // is already false it then breaks out of its loop.
            bufferThread.interrupt();
            try {
                bufferThread.join();
            } catch (InterruptedException e) {
                LogUtils.e(TAG, "close failed: " + e.toString());
            }
        }
        // Sets the pause flag and drops any buffers not yet handed to native code.
        removeStream();
        logInfo = "encodedImageReader close finish,thread exit ";
        logInfo += originWidth + "x";
        LogUtils.i(TAG, logInfo + originHeight);
    }

    public void removeStream() {
        synchronized (this) {
            isPausedFlag = true;
        }
        bufferQueue.clear();
        String logInfo = "encodedImageReader removeStream ";
        logInfo += originWidth + "x";
        LogUtils.i(TAG, logInfo + originHeight);
    }

    /**
     * Starts the consumer before creating the reader, so the queue is drained from the first
     * frame; listener callbacks run on the new handler thread.
     */
    public ImageReader run() {
        mBackgroundThread = new HandlerThread("CameraBackground" + index);
        mBackgroundThread.start();
        LogUtils.i(TAG, "run: HandlerThread:" + index + " start");
        mBackgroundHandler = new Handler(mBackgroundThread.getLooper());
        String logInfo = "create imageReader index: " + index + " res: ";
        logInfo += originWidth + ", ";
        LogUtils.i(TAG, logInfo + originHeight);
        int width = originWidth;
        int height = originHeight;
        // Only the reader size shrinks; native code still receives originWidth and originHeight.
        // Example: 1920x1080 or 1280x720 gives 640x360, while 640x480 gives 320x180.
        if (enableMemoryOptimize) {
            LogUtils.i(TAG, "enableMemeryOptimize to set memcpy half");
            width = 320;
            height = 180;
            if (originWidth >= 1280 || originHeight >= 1280) {
                width = 640;
                height = 360;
            }
        }
        // Must be true before the consumer starts, or its while loop would exit at once.
        isStarted = true;

        runBufferRecvThread();

        imageReader = ImageReader.newInstance(width, height,
                (format == H264_FLAG) ? H264_FORMAT : H265_FORMAT,
                maxImages);
        mOnImageAvailableListener = new ImageAvailableListener();
        imageReader.setOnImageAvailableListener(mOnImageAvailableListener, mBackgroundHandler);
        return imageReader;
    }

    public void setFormat(int format) {
        this.format = format;
    }

    public void setOriginResolution(int width, int height) {
        this.originWidth = width;
        this.originHeight = height;
    }

    public void setCaptureResolution(int captureWidth, int captureHeight) {
        this.captureWidth = captureWidth;
        this.captureHeight = captureHeight;
    }

    /**
     * Accepts a null image and logs only when handling took longer than 20 ms.
     */
    private void closeImageAndCheckDuration(Image image, long startTime) {
        if (image != null) {
            image.close();
        }
        long duration = System.currentTimeMillis() - startTime;
        if (duration > 20) {
            LogUtils.i(TAG, "onImageAvailable cast time:" + duration);
        }
    }

    /**
     * Reads up to four bytes with relative get(), advancing the position, so the caller must
     * rewind. A buffer with fewer than four bytes throws BufferUnderflowException, which the
     * listener catches before closing the image.
     */
    private boolean isAvailableFrame(ByteBuffer buffer) {
        for (int i = 0; i < FRAME_SIGNAL_LEN; i++) {
            if (buffer.get() != FRAME_UNAVALIABLE_VALUE) {
                return true;
            }
        }
        return false;
    }

    private void runBufferRecvThread() {
        bufferThread = new Thread(new GetEncodedFrame());
        if (bufferThread != null) {
            bufferThread.setName("BufQueThread" + index);
            bufferThread.setPriority(Thread.MAX_PRIORITY);
            bufferThread.start();
        }
    }


    public class ImageAvailableListener implements ImageReader.OnImageAvailableListener {

        @Override
        public void onImageAvailable(ImageReader reader) {
            long startTime = System.currentTimeMillis();
            // acquireLatestImage discards older pending images, so each callback handles only the
            // newest one.
            Image image = reader.acquireLatestImage();
            if (image == null) {
                LogUtils.e(TAG, "acquireLatestImage failed.");
                return;
            }
            try {
                if (!isStarted) {
                    LogUtils.i(TAG, "ImageReader close, return");
                } else {
                    if (isPausedFlag) {
                        LogUtils.i(TAG, "ImageReader paused, return");
                    } else {
                        Image.Plane[] planes = image.getPlanes();
                        ByteBuffer buffer = planes[0].getBuffer();
                        if (buffer == null) {
                            LogUtils.e(TAG, "image plane buffer is null");
                        } else {
                            if (isAvailableFrame(buffer)) {
                                // Rewinds past the bytes isAvailableFrame consumed, so the copy
                                // includes the whole frame.
                                buffer.position(0);
                                // Frames over 320*180*4 = 230400 bytes are discarded whatever size
                                // the reader was created with.
                                if (buffer.remaining() > 320 * 180 * 4) {
                                    LogUtils.i(TAG, "buffer is too large, maybe error, return");
                                    closeImageAndCheckDuration(image, startTime);
                                    return;
                                }
                                if (++frameCount % PRINT_FRAME_INTERVAL == 1) {
                                    LogUtils.i(TAG, "onImageAvailable enter captureWidth: " + captureWidth + ", " +
                                            "captureHeight: " + captureHeight + ", originWidth: " + originWidth +
                                            ", originHeight: " + originHeight + ", frame count: " + frameCount);
                                }

                                // Only this listener adds and the consumer only removes, so after
                                // polling one entry the add below cannot exceed the capacity.
                                if (bufferQueue.size() >= QUEUE_SIZE) {
                                    LogUtils.d(TAG, "queue size is over");
                                    bufferQueue.poll();
                                }

                                // The copy is needed because the image's buffer is released when
                                // the image is closed; flip() makes the copy readable from
                                // position 0 to its length.
                                ByteBuffer copy = ByteBuffer.allocateDirect(buffer.remaining());
                                copy.put(buffer);
                                copy.flip();
                                bufferQueue.add(copy);

                            }
                        }
                    }
                }
                // The success path closes and returns here, so the close after the catch blocks
                // runs only when something was thrown.
                closeImageAndCheckDuration(image, startTime);
                return;
            } catch (Exception e) {
                LogUtils.e(TAG, "onImageAvailable exception:" + e.getMessage());
            } catch (Throwable e) {
                LogUtils.e(TAG, "onImageAvailable Throwable caught");
            }
            closeImageAndCheckDuration(image, startTime);
        }
    }

    public class GetEncodedFrame implements Runnable {

        @Override
        public void run() {
            while (isStarted) {
                ByteBuffer mByteBuffer = null;
                try {
                    // Blocks until a buffer arrives; an interrupt from close() leaves mByteBuffer
                    // null.
                    mByteBuffer = bufferQueue.take();
                } catch (Exception e) {
                    LogUtils.e(TAG, "GetEncodedFrame exception:" + e.getMessage());
                }
                // Rechecked after waking, because close() clears isStarted before interrupting
                // this thread.
                if (!isStarted) {
                    LogUtils.e(TAG, "imageReader closed");
                    break;
                }

                long startTime = System.currentTimeMillis();
                long nativeInstance = mNativeClassInstance;
                if (mByteBuffer != null && nativeInstance != 0) {
                    JNIBridge.provideCamera2EncodedFrame(originWidth, originHeight, captureWidth, captureHeight,
                            mByteBuffer, mByteBuffer.remaining(), format, nativeInstance, 0);
                }
                long duration = System.currentTimeMillis() - startTime;
                if (duration > 20) {
                    LogUtils.i(TAG, "runBufferRecvThread " + originWidth + "x" + originHeight + ", cast time:"
                            + duration + ", Remaining:" + bufferQueue.size());
                }
            }
            LogUtils.i(TAG, "runBufferRecvThread exit " + originWidth + "x" + originHeight + ", Remaining:" + bufferQueue.size());
        }
    }
}
