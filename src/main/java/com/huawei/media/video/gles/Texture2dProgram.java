/*
 * Builds a shader program for either a 2D or an external texture when constructed, then on each
 * call draws that texture over the full clip-space quad with an MVP matrix and a texture matrix.
 * createTextureObject makes textures suited to the chosen target, draw binds one to unit 0, and
 * release frees the program.
 */
package com.huawei.media.video.gles;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import com.huawei.media.video.gip.GLProgram;

import java.nio.FloatBuffer;

/**
 * Draws a 2D or external (OES) texture on the unit quad, placed by an MVP matrix.
 */
public class Texture2dProgram {
    public enum ProgramType {
        TEXTURE_2D, TEXTURE_EXT
    }

    /**
     * Unlike GLDrawerImpl, tex_mat multiplies in_tc as a column vector. Only two components are
     * supplied, so GL fills z = 0 and w = 1, and tc.x = m0*x + m4*y + m12 and tc.y = m1*x + m5*y +
     * m13. The offset therefore sits in entries 12 and 13.
     */
    private static final String VERTEX_SHADER = "uniform mat4 mvp;\n"
            + "uniform mat4 tex_mat;\n"
            + "attribute vec4 in_pos;\n"
            + "attribute vec4 in_tc;\n"
            + "varying vec2 tc;\n"
            + "void main() {\n"
            + "    gl_Position = mvp * in_pos;\n"
            + "    tc = (tex_mat * in_tc).xy;\n"
            + "}\n";

    private static final FloatBuffer QUAD = GlUtil.createFloatBuffer(new float[] {-1, -1, 1, -1, -1, 1, 1, 1});
    private static final FloatBuffer TEX_COORDS = GlUtil.createFloatBuffer(new float[] {0, 0, 1, 0, 0, 1, 1, 1});

    private final int textureTarget;
    private final GLProgram program;

    public Texture2dProgram(ProgramType type) {
        boolean external = type == ProgramType.TEXTURE_EXT;
        textureTarget = external ? GLES11Ext.GL_TEXTURE_EXTERNAL_OES : GLES20.GL_TEXTURE_2D;
        // The program is built here, not on the first draw. The fragment shader samples tex at tc,
        // with OES or sampler2D declarations depending on the type.
        program = new GLProgram(VERTEX_SHADER, GLDrawerImpl.createFragmentShaderString(
                "void main() {\n    gl_FragColor = texture2D(tex, tc);\n}\n",
                external ? GLDrawerImpl.ShaderType.OES : GLDrawerImpl.ShaderType.RGBA));
    }

    public int createTextureObject() {
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        GLES20.glBindTexture(textureTarget, textures[0]);
        // Uses linear filters without mipmaps and edge clamping, which external textures require
        // and 2D textures also accept.
        GLES20.glTexParameteri(textureTarget, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(textureTarget, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(textureTarget, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(textureTarget, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        // Unbinding leaves no texture attached to the target when the method returns.
        GLES20.glBindTexture(textureTarget, 0);
        return textures[0];
    }

    public void draw(float[] mvpMatrix, float[] texMatrix, int textureId) {
        program.use();
        // The texture goes on unit 0 and the sampler tex is set to match. The texture is unbound
        // at the end, but the program stays in use.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(textureTarget, textureId);
        GLES20.glUniform1i(program.getUniformLocation("tex"), 0);
        GLES20.glUniformMatrix4fv(program.getUniformLocation("mvp"), 1, false, mvpMatrix, 0);
        GLES20.glUniformMatrix4fv(program.getUniformLocation("tex_mat"), 1, false, texMatrix, 0);
        int position = program.getAttribLocation("in_pos");
        int texCoord = program.getAttribLocation("in_tc");
        GLES20.glEnableVertexAttribArray(position);
        GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 0, QUAD);
        GLES20.glEnableVertexAttribArray(texCoord);
        GLES20.glVertexAttribPointer(texCoord, 2, GLES20.GL_FLOAT, false, 0, TEX_COORDS);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(position);
        GLES20.glDisableVertexAttribArray(texCoord);
        GLES20.glBindTexture(textureTarget, 0);
    }

    public void release() {
        program.release();
    }
}
