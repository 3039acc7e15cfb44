/*
 * The calls the native engine makes on a capture device; each returns an int status except
 * setDeliverFrameType.
 */
package com.huawei.media.video;

import android.content.Context;

/**
 * A capture device as the native engine drives it.
 */
public interface VideoCapture {
    /**
     * Camera2VideoCaptureImpl returns -1 only when no CameraManager is found.
     */
    int initCapture(int device, Context context);

    /**
     * Camera2VideoCaptureImpl returns -1 before initCapture.
     */
    int startCapture(int width, int height, int maxFPS, int picFormat);

    int stopCapture();

    int destroyCapture();

    int restartCapture();

    int resetCaptureFormat(int width, int height, int maxFPS);

    int setPreviewRotation(int rotation);

    int openFlashLight(boolean enabled);

    int openAutoWhiteBalance(boolean enabled);

    int enableBeauty(boolean enable, float buffingLevel, float complexionAlpha, Context context);

    void setDeliverFrameType(boolean deliverHw, boolean deliverInter);
}
