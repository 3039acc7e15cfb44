/*
 * Renders an NV21 frame, held as a luma texture and an interleaved chroma texture, into one output
 * whose red, green and blue carry Y and the two chroma samples. The shader body uses y_tex, vu_tex
 * and tc without declaring them and relies on the NV21 wrapper from createFragmentShaderString.
 */
package com.huawei.media.video.gip;

import com.huawei.media.video.gles.GLDrawerImpl;

public class GLFilter2TexNV21ToI444 extends GLFilter {
    public static String TAG = "hme_engine_java";
    /**
     * When the VU plane is uploaded as luminance-alpha, red holds the first byte (V) and alpha the
     * second (U), so .ar writes U to green and V to blue.
     */
    public static String fragmentShader =
        "void main() {\n" +
        "    gl_FragColor = vec4(texture2D(y_tex, tc).r, " +
        "texture2D(vu_tex, tc).ar, 1.0)" +
        ";}\n";

    public GLFilter2TexNV21ToI444() {
        super(GLDrawerImpl.createFragmentShaderString(fragmentShader, GLDrawerImpl.ShaderType.NV21));
    }

    @Override
    public void onDrawerInitializing(GLProgram program) {
    }

    @Override
    public void onDrawerDrawing(GLProgram program, float[] matrix, int textures, int fbo,
        int width, int height, int viewportwidth, int viewportheight) {
    }

    @Override
    public int[] process(int[] inputTexs, GLFrameBuffer outFB) {
        return draw(inputTexs, outFB, InputDataFormat.NV21);
    }
}
