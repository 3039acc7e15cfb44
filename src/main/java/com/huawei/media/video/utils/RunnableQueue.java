/*
 * Runs submitted Runnable tasks one at a time, in submission order, on one dedicated worker
 * thread. Any thread may enqueue work with runOnThread, and run takes tasks off a blocking deque
 * and executes them until a queued stop task clears isStarted. startThread must come first.
 * stopThread asks for shutdown by queueing that stop task, and waiting blocks the caller until the
 * thread ends or the timeout passes. The optional Callback is told of start and stop on the worker
 * thread itself.
 */
package com.huawei.media.video.utils;

import android.util.Log;

import java.util.concurrent.LinkedBlockingDeque;

public class RunnableQueue extends Thread {
    private static final String TAG = "hme_engine_java";
    private final LinkedBlockingDeque<Runnable> runnableQueue = new LinkedBlockingDeque<>();
    /**
     * Becomes true only after onRunnableQueueStart returns, and false when the stop task runs;
     * volatile so the worker's writes reach threads calling isRunning.
     */
    private volatile boolean isStarted = false;
    private Callback callback = null;
    private boolean isStopping = false;
    
    public RunnableQueue() {
        this(null);
    }
    
    public RunnableQueue(Callback callback) {
        this.callback = callback;
    }
    
    public final boolean isRunning() {
        return this.isStarted;
    }
    
    public final boolean isStopping() {
        return this.isStopping;
    }
    
    @Override
    public void run() {
        setName(TAG);
        
        if (callback != null) {
            callback.onRunnableQueueStart();
        }
        
        isStarted = true;
        
        // Tasks run in FIFO order, so everything queued before stopThread still runs first. A
        // RuntimeException from a task leaves run, ending the thread without onRunnableQueueStop.
        while (isStarted) {
            try {
                Runnable task = runnableQueue.take();
                task.run();
            } catch (InterruptedException e) {
                Log.e(TAG, new StringBuilder().append("InterruptedException e:").append(e.getClass()).toString());
            }
        }
        
        if (callback != null) {
            callback.onRunnableQueueStop();
        }
    }
    
    public void runOnThread(Runnable task) {
        if (task == null) {
            return;
        }
        
        if (runnableQueue == null) {
            return;
        }
        
        synchronized (runnableQueue) {
            runnableQueue.offer(task);
        }
    }
    
    public void runOnThread(Runnable task, boolean clearPrevious) {
        if (task == null) {
            return;
        }
        
        if (runnableQueue == null) {
            return;
        }
        
        synchronized (runnableQueue) {
            // Drops pending tasks so only the newest remains, but not once stopping, so the stop
            // task already queued survives and the loop can still end.
            if (clearPrevious && !isStopping) {
                runnableQueue.clear();
            }
            runnableQueue.offer(task);
        }
    }
    
    public final void startThread() {
        isStopping = false;
        // Thread.start may be called only once per thread object; a second startThread throws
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
    
    public final void waiting(long timeout) {
        try {
            // Timeout is in milliseconds; 0 waits until the worker ends, whatever the length.
            join(timeout);
        } catch (InterruptedException e) {
            Log.e(TAG, new StringBuilder().append("InterruptedException e:").append(e.getClass()).toString());
        }
    }
    
    public interface Callback {
        void onRunnableQueueStart();
        
        void onRunnableQueueStop();
    }
}
