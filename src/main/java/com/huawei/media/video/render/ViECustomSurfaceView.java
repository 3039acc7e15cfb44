/*
 * Wraps a SurfaceView that acts as its own holder callback, tracking the surface lifecycle in a
 * lock-guarded status field and storing the last decoded video size. Size changes are pushed to an
 * optional listener, while other code can poll getSurfaceStatus to learn whether the surface
 * currently exists. destroySurface only forwards to a separate destroy listener. unInit detaches
 * the holder callback and drops the size listener, so status stops following the real surface
 * after that call.
 */
package com.huawei.media.video.render;

import android.content.Context;
import android.util.Size;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.huawei.media.video.LogUtils;

public class ViECustomSurfaceView extends SurfaceView implements SurfaceHolder.Callback {

    public interface DecoderSizeCallback {
        void decodedSizeChanged(int width, int height);
    }

    public interface SurfaceDestroyCallback {
        void surfaceDestroy();
    }

    private static final String TAG = "hme_engine_java[VieCustomSurfaceView]";

    public static final int STATUS_INITED = 0;

    public static final int STATUS_CREATED = 1;

    public static final int STATUS_DESTROYED = 2;

    /**
     * Moves from STATUS_INITED to STATUS_CREATED and STATUS_DESTROYED through the holder
     * callbacks, and can go back to created if the surface is recreated; it is both volatile and
     * written under mSurfaceLock.
     */
    public volatile int status = STATUS_INITED;

    private DecoderSizeCallback callback = null;
    private SurfaceDestroyCallback mSurfaceDestroyCallback = null;
    private int mWidth = 0;
    private int mHeight = 0;
    private final Object mSurfaceLock = new Object();

    public ViECustomSurfaceView(Context context) {
        super(context);
        // Registering in the constructor lets status follow the surface from the start until
        // unInit removes this callback.
        getHolder().addCallback(this);
    }

    /**
     * Leaves status unchanged and does nothing when no destroy listener has been set.
     */
    public void destroySurface() {
        if (mSurfaceDestroyCallback != null) {
            mSurfaceDestroyCallback.surfaceDestroy();
        }
    }

    @Override
    public void finalize() {
        try {
            LogUtils.i(TAG, "VieCustomSurface:" + getHolder().getSurface() + ", finalize");
        } catch (Exception e) {
            LogUtils.e(TAG, "finalize failed:" + e.getMessage());
        }

    }

    public Size getDecodeSize() {
        return new Size(mWidth, mHeight);
    }

    public int getSurfaceStatus() {
        synchronized (mSurfaceLock) {
            return status;
        }
    }

    public void setDecodeSize(int width, int height) {
        // Repeated sizes are ignored, so three reports of 1280x720 fire the callback once; an
        // initial report of 0x0 never fires, because both fields start at 0.
        if (mWidth == width && mHeight == height) {
            return;
        }

        mWidth = width;
        mHeight = height;

        if (callback != null) {
            callback.decodedSizeChanged(width, height);
        }
    }

    public void setDecoderSizeCallback(DecoderSizeCallback callback) {
        this.callback = callback;
    }

    public void setSurfaceDestroyCallback(SurfaceDestroyCallback callback) {
        mSurfaceDestroyCallback = callback;
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        LogUtils.i(
                TAG,
                new StringBuilder().append("VieCustomSurface:")
                        .append(holder.getSurface())
                        .append(",surfaceChanged").toString());
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        synchronized (mSurfaceLock) {
            status = STATUS_CREATED;
        }
        LogUtils.i(
                TAG,
                new StringBuilder().append("VieCustomSurface:").append(holder.getSurface())
                        .append(",surfaceCreated").toString());
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        synchronized (mSurfaceLock) {
            status = STATUS_DESTROYED;
        }
        LogUtils.i(
                TAG,
                new StringBuilder().append("VieCustomSurface:")
                        .append(holder.getSurface())
                        .append(",surfaceDestroyed").toString());
    }

    public void unInit() {
        LogUtils.i(TAG,
                new StringBuilder().append("VieCustomSurface:").append(getHolder().getSurface())
                        .append(",unInit").toString());

        SurfaceHolder holder = getHolder();
        holder.removeCallback(this);
        // Only the size listener is cleared, so destroySurface can still reach a destroy listener
        // after unInit.
        callback = null;
    }
}
