/*
 * Wraps the parent frame buffer so callers can bind it as the render target, rebuild it at a new
 * size, and build a mipmap chain for its texture once drawing into it is done.
 */
package com.huawei.media.video.gles;

import android.opengl.GLES20;

import com.huawei.media.video.gip.GLFrameBuffer;

/**
 * A frame buffer that can be resized and can build mipmaps of its texture.
 */
public class EglFrameBuffer extends GLFrameBuffer {
    private final boolean mipmap;

    public EglFrameBuffer(int width, int height, boolean mipmap) {
        super(width, height);
        this.mipmap = mipmap;
    }

    public void bind() {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, getFrameBuffer());
    }

    public void unbind() {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
    }

    public void resize(int newWidth, int newHeight) {
        // An unchanged size keeps the current objects; otherwise destroy runs while the fields
        // still hold the old size, and create then runs with the new one.
        if (newWidth == width && newHeight == height) {
            return;
        }
        destroy();
        width = newWidth;
        height = newHeight;
        create();
    }

    public void generateMipmap() {
        if (!mipmap) {
            return;
        }
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, getTexture());
        // Without a mipmap min filter, sampling would ignore the levels generated next.
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR_MIPMAP_LINEAR);
        GLES20.glGenerateMipmap(GLES20.GL_TEXTURE_2D);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
    }
}
