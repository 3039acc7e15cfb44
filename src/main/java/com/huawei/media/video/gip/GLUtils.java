package com.huawei.media.video.gip;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import java.nio.Buffer;

/**
 * Texture helpers for the filters, and the chroma map that marks skin tones for the beauty filter.
 */
public final class GLUtils {
    /**
     * 59 rows (V) by 61 columns (U) of the chroma plane: 255 inside the ellipse inscribed in the
     * block, 0 outside.
     */
    public static final int[] ellipseMap = new int[59 * 61];

    static {
        for (int row = 0; row < 59; row++) {
            for (int col = 0; col < 61; col++) {
                float dy = (row - 29.0f) / 29.5f;
                float dx = (col - 30.0f) / 30.5f;
                ellipseMap[row * 61 + col] = (dx * dx + dy * dy <= 1.0f) ? 255 : 0;
            }
        }
    }

    private GLUtils() {
    }

    /**
     * Uploads width x height texels of the given format; a negative id creates the texture first.
     */
    public static int loadTexture(Buffer data, int width, int height, int format, int textureId) {
        int texture = textureId;
        if (texture < 0) {
            int[] textures = new int[1];
            GLES20.glGenTextures(1, textures, 0);
            texture = textures[0];
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
            setParameters(GLES20.GL_TEXTURE_2D);
        } else {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
        }
        GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1);
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, format, width, height, 0, format,
                GLES20.GL_UNSIGNED_BYTE, data);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        return texture;
    }

    public static int createOESTexture() {
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textures[0]);
        setParameters(GLES11Ext.GL_TEXTURE_EXTERNAL_OES);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0);
        return textures[0];
    }

    static void setParameters(int target) {
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
    }
}
