/*
 * Copies its single input texture to the output framebuffer unchanged. The constructor flag picks
 * a shader that samples either an external OES texture or a regular 2D texture, and process picks
 * the matching draw path from that same flag.
 */
package com.huawei.media.video.gip;

public class GLFilterBypass extends GLFilter {

    /**
     * Kept in step with the shader chosen at construction, because process uses it to pick OES or
     * RGBA drawing.
     */
    public boolean isOESTexture = false;

    public GLFilterBypass() {
        this(false);
    }
    public GLFilterBypass(boolean isOes) {
        super(isOes
                ? "#extension GL_OES_EGL_image_external : require\nprecision mediump float;\nuniform samplerExternalOES tex;\nvarying vec2 tc;\nvoid main() {\n    gl_FragColor = texture2D(tex, tc); \n}\n"
                : "precision mediump float;\nuniform sampler2D tex;\nvarying vec2 tc;\nvoid main() {\n    gl_FragColor = texture2D(tex, tc); \n}\n");
        isOESTexture = isOes;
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
        return draw(inputTexs, outFB, isOESTexture ? InputDataFormat.OES : InputDataFormat.RGBA);
    }
}
