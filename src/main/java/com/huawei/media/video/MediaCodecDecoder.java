package com.huawei.media.video;

import android.view.SurfaceView;

import java.nio.ByteBuffer;

/**
 * A hardware decoder as the native engine drives it: it writes each frame into the input buffer,
 * describes it with setFrameInfo and hands it over with onFrame.
 */
public interface MediaCodecDecoder {
    int init(int codecType, SurfaceView surfaceView, int width, int height, int threadCnt);

    void uninit();

    void registerNativeObject(long nativeObj);

    ByteBuffer getInputBuffer();

    ByteBuffer getOutputBuffer();

    void setFrameInfo(int frameDataLen, long frameTime, int keyFrame, int frameWidth, int frameHeight);

    int onFrame();

    int setDisplayMode(int displayMode);

    int setDisplayOrientation(int degrees);

    int setRenderScaleRate(float scaleRate, float left, float top);

    int setDisplayMirror(int mirrorH, int mirrorV);
}
