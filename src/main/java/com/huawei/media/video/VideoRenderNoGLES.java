package com.huawei.media.video;

import android.graphics.Bitmap;

import java.nio.ByteBuffer;

/**
 * A renderer without GLES: the native engine fills a bitmap or an RGB_565 buffer and asks it drawn.
 */
public interface VideoRenderNoGLES {
    Bitmap createBitmap(int width, int height);

    ByteBuffer createByteBuffer(int width, int height);

    void drawBitmap();

    void drawByteBuffer();

    void removeCallback();

    void setCoordinates(float left, float top, float right, float bottom, int type);
}
