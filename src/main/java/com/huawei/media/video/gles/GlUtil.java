/*
 * Provides GLES helpers: a shared identity matrix, error logging, direct float buffers for vertex
 * data, and wrapping of a native EGL context handle.
 */
package com.huawei.media.video.gles;

import android.opengl.EGLContext;
import android.opengl.GLES20;
import android.opengl.Matrix;

import com.huawei.media.video.LogUtils;

import java.lang.reflect.Constructor;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Small GLES helpers.
 */
public final class GlUtil {
    private static final String TAG = "hme_engine_java[GlUtil]";
    private static final float[] IDENTITY_MATRIX = new float[16];

    static {
        Matrix.setIdentityM(IDENTITY_MATRIX, 0);
    }

    private GlUtil() {
    }

    public static float[] getIdentityMatrix() {
        // Returns the shared array itself, not a copy, so writing into it changes the identity for
        // every caller.
        return IDENTITY_MATRIX;
    }

    /**
     * Logs a pending GL error; drawing goes on.
     */
    public static void checkGlError(String op) {
        // glGetError returns and clears one error flag, so each call logs at most one error.
        int error = GLES20.glGetError();
        if (error != GLES20.GL_NO_ERROR) {
            LogUtils.e(TAG, op + ": glError 0x" + Integer.toHexString(error));
        }
    }

    public static FloatBuffer createFloatBuffer(float[] coords) {
        // Allocates four bytes per float of direct memory in native byte order, as GL client
        // arrays need; for example, 8 coordinates take 32 bytes.
        FloatBuffer buffer = ByteBuffer.allocateDirect(coords.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(coords);
        // put moved the position to the end, and GL reads from the current position, so the buffer
        // is rewound.
        buffer.position(0);
        return buffer;
    }

    /**
     * Wraps the native handle of a context made elsewhere (by the native engine), or null.
     */
    public static EGLContext createEGLContextFromId(long handle) {
        try {
            Constructor<EGLContext> constructor = EGLContext.class.getDeclaredConstructor(long.class);
            constructor.setAccessible(true);
            return constructor.newInstance(handle);
        } catch (ReflectiveOperationException e) {
            LogUtils.e(TAG, "createEGLContextFromId failed: " + e);
            // Callers have to handle a null result.
            return null;
        }
    }
}
