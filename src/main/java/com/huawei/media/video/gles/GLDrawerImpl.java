/*
 * Draws RGBA, external (OES) or NV21 textures onto a quad with a fragment shader given by the
 * caller. Every draw entry point goes through drawTextures, which builds the GLProgram when none
 * exists, feeds it the quad, the texture coordinates and the caller's matrix, binds the textures
 * to consecutive units, and draws. reset marks the program to be rebuilt on the next draw, and
 * release drops it at once. An optional Callback sees the program right after it is built and
 * again just before each draw call.
 */
package com.huawei.media.video.gles;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import com.huawei.media.video.gip.GLProgram;

import java.nio.FloatBuffer;

/**
 * Draws textures onto a quad with the given fragment shader. The shader reads the varying tc, the
 * texture coordinate mapped by the vertex matrix: rows of four entries, tc.x = m0*x + m1*y + m2 and
 * tc.y = m4*x + m5*y + m6. The program is built on the first draw, on the GL thread.
 */
public class GLDrawerImpl implements GLDrawerBase {
    /**
     * Selects the declarations that createFragmentShaderString writes: RGBA and NV21 use
     * sampler2D, and OES uses samplerExternalOES.
     */
    public enum ShaderType {
        RGBA, OES, NV21
    }

    /**
     * The texture coordinate is multiplied as a row vector on the left of tex_mat, and the matrix
     * is uploaded untransposed, so each group of four floats gives one output component. The
     * coordinate's third component is set to 1 so the third entry acts as an offset, and its
     * fourth is set to 0 so the fourth entry is ignored.
     */
    private static final String VERTEX_SHADER = "attribute vec4 in_pos;\n"
            + "attribute vec4 in_tc;\n"
            + "uniform mat4 tex_mat;\n"
            + "varying vec2 tc;\n"
            + "void main() {\n"
            + "    gl_Position = in_pos;\n"
            + "    tc = (vec4(in_tc.xy, 1.0, 0.0) * tex_mat).xy;\n"
            + "}\n";

    private static final float[] DEFAULT_VERTEX_MATRIX = {1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1};
    /**
     * For example, tc.x = y and tc.y = 1 - x, so quad corner (0,0) samples (0,1) and corner (1,0)
     * samples (0,0).
     */
    private static final float[] VERTEX_MATRIX_ROTATE_90 = {0, 1, 0, 0, -1, 0, 1, 0, 0, 0, 1, 0, 0, 0, 0, 1};
    /**
     * This gives tc = (1 - x, 1 - y), which flips both axes.
     */
    private static final float[] VERTEX_MATRIX_ROTATE_180 = {-1, 0, 1, 0, 0, -1, 1, 0, 0, 0, 1, 0, 0, 0, 0, 1};
    /**
     * This gives tc = (1 - y, x), which undoes the 90 matrix: applied after it, it returns (x, y).
     */
    private static final float[] VERTEX_MATRIX_ROTATE_270 = {0, -1, 1, 0, 1, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1};

    /**
     * Holds one coordinate pair per corner, in the same strip order as drawRect, so the corners
     * get (0,0), (1,0), (0,1) and (1,1) before the matrix is applied.
     */
    private static final FloatBuffer TEX_COORDS = GlUtil.createFloatBuffer(new float[] {0, 0, 1, 0, 0, 1, 1, 1});

    private final String fragmentShader;
    private FloatBuffer drawRect = GlUtil.createFloatBuffer(new float[] {-1, -1, 1, -1, -1, 1, 1, 1});
    private Callback callback = null;
    private GLProgram program = null;
    /**
     * The field is volatile so that a reset set on another thread is seen by the drawing thread.
     * Only drawTextures acts on the flag and clears it.
     */
    private volatile boolean needReset = false;

    public GLDrawerImpl(String fragmentShader) {
        this.fragmentShader = fragmentShader;
    }

    /**
     * Each getter returns a copy, so callers can change the result without altering the shared
     * constant.
     */
    public static float[] getDefaultVertexMatrix() {
        return DEFAULT_VERTEX_MATRIX.clone();
    }

    public static float[] getVertexMatrixRotate90() {
        return VERTEX_MATRIX_ROTATE_90.clone();
    }

    public static float[] getVertexMatrixRotate180() {
        return VERTEX_MATRIX_ROTATE_180.clone();
    }

    public static float[] getVertexMatrixRotate270() {
        return VERTEX_MATRIX_ROTATE_270.clone();
    }

    /**
     * Puts the declarations of the given input type (precision, tc and its samplers) before main.
     */
    public static String createFragmentShaderString(String main, ShaderType type) {
        switch (type) {
            case OES:
                return "#extension GL_OES_EGL_image_external : require\nprecision mediump float;\n"
                        + "varying vec2 tc;\nuniform samplerExternalOES tex;\n" + main;
            case NV21:
                return "precision mediump float;\nvarying vec2 tc;\nuniform sampler2D y_tex;\n"
                        + "uniform sampler2D vu_tex;\n" + main;
            default:
                return "precision mediump float;\nvarying vec2 tc;\nuniform sampler2D tex;\n" + main;
        }
    }

    @Override
    public void setConfigDrawerShaderCallBack(Callback callback) {
        this.callback = callback;
    }

    /**
     * The quad's corners, in the order bottom-left, bottom-right, top-left, top-right.
     */
    public void setDrawRect(FloatBuffer rect) {
        // The buffer is stored, not copied, and is read at every draw from its current position:
        // two floats per corner, four corners.
        drawRect = rect;
    }

    @Override
    public void draw(int texture, float[] matrix, int frameWidth, int frameHeight, int viewX, int viewY,
            int viewWidth, int viewHeight) {
        drawTextures(GLES20.GL_TEXTURE_2D, new int[] {texture}, matrix, viewX, viewY, viewWidth, viewHeight);
    }

    @Override
    public void drawOES(int texture, float[] matrix, int frameWidth, int frameHeight, int viewX, int viewY,
            int viewWidth, int viewHeight) {
        drawTextures(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, new int[] {texture}, matrix, viewX, viewY, viewWidth,
                viewHeight);
    }

    /**
     * textures[0] is the Y plane and textures[1] the VU plane; further textures go to the next units.
     */
    @Override
    public void drawNV21(int[] textures, float[] matrix, int frameWidth, int frameHeight, int viewX, int viewY,
            int viewWidth, int viewHeight) {
        drawTextures(GLES20.GL_TEXTURE_2D, textures, matrix, viewX, viewY, viewWidth, viewHeight);
    }

    private void drawTextures(int target, int[] textures, float[] matrix, int viewX, int viewY, int viewWidth,
            int viewHeight) {
        // A pending reset releases the old program before a new one is built. The flag is cleared
        // even when no program existed yet.
        if (needReset && program != null) {
            program.release();
            program = null;
        }
        needReset = false;
        if (program == null) {
            // The program is put in use before onDrawerInitializing so the callback can set
            // uniforms on it.
            program = new GLProgram(VERTEX_SHADER, fragmentShader);
            program.use();
            if (callback != null) {
                callback.onDrawerInitializing(program);
            }
        }
        // The program is put in use on every draw, not only when it is built.
        program.use();
        int position = program.getAttribLocation("in_pos");
        int texCoord = program.getAttribLocation("in_tc");
        GLES20.glEnableVertexAttribArray(position);
        GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 0, drawRect);
        GLES20.glEnableVertexAttribArray(texCoord);
        GLES20.glVertexAttribPointer(texCoord, 2, GLES20.GL_FLOAT, false, 0, TEX_COORDS);
        GLES20.glUniformMatrix4fv(program.getUniformLocation("tex_mat"), 1, false, matrix, 0);
        // All three sampler names are set on each draw because the shader type is not stored. tex
        // and y_tex read unit 0 and vu_tex reads unit 1, which matches the order the textures are
        // bound below.
        GLES20.glUniform1i(program.getUniformLocation("tex"), 0);
        GLES20.glUniform1i(program.getUniformLocation("y_tex"), 0);
        GLES20.glUniform1i(program.getUniformLocation("vu_tex"), 1);
        // textures[i] is bound to unit GL_TEXTURE0 + i; an empty array binds nothing.
        for (int i = 0; i < textures.length; i++) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + i);
            GLES20.glBindTexture(target, textures[i]);
        }
        GLES20.glViewport(viewX, viewY, viewWidth, viewHeight);
        // The callback runs after the attributes, uniforms and viewport are set, with the program
        // in use, so any uniforms it sets apply to this draw.
        if (callback != null) {
            callback.onDrawerDrawing(program, matrix, position, texCoord, viewX, viewY, viewWidth, viewHeight);
        }
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        // Unbinding in reverse order leaves GL_TEXTURE0 as the active unit afterwards.
        for (int i = textures.length - 1; i >= 0; i--) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + i);
            GLES20.glBindTexture(target, 0);
        }
        GLES20.glDisableVertexAttribArray(position);
        GLES20.glDisableVertexAttribArray(texCoord);
    }

    @Override
    public void reset() {
        needReset = true;
    }

    /**
     * Frees the program now; the next draw builds a new one.
     */
    public void release() {
        if (program != null) {
            program.release();
            program = null;
        }
    }
}
