package com.huawei.media.video.gles;

import com.huawei.media.video.gip.GLProgram;

/**
 * Draws textures through one shader program onto a full quad.
 */
public interface GLDrawerBase {
    /**
     * Lets the owner set its own uniforms: once when the program is built, and before each draw.
     */
    interface Callback {
        void onDrawerInitializing(GLProgram program);

        void onDrawerDrawing(GLProgram program, float[] affine, int vPositionID, int vTextureID, int viewX,
                int viewY, int viewWidth, int viewHeight);
    }

    void setConfigDrawerShaderCallBack(Callback callback);

    void draw(int texture, float[] matrix, int frameWidth, int frameHeight, int viewX, int viewY, int viewWidth,
            int viewHeight);

    void drawOES(int texture, float[] matrix, int frameWidth, int frameHeight, int viewX, int viewY,
            int viewWidth, int viewHeight);

    void drawNV21(int[] textures, float[] matrix, int frameWidth, int frameHeight, int viewX, int viewY,
            int viewWidth, int viewHeight);

    /**
     * The program is built again on the next draw.
     */
    void reset();
}
