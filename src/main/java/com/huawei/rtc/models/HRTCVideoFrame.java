/*
 * Describes one video frame whose pixels arrive in one of three forms: a byte array, a ByteBuffer,
 * or an OpenGL texture with its EGL context. Each constructor fills only its own payload plus the
 * format and size. The other payload fields stay null or 0, so callers must read the accessor that
 * matches the form used.
 */
package com.huawei.rtc.models;

import android.opengl.EGLContext;

import com.huawei.rtc.utils.HRTCEnums;

import java.nio.ByteBuffer;

/**
 * 定义视频帧信息，包括一帧视频数据的类型，宽，高等信息
 */
public class HRTCVideoFrame {
    /**
     * 视频帧图像数据格式
     */
    private HRTCEnums.HRTCVideoFrameFormat format;
    /**
     * ByteBuffer类型下视频图像数据
     */
    private ByteBuffer byteBuffer;
    /**
     * byte[]类型下视频图像数据
     */
    private byte[] videoData;
    /**
     * EGL上下文类型
     */
    private EGLContext eglContext14;
    /**
     * 纹理ID
     */
    private int textureId;
    /**
     * No constructor sets this, so it stays 0 until setRotation is called.
     */
    private int rotation;
    /**
     * 视频图像宽度，单位：像素
     */
    private int width;
    /**
     * 视频图像高度，单位：像素
     */
    private int height;

    public HRTCVideoFrame(HRTCEnums.HRTCVideoFrameFormat format, byte[] videoData, int width, int height) {
        this.format = format;
        this.videoData = videoData;
        this.width = width;
        this.height = height;
    }

    public HRTCVideoFrame(HRTCEnums.HRTCVideoFrameFormat format, int textureId, EGLContext eglContext14, int width, int height) {
        this.format = format;
        this.textureId = textureId;
        this.eglContext14 = eglContext14;
        this.width = width;
        this.height = height;
    }

    public HRTCVideoFrame(HRTCEnums.HRTCVideoFrameFormat format, ByteBuffer byteBuffer, int width, int height) {
        this.format = format;
        this.byteBuffer = byteBuffer;
        this.width = width;
        this.height = height;
    }

    /**
     * Copies limit() bytes starting at the current position, then flips the buffer. A buffer at
     * position 0 with limit 100 yields 100 bytes and ends at position 0, limit 100, ready to read
     * again. A nonzero starting position makes get throw BufferUnderflowException, because fewer
     * than limit() bytes remain.
     */
    private byte[] getBytes(ByteBuffer buffer) {
        byte [] bytes = new byte[buffer.limit()];
        buffer.get(bytes);
        buffer.flip();
        return bytes;
    }

    /**
     * Returns the buffer object itself, so its position and limit are shared with the caller.
     */
    public ByteBuffer getBuffer() {
        return byteBuffer;
    }

    public EGLContext getEGLContext() {
        return eglContext14;
    }

    /**
     * Valid only for frames built with the texture constructor; otherwise eglContext14 is null and
     * this call throws NullPointerException.
     */
    public long getEGLContextHandle() {
        return eglContext14.getNativeHandle();
    }

    public HRTCEnums.HRTCVideoFrameFormat getFormat() {
        return format;
    }

    public int getHeight() {
        return height;
    }

    public int getRotation() {
        return rotation;
    }

    public int getTextureId() {
        return textureId;
    }

    public byte[] getVideoData() {
        return videoData;
    }

    public int getWidth() {
        return width;
    }

    public void setFormat(HRTCEnums.HRTCVideoFrameFormat format) {
        this.format = format;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setRotation(int rotation) {
        this.rotation = rotation;
    }

    public void setTextureId(int textureId) {
        this.textureId = textureId;
    }

    public void setVideoData(byte[] videoData) {
        this.videoData = videoData;
    }

    public void setWidth(int width) {
        this.width = width;
    }
}
