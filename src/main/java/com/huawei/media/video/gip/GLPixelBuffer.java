package com.huawei.media.video.gip;

import android.opengl.GLES20;
import android.opengl.GLES30;

import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * Reads RGBA pixels back from a frame buffer, through a pixel pack buffer (GLES 3) or directly.
 */
public class GLPixelBuffer {
    private final int outputWidth;
    private final int outputHeight;
    private final int[] pbo = new int[1];
    private ByteBuffer directBuffer = null;

    public GLPixelBuffer(int width, int height) {
        outputWidth = width;
        outputHeight = height;
    }

    public int getOutputWidth() {
        return outputWidth;
    }

    public int getOutputHeight() {
        return outputHeight;
    }

    /**
     * Reads into the pack buffer and maps it; the mapping holds until readPixelsEnd.
     */
    public Buffer readPixelsStart(int frameBuffer, int x, int y, int width, int height) {
        int size = width * height * 4;
        if (pbo[0] == 0) {
            GLES30.glGenBuffers(1, pbo, 0);
            GLES30.glBindBuffer(GLES30.GL_PIXEL_PACK_BUFFER, pbo[0]);
            GLES30.glBufferData(GLES30.GL_PIXEL_PACK_BUFFER, outputWidth * outputHeight * 4, null,
                    GLES30.GL_STREAM_READ);
        } else {
            GLES30.glBindBuffer(GLES30.GL_PIXEL_PACK_BUFFER, pbo[0]);
        }
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBuffer);
        GLES30.glReadPixels(x, y, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, 0);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        return GLES30.glMapBufferRange(GLES30.GL_PIXEL_PACK_BUFFER, 0, size, GLES30.GL_MAP_READ_BIT);
    }

    public void readPixelsEnd() {
        GLES30.glUnmapBuffer(GLES30.GL_PIXEL_PACK_BUFFER);
        GLES30.glBindBuffer(GLES30.GL_PIXEL_PACK_BUFFER, 0);
    }

    public Buffer readPixelsDirect(int frameBuffer, int x, int y, int width, int height) {
        int size = width * height * 4;
        if (directBuffer == null || directBuffer.capacity() < size) {
            directBuffer = ByteBuffer.allocateDirect(size);
        }
        directBuffer.clear();
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBuffer);
        GLES20.glReadPixels(x, y, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, directBuffer);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        directBuffer.limit(size);
        return directBuffer;
    }

    public void destroy() {
        if (pbo[0] != 0) {
            GLES30.glDeleteBuffers(1, pbo, 0);
            pbo[0] = 0;
        }
    }
}
