/*
 * One render pass: a GLDrawerImpl built from a fixed vertex shader and a fragment shader supplied
 * by the subclass, plus an output size and a vertex matrix. draw first runs tasks queued through
 * runOnDraw, then binds and clears the target framebuffer, draws according to the input format,
 * unbinds, notifies the end callback and returns the target texture. Subclasses override process
 * to choose the format passed to draw. Size and matrix changes reset the drawer.
 */
package com.huawei.videoengine.gip;

import android.opengl.GLES20;

import com.huawei.videoengine.gles.GLDrawerBase;
import com.huawei.videoengine.gles.GLDrawerImpl;

import java.util.LinkedList;

public class GLFilter implements GLDrawerBase.Callback {
    public static String TAG = "hme_engine_java";

    /**
     * 滤镜处理结束回调接口，返回输出帧缓冲和纹理ID
     */
    public interface FilterProcessEndCallback {
        void onFilterProcessEnd(int idframebuffer, int idtexture);
    }

    /**
     * 输入数据格式Enum
     */
    public enum InputDataFormat {
        NV21,
        RGBA,
        OES
    }

    public int outputWidth = 0;
    public int outputHeight = 0;

    public boolean isInitialized = false;
    public FilterProcessEndCallback procEndCallback = null;
    /**
     * One array is reused by every draw, so a returned result is overwritten by the next draw and
     * callers must copy the id if they keep it.
     */
    public int[] retTex = {-1};

    public GLDrawerBase drawer = null;
    /**
     * modifyOutputMatrix stores a clone, so later edits to the caller's array do not reach the
     * filter.
     */
    public float[] drawerMatrix = GLDrawerImpl.DEFAULT_VERTEX_MATRIX;
    /**
     * Guarded by synchronizing on the list itself, so other threads can enqueue while the drawing
     * thread drains it.
     */
    public LinkedList<Runnable> runOnDraw = new LinkedList<>();

    // GLDrawerBase.Callback
    @Override
    public void onDrawerInitializing(GLProgram program) {
    }

    @Override
    public void onDrawerDrawing(GLProgram program, float[] matrix, int textures, int fbo,
        int width, int height, int viewportwidth, int viewportheight) {
    }

    public GLFilter() {
        this("precision mediump float;\nuniform sampler2D tex;\nvarying vec2 tc;\nvoid main() {\n    gl_FragColor = texture2D(tex, tc); \n}\n");
    }

    public GLFilter(String fragmentSource) {
        // The vertex shader passes positions through unchanged and transforms each texture
        // coordinate as (x, y, 1, 1) by tex_mat.
        drawer = new GLDrawerImpl("varying vec2 tc;\nattribute vec4 in_pos;\nattribute vec4 in_tc;\nuniform mat4 tex_mat;\nvoid main() {\n    gl_Position = in_pos;\n    vec4 t = vec4(in_tc.x, in_tc.y, 1.0, 1.0);\n    tc = (tex_mat*t).xy;\n}\n",
                fragmentSource);
        // Registers this filter as the drawer's shader callback, which is what the two hook
        // overrides respond to.
        drawer.setConfigDrawerShaderCB(this);
    }

    /**
     * 修改输出尺寸
     * @param width 宽
     * @param height 高
     */
    public void modifyOutputSize(int width, int height) {
        outputWidth = width;
        outputHeight = height;
        drawer.reset();
    }
    /**
     * 修改输出矩阵
     * @param matrix 4*4 矩阵
     */
    public void modifyOutputMatrix(float[] matrix) {
        drawerMatrix = matrix.clone();
        drawer.reset();
    }

    public final void initialize(int width, int height) {
        outputWidth = width;
        outputHeight = height;
        // The size is stored on every call, even when the filter is already initialized.
        if (isInitialized) {
            return;
        }
        isInitialized = true;
    }
    public final void destroy(){
        isInitialized = false;
    }

    public void setProcessEndCallback(FilterProcessEndCallback callback) {
        this.procEndCallback = callback;
    }
    public int getOutputWidth() {
        return outputWidth;
    }
    public int getOutputHeight() {
        return outputHeight;
    }
    /**
     * 输出纹理宽度，当前与输出宽度相同
     */
    public int getOutputTexWidth() {
        return outputWidth;
    }
    // 同getOutputTexWidth
    public int getOutputTexHeight() {
        return outputHeight;
    }
    /**
     * 默认按RGBA输入绘制，子类可覆盖
     */
    public int[] process(int[] inputTexs, GLFrameBuffer outFB) {
        return draw(inputTexs, outFB, InputDataFormat.RGBA);
    }

    public int[] draw(int[] inputTexs, GLFrameBuffer outFB, InputDataFormat inputDataFormat) {
        // 执行runOnDraw列表里的操作
        runPendingTask();

        // 绘制
		GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, outFB.getFrameBuffer());
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
        // OES and RGBA drawing read only inputTexs[0]; the NV21 path receives the whole array.
        // Every path uses a viewport covering the full output size from (0, 0).
        if (inputDataFormat == InputDataFormat.OES) {
            drawer.drawOES(inputTexs[0], drawerMatrix, outputWidth, outputHeight, 0, 0, outputWidth, outputHeight);
        }
        else if (inputDataFormat == InputDataFormat.NV21) {
            drawer.drawNV21(inputTexs, drawerMatrix, outputWidth, outputHeight, 0, 0, outputWidth, outputHeight);
        }
        else {
            drawer.draw(inputTexs[0], drawerMatrix, outputWidth, outputHeight, 0, 0, outputWidth, outputHeight);
        }
		// The default framebuffer is restored before the callback, so GL work in the callback does
		// not land in this filter's target.
		GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        if (procEndCallback != null) {
            procEndCallback.onFilterProcessEnd(outFB.getFrameBuffer(), outFB.getTexture());
        }

        // 绘制在Texture中
        retTex[0] = outFB.getTexture();
        return retTex;
    }

    /**
     * Tasks are removed one at a time under the lock and run outside it, so other threads can
     * still enqueue; tasks added while draining also run in this pass.
     */
    public void runPendingTask() {
        while (true) {
            Runnable task;
            synchronized (runOnDraw) {
                if (runOnDraw.isEmpty()) {
                    break;
                }
                task = runOnDraw.removeFirst();
            }
            task.run();
        }
    }

    public void runOnDraw(final Runnable runnable) {
        // A null task is ignored rather than queued, so runPendingTask never has to handle one.
        if (runnable == null) {
            return;
        }
        synchronized (runOnDraw) {
            runOnDraw.addLast(runnable);
        }
    }
}
