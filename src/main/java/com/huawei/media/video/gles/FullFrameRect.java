package com.huawei.media.video.gles;

import android.opengl.GLES20;

/**
 * A texture drawn whole, through a Texture2dProgram.
 */
public class FullFrameRect {
    private Texture2dProgram program;

    public FullFrameRect(Texture2dProgram program) {
        this.program = program;
    }

    public int createTextureObject() {
        return program.createTextureObject();
    }

    public void deleteTextureObject(int textureId) {
        GLES20.glDeleteTextures(1, new int[] {textureId}, 0);
    }

    public void drawFrame(int textureId, float[] mvpMatrix, float[] texMatrix) {
        program.draw(mvpMatrix, texMatrix, textureId);
    }

    /**
     * doEglCleanup: the context is still current, so the program is deleted too.
     */
    public void release(boolean doEglCleanup) {
        if (program != null && doEglCleanup) {
            program.release();
        }
        program = null;
    }
}
