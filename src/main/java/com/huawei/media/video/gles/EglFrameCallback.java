package com.huawei.media.video.gles;

import android.opengl.EGLContext;

/**
 * A client of decoded frames: onFrameAvailable keeps the frame's texture, size, orientation and
 * timestamp, then lets the client process it.
 */
public abstract class EglFrameCallback {
    protected int mTextureId;
    protected int mTextureWidth;
    protected int mTextureHeight;
    protected int mOrientation;
    protected long mTimeStamp;

    public void onFrameAvailable(int textureId, int width, int height, int orientation, long timeStamp) {
        mTextureId = textureId;
        mTextureWidth = width;
        mTextureHeight = height;
        mOrientation = orientation;
        mTimeStamp = timeStamp;
        processFrame();
    }

    public abstract void processFrame();

    public abstract void processFrame(EGLContext eglContext, boolean isOes);

    public abstract int onEglContextChanged(EGLContext eglContext, boolean enableMipmap);
}
