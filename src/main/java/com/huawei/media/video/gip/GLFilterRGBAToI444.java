package com.huawei.media.video.gip;

import com.huawei.media.video.gles.GLDrawerImpl;

/**
 * Turns an RGBA (or OES) texture into I444: Y, U, V in r, g, b (BT.601, full range).
 */
public class GLFilterRGBAToI444 extends GLFilter {
    private static final String MAIN = "void main() {\n"
            + "    vec3 c = texture2D(tex, tc).rgb;\n"
            + "    gl_FragColor = vec4(dot(c, vec3(0.299, 0.587, 0.114)),\n"
            + "        dot(c, vec3(-0.169, -0.331, 0.5)) + 0.5,\n"
            + "        dot(c, vec3(0.5, -0.419, -0.081)) + 0.5, 1.0);\n"
            + "}\n";

    private final boolean isOes;

    public GLFilterRGBAToI444(boolean isOes) {
        super(GLDrawerImpl.createFragmentShaderString(MAIN,
                isOes ? GLDrawerImpl.ShaderType.OES : GLDrawerImpl.ShaderType.RGBA));
        this.isOes = isOes;
    }

    @Override
    public int[] process(int[] inputTexs, GLFrameBuffer outFB) {
        return draw(inputTexs, outFB, isOes ? InputDataFormat.OES : InputDataFormat.RGBA);
    }
}
