/*
 * Feeds camera frames from an ImageReader to native code on a dedicated handler thread. The
 * constructor only stores the size, format, buffer count and native handle. create starts the
 * thread, builds the reader, attaches a listener bound to that thread and returns the reader to
 * the caller. For each available frame, the listener takes the latest image, passes its three
 * planes' buffers and strides to JNIBridge with the stored handle, and closes the image. close
 * stops the thread, and does nothing until create has run.
 */
package com.huawei.media.video.capture;

import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.HandlerThread;

import com.huawei.media.video.JNIBridge;
import com.huawei.media.video.LogUtils;

public class Camera2YUVImageReader
{
    private static final String TAG = Camera2YUVImageReader.class.getSimpleName();
    private static final int PRINT_FRAME_INTERVAL = 300;

    /**
     * Created in create and cleared in close; listener callbacks run on its looper, so frame
     * handling never blocks the thread that calls create.
     */
    private HandlerThread mBackgroundThread;
    private Handler mBackgroundHandler;
    private ImageReader imageReader;
    /**
     * Only the listener on the background thread touches this; it is used solely to throttle
     * logging.
     */
    private int frameCount;
    private ImageReader.OnImageAvailableListener mOnImageAvailableListener;
    private int captureWidth;
    private int captureHeight;
    private int format;
    private int maxImages;

    /**
     * Opaque native handle passed unchanged with every frame to JNIBridge.
     */
    private long mNativeClassInstance;

    public Camera2YUVImageReader(int captureWidth,int captureHeight, int format, int maxImages,
            long mNativeClassInstance)
    {
        this.format = format;
        this.maxImages = maxImages;
        this.mNativeClassInstance = mNativeClassInstance;
        this.captureWidth = captureWidth;
        this.captureHeight = captureHeight;
    }

    public void close()
    {
        if (mBackgroundThread != null)
        {
            // quitSafely lets already queued callbacks finish before the looper stops, and join
            // then waits for the thread to end; if join is interrupted the fields stay set and the
            // error is only logged.
            mBackgroundThread.quitSafely();
            LogUtils.i(TAG, "stopBackgroundThread: YUV_CameraBackground quitSafely");
            try
            {
                mBackgroundThread.join();
                mBackgroundThread = null;
                LogUtils.i(TAG, "stopBackgroundThread: handlerThread stop");
                mBackgroundHandler = null;
                LogUtils.i(TAG, "stopBackgroundThread: handler stop");
            }
            catch (InterruptedException e)
            {
                LogUtils.e(TAG, "close failed: " + e.toString());
            }
        }

    }

    public ImageReader create()
    {
        mBackgroundThread = new HandlerThread("YUV_CameraBackground");
        mBackgroundThread.start();
        LogUtils.i(TAG, "run: HandlerThread YUV_CameraBackground start.");
        mBackgroundHandler = new Handler(mBackgroundThread.getLooper());
        imageReader = ImageReader.newInstance(captureWidth, captureHeight, format, maxImages);
        mOnImageAvailableListener = new ImageReader.OnImageAvailableListener()
        {
            @Override
            public void onImageAvailable(ImageReader reader)
            {
                frameCount++;
                // Logs on frames 1, 301, 601 and so on, one line per PRINT_FRAME_INTERVAL frames.
                if (frameCount % PRINT_FRAME_INTERVAL == 1)
                {
                    LogUtils.i(TAG, "onImageAvailable enter" + " captureWidth: "
                            + captureWidth + ", captureHeight: " + captureHeight + ", frame count: "
                            + frameCount);
                }
                try
                {
                    // acquireLatestImage drops older queued images, so if native processing falls
                    // behind, intermediate frames are skipped rather than queued; null means
                    // nothing was ready.
                    Image image = reader.acquireLatestImage();
                    if (image == null)
                    {
                        LogUtils.e(TAG, "THE image is null.");
                        return;
                    }
                    Image.Plane[] planes = image.getPlanes();
                    if (planes == null)
                    {
                        LogUtils.e(TAG, "image plane is null");
                        image.close();
                        return;
                    }
                    try
                    {
                        // Indexes planes 0 to 2, so the format must deliver three planes; with
                        // fewer, the finally still closes the image and the exception lands in the
                        // outer catch.
                        JNIBridge.provideCamera2Frame(image.getWidth(), image.getHeight(),
                                planes[0].getBuffer(), planes[0].getPixelStride(), planes[0].getRowStride(),
                                planes[1].getBuffer(), planes[1].getPixelStride(), planes[1].getRowStride(),
                                planes[2].getBuffer(), planes[2].getPixelStride(), planes[2].getRowStride(),
                                mNativeClassInstance);
                    }
                    finally
                    {
                        // Closing returns the buffer slot to the reader; after maxImages unclosed
                        // images, no further frames could be acquired.
                        image.close();
                    }
                }
                catch (Exception ex)
                {
                    LogUtils.e(TAG, "YUV image available error: " + ex.getMessage());
                }
            }
        };

        imageReader.setOnImageAvailableListener(mOnImageAvailableListener, mBackgroundHandler);
        return imageReader;
    }
}
