/*
 * Static native entry points through which the video engine's Java side passes camera frames,
 * decode and render results, and device events to native objects named by a long handle; the
 * private constructor keeps it from being instantiated. Camera2VideoCaptureImpl is one caller: it
 * hands each YUV_420_888 image to provideCamera2Frame and signals its session steps through
 * msgSendCamera2, both with the native instance it was built with.
 */
package com.huawei.media.video;

import android.opengl.EGLContext;

import java.nio.ByteBuffer;

/**
 * The Java to native calls of the video engine: frames, codec results and device events go to the
 * engine's native objects, named by their handles.
 */
public final class JNIBridge {
    private JNIBridge() {
    }

    public static native void provideCameraFrame(byte[] data, int length, int format, long nativeContext);

    public static native void provideCameraFrameBuffer(ByteBuffer data, int length, int format, long nativeContext);

    public static native void provideCameraTexture(EGLContext eglContext, int texture, boolean isOes, int width,
            int height, long nativeContext);

    /**
     * Each plane comes with its own pixel and row stride, so interleaved or padded chroma passes
     * as the reader delivers it.
     */
    public static native void provideCamera2Frame(int width, int height, ByteBuffer yBuffer, int yPixelStride,
            int yRowStride, ByteBuffer uBuffer, int uPixelStride, int uRowStride, ByteBuffer vBuffer,
            int vPixelStride, int vRowStride, long nativeContext);

    public static native void provideCamera2EncodedFrame(int originWidth, int originHeight, int captureWidth,
            int captureHeight, ByteBuffer data, int length, int format, long nativeContext, int reserved);

    /**
     * Camera2VideoCaptureImpl sends 1 (MSG_CAPTURE_SIZE) from onOpened, and 2 once a session is
     * configured or an existing one is reused.
     */
    public static native void msgSendCamera2(int msg, long nativeContext);

    public static native void notifyCapFail(int error, long nativeContext);

    public static native void notifyDeviceChanged(int cameraId, String deviceName, int event, long nativeContext);

    public static native void provideDecodeTexture(EGLContext eglContext, long nativeObject, int texture);

    public static native void setDecodedSize(long nativeObject, int width, int height);

    public static native int createOpenGLNative(long nativeObject, int width, int height);

    public static native void drawNative(long nativeObject);

    public static native void freeGlNative(long nativeObject);
}
