package com.huawei.media.video.gip;

import android.opengl.GLES20;

import com.huawei.media.video.gles.GLDrawerImpl;

/**
 * Packs an I444 texture (Y, U, V in r, g, b) into I420 bytes: each output texel holds four bytes
 * of one plane, so a w x h frame becomes a w/4 x h*3/2 texture whose pixels read back as the Y
 * plane, then the U plane, then the V plane.
 */
public class GLFilterI444ToCompactI420 extends GLFilter {
    private static final String FRAGMENT_SHADER = GLDrawerImpl.createFragmentShaderString(
            "precision highp float;\n"
            + "uniform vec2 size;\n"
            + "vec4 fetch(float x, float y) {\n"
            + "    return texture2D(tex, vec2(x, y) / size);\n"
            + "}\n"
            + "float chroma(float offset, float isV) {\n"
            + "    float halfWidth = size.x / 2.0;\n"
            + "    vec4 p = fetch(2.0 * mod(offset, halfWidth) + 1.0, 2.0 * floor(offset / halfWidth) + 1.0);\n"
            + "    return mix(p.g, p.b, isV);\n"
            + "}\n"
            + "void main() {\n"
            + "    float col = floor(gl_FragCoord.x);\n"
            + "    float row = floor(gl_FragCoord.y);\n"
            + "    if (row < size.y) {\n"
            + "        float x = 4.0 * col;\n"
            + "        float y = row + 0.5;\n"
            + "        gl_FragColor = vec4(fetch(x + 0.5, y).r, fetch(x + 1.5, y).r, fetch(x + 2.5, y).r,"
            + " fetch(x + 3.5, y).r);\n"
            + "    } else {\n"
            + "        float quarter = size.y / 4.0;\n"
            + "        float isV = step(size.y + quarter, row);\n"
            + "        float offset = (row - size.y - quarter * isV) * size.x + 4.0 * col;\n"
            + "        gl_FragColor = vec4(chroma(offset, isV), chroma(offset + 1.0, isV), chroma(offset + 2.0, isV),"
            + " chroma(offset + 3.0, isV));\n"
            + "    }\n"
            + "}\n", GLDrawerImpl.ShaderType.RGBA);

    public GLFilterI444ToCompactI420() {
        super(FRAGMENT_SHADER);
    }

    @Override
    public int getOutputTexWidth() {
        return outputWidth / 4;
    }

    @Override
    public int getOutputTexHeight() {
        return outputHeight * 3 / 2;
    }

    @Override
    public void onDrawerDrawing(GLProgram program, float[] affine, int vPositionID, int vTextureID, int viewX,
            int viewY, int viewWidth, int viewHeight) {
        GLES20.glUniform2f(program.getUniformLocation("size"), outputWidth, outputHeight);
        GLES20.glViewport(0, 0, getOutputTexWidth(), getOutputTexHeight());
    }
}
