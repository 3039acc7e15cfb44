/*
 * A single render stage. It draws input textures through a GLDrawerBase into a caller-supplied
 * GLFrameBuffer at outputWidth x outputHeight, uses drawerMatrix as the vertex transform, and
 * returns the frame buffer's texture. Tasks queued with runOnDraw from any thread run at the start
 * of the next draw, under the lock that guards the queue. After each draw, the optional
 * FilterProcessEndCallback receives the frame buffer and its texture. Size and matrix changes
 * reset the drawer.
 */
package com.huawei.media.video.gip;

import android.opengl.GLES20;

import com.huawei.media.video.gles.GLDrawerBase;
import com.huawei.media.video.gles.GLDrawerImpl;

import java.util.LinkedList;

public class GLFilter implements GLDrawerBase.Callback {
    public int outputWidth = 0;
    public int outputHeight = 0;
    public boolean isInitialized = false;
    /**
     * Guarded by synchronizing on the list itself.
     */
    public final LinkedList<Runnable> runOnDraw = new LinkedList<>();
    public FilterProcessEndCallback procEndCallback = null;
    /**
     * A single array reused on every draw, so the next draw overwrites any array returned earlier.
     */
    public int retTex[] = new int[]{-1};
    public GLDrawerBase drawer = null;
    public float[] drawerMatrix;

    public int getOutputTexWidth() {
        return this.outputWidth;
    }

    public int getOutputTexHeight() {
        return this.outputHeight;
    }

    public int getOutputWidth() {
        return this.outputWidth;
    }

    public int getOutputHeight() {
        return this.outputHeight;
    }

    /**
     * Treats the input as RGBA, so only texIn[0] is drawn.
     */
    public int[] process(int[] texIn, GLFrameBuffer frameBuffer) {
        return this.draw(texIn, frameBuffer, InputDataFormat.RGBA);
    }

    /**
     * The whole output area is drawn. NV21 passes the full texture array to the drawer, while the
     * other formats use only the first entry. The default framebuffer is rebound before the end
     * callback runs.
     */
    public int[] draw(int[] texIn, GLFrameBuffer frameBuffer, InputDataFormat dataFmt) {
        this.runPendingTask();
        GLES20.glBindFramebuffer(36160, frameBuffer.getFrameBuffer());
        GLES20.glClear(16640);
        if (dataFmt == InputDataFormat.OES) {
            this.drawer.drawOES(texIn[0], this.drawerMatrix, this.outputWidth, this.outputHeight, 0, 0, this.outputWidth, this.outputHeight);
        } else if (dataFmt == InputDataFormat.NV21) {
            this.drawer.drawNV21(texIn, this.drawerMatrix, this.outputWidth, this.outputHeight, 0, 0, this.outputWidth, this.outputHeight);
        } else {
            this.drawer.draw(texIn[0], this.drawerMatrix, this.outputWidth, this.outputHeight, 0, 0, this.outputWidth, this.outputHeight);
        }

        GLES20.glBindFramebuffer(36160, 0);
        if (this.procEndCallback != null) {
            this.procEndCallback.onFilterProcessEnd(frameBuffer.getFrameBuffer(), frameBuffer.getTexture());
        }

        this.retTex[0] = frameBuffer.getTexture();
        return this.retTex;
    }

    /**
     * A task that calls runOnDraw while running is appended under the same reentrant lock and runs
     * in this same loop.
     */
    public void runPendingTask() {
        synchronized (this.runOnDraw) {
            while (!this.runOnDraw.isEmpty()) {
                ((Runnable) this.runOnDraw.removeFirst()).run();
            }
        }

    }

    /**
     * The drawer is reset so that it picks up the new size.
     */
    public void modifyOutputSize(int width, int height) {
        this.outputWidth = width;
        this.outputHeight = height;
        this.drawer.reset();
    }

    /**
     * The matrix is cloned, so later changes to the caller's array do not reach the drawer.
     */
    public void modifyOutputMatrix(float[] mat) {
        this.drawerMatrix = (float[]) mat.clone();
        this.drawer.reset();
    }

    /**
     * Stores the size on every call; the flag is set only once, and destroy clears it.
     */
    public final void initialize(int width, int height) {
        this.outputWidth = width;
        this.outputHeight = height;
        if (this.isInitialized) {
            return;
        }

        this.isInitialized = true;
    }

    public final void destroy() {
        this.isInitialized = false;
    }

    public void setProcessEndCallback(FilterProcessEndCallback callback) {
        this.procEndCallback = callback;
    }

    @Override
    public void onDrawerInitializing(GLProgram program) {
    }

    @Override
    public void onDrawerDrawing(GLProgram program, float[] affine, int vPositionID, int vTextureID, int viewX, int viewY, int viewWidth, int viewHeight) {
    }

    public void runOnDraw(Runnable runnable) {
        if (runnable == null) {
            return;
        } else {
            synchronized (this.runOnDraw) {
                this.runOnDraw.addLast(runnable);
            }

        }
    }

    /**
     * The filter registers itself as the drawer's callback, so subclasses can hook in through
     * onDrawerInitializing and onDrawerDrawing.
     */
    public GLFilter(String pixFragmentShader) {
        this.drawerMatrix = GLDrawerImpl.getDefaultVertexMatrix();
        this.drawer = new GLDrawerImpl(pixFragmentShader);
        this.drawer.setConfigDrawerShaderCallBack(this);
    }

    /**
     * The default shader samples tex at tc unchanged.
     */
    public GLFilter() {
        this("precision mediump float;\nuniform sampler2D tex;\nvarying vec2 tc;\nvoid main() {\n    gl_FragColor = texture2D(tex, tc); \n}\n");
    }

    public enum InputDataFormat {
        NV21,
        RGBA,
        OES
    }

    public interface FilterProcessEndCallback {
        void onFilterProcessEnd(int frameBuffer, int texture);
    }
}
