package com.huawei.media.video.gip;

import android.opengl.EGLSurface;

import com.huawei.media.video.gles.EglCore;
import com.huawei.media.video.utils.RunnableQueue;

/**
 * The GL thread of a video process: a RunnableQueue with its own EGL context on a 1x1 offscreen
 * surface, on which the callback builds its filters.
 */
public abstract class GLVideoProcessImpl implements GLVideoProcess, RunnableQueue.Callback {
    public GLFiltersRunner filtersRunner = null;
    public int outputWidth = 0;
    public int outputHeight = 0;
    private Callback callback = null;
    private volatile RunnableQueue runnableQueue = null;
    private EglCore eglCore = null;
    private EGLSurface eglSurface = null;
    private volatile boolean firstFrame = true;

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    /**
     * A new size while running rebuilds the filters on the GL thread.
     */
    public void configureOutputSize(int width, int height) {
        if (width == outputWidth && height == outputHeight) {
            return;
        }
        outputWidth = width;
        outputHeight = height;
        runOnQueue(new Runnable() {
            @Override
            public void run() {
                callback.onResettingFilters();
            }
        });
    }

    public synchronized void start() {
        if (runnableQueue != null) {
            return;
        }
        firstFrame = true;
        runnableQueue = new RunnableQueue(this);
        runnableQueue.startThread();
    }

    /**
     * Queued tasks still run before the GL thread ends; the wait is at most 1 s.
     */
    public void stop() {
        RunnableQueue queue;
        synchronized (this) {
            queue = runnableQueue;
            runnableQueue = null;
        }
        if (queue != null) {
            queue.stopThread();
            queue.waiting(1000);
        }
    }

    public void runOnQueue(Runnable task) {
        RunnableQueue queue = runnableQueue;
        if (queue != null) {
            queue.runOnThread(task);
        }
    }

    public boolean isStopping() {
        RunnableQueue queue = runnableQueue;
        return queue == null || queue.isStopping();
    }

    public boolean isFirstFrame() {
        return firstFrame;
    }

    public void setFirstFrame(boolean firstFrame) {
        this.firstFrame = firstFrame;
    }

    @Override
    public void onRunnableQueueStart() {
        eglCore = new EglCore(null, 0);
        eglSurface = eglCore.createOffscreenSurface(1, 1);
        eglCore.makeCurrent(eglSurface);
        callback.onCreateFilters();
    }

    @Override
    public void onRunnableQueueStop() {
        callback.onDestroyFilters();
        eglCore.makeNothingCurrent();
        eglCore.releaseSurface(eglSurface);
        eglCore.release();
        eglCore = null;
        eglSurface = null;
    }
}
