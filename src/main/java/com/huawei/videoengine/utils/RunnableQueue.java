/*
 * Runs queued Runnables one at a time, in FIFO order, on a single worker thread. Callers start it
 * with startThread, post work with runOnThread and end it with stopThread, which queues a task
 * that clears isStarted, so tasks queued earlier still run first. The optional callback fires on
 * the worker before the loop and after it exits.
 */
package com.huawei.videoengine.utils;

import java.util.concurrent.LinkedBlockingDeque;

public class RunnableQueue extends Thread {

    public final LinkedBlockingDeque<Runnable> runnableQueue = new LinkedBlockingDeque<>();

    public volatile boolean isStarted = false;

    public static String TAG = "hme_engine_java";

    public Callback callback = null;

    public boolean isStopping = false;

    public RunnableQueue() {
        this(null);
    }

    public RunnableQueue(Callback cb) {
        callback = cb;
    }

    public final boolean isRunning() {
        return isStarted;
    }

    public final boolean isStopping() {
        return isStopping;
    }

    @Override
    public void run() {
        setName(TAG);
        if (callback != null) {
            callback.onRunnableQueueStart();
        }
        // Set only after onRunnableQueueStart returns, so isRunning reads false during that
        // callback.
        isStarted = true;
        while (isStarted) {
            try {
                // take blocks while the queue is empty. An interrupt is only printed and the loop
                // goes on, so only the stop task ends it.
                runnableQueue.take().run();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        if (callback != null) {
            callback.onRunnableQueueStop();
        }
    }

    public void runOnThread(Runnable r) {
        if (r == null) {
            return;
        }

        synchronized (runnableQueue) {
            runnableQueue.offer(r);
        }
    }

    public final void startThread() {
        isStopping = false;
        // A Thread can be started once, so a second startThread throws
        // IllegalThreadStateException.
        start();
    }

    public final void stopThread() {
        isStopping = true;
        runOnThread(new Runnable() {
            @Override
            public void run() {
                isStarted = false;
            }
        });
    }

    public final void waiting(long time) {
        try {
            join(time);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    public interface Callback {
        void onRunnableQueueStart();

        void onRunnableQueueStop();
    }
}
