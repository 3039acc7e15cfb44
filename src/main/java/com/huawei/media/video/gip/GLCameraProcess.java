/*
 * Runs camera frames through a chain of GL filters on its own queue thread and hands each result
 * to a Callback. setOutputSize must come before startProcess, because the thread starts only when
 * both sizes are nonzero. When the queue starts, it builds two filter chains, reapplies the stored
 * rotation, creates an EGL context with a 1x1 offscreen surface and creates a SurfaceTexture on a
 * new OES texture. When it stops, it destroys all of these. Frames come in through processNV21,
 * which uploads the luma and chroma planes as textures on the queue thread, or through
 * processOESTexture. The active filtersRunner draws them and reports back through
 * onFilterProcessEnd, which either reads the pixels back through a GLPixelBuffer (RAW) or passes
 * the texture on (TEXTURE).
 */
package com.huawei.media.video.gip;

import android.graphics.SurfaceTexture;
import android.opengl.EGLContext;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.util.Log;

import com.huawei.media.video.LogUtils;
import com.huawei.media.video.gles.EglCore;
import com.huawei.media.video.gles.GLDrawerImpl;
import com.huawei.media.video.utils.RunnableQueue;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Iterator;

public class GLCameraProcess implements RunnableQueue.Callback, GLFilter.FilterProcessEndCallback {
    private static final String TAG = "hme_engine_java[CP]";
    /**
     * The chain that frames go through. It is set to defaultFiltersRunner in setupFilters and
     * cleared in shutdownFilters, and both process methods skip frames while it is null.
     */
    public GLFiltersRunner filtersRunner = null;
    public GLFiltersRunner defaultFiltersRunner = null;
    /**
     * Across every input and output combination, the effect chain contains a GLFilterFaceBeauty
     * stage and the default chain does not.
     */
    public GLFiltersRunner effectFiltersRunner = null;
    /**
     * The output size, which processNV21 also uses as the size of the incoming frame.
     */
    public int outputHeight;
    public int outputWidth;
    private com.huawei.media.video.gip.GLCameraProcess.Callback processEndCallback;
    public InputFormat inputFormat;
    private OutputFormat outputFormat = OutputFormat.TEXTURE;
    private RunnableQueue runnableQueue = null;
    private EglCore eglCore = null;
    private EGLSurface eglSurface = null;
    /**
     * Null unless the three-argument constructor is used; EglCore receives it as the context to
     * share with.
     */
    private EGLContext eglSharedContext = null;
    private SurfaceTexture surfaceTexture;
    private int textureID4surfaceTexture;
    /**
     * Created on the first RAW frame and rebuilt whenever the last filter's output size changes.
     */
    private GLPixelBuffer pixelBuffer = null;
    /**
     * Texture ids reused from frame to frame: slot 0 holds luma, slot 1 holds chroma, and -1 means
     * no texture has been created yet.
     */
    private int[] inputTex = new int[]{-1, -1, -1};
    private ByteBuffer uvBuffer = null;
    /**
     * Kept so that onRunnableQueueStart can reapply a rotation set before the filters existed.
     */
    private int rotation = 0;

    public void setOutputFormat(OutputFormat outputFormat) {
        this.outputFormat = outputFormat;
    }

    public void setOutputSize(int width, int height) {
        this.outputWidth = width;
        this.outputHeight = height;
    }

    /**
     * Takes effect only for TEXTURE output; any other format just logs and does not store the
     * value. If filtersRunner is still null, the value is only stored and gets applied at thread
     * start.
     */
    public void setRotation(int rotation) {
        if (OutputFormat.TEXTURE != this.outputFormat) {
            Log.i(TAG, "setRotation rotation=" + rotation + ",outputFormat=" + this.outputFormat);
        } else {
            this.rotation = rotation;
            if (this.filtersRunner != null) {
                Iterator filterIterator = this.filtersRunner.getFilters().iterator();

                while (filterIterator.hasNext()) {
                    GLFilter filter = (GLFilter) filterIterator.next();
                    // For quarter turns each filter's output size is swapped, so a 640x480 output
                    // becomes 480x640.
                    if (rotation == 90 || rotation == 270) {
                        filter.modifyOutputSize(this.outputHeight, this.outputWidth);
                    } else {
                        filter.modifyOutputSize(this.outputWidth, this.outputHeight);
                    }
                }

                // Only the first filter gets the rotation matrix. Any value other than 90, 180 or
                // 270 falls back to the default matrix.
                GLFilter first = this.filtersRunner.getFirstFilter();
                if (first == null) {
                    return;
                }

                if (rotation == 90) {
                    first.modifyOutputMatrix(GLDrawerImpl.getVertexMatrixRotate90());
                } else if (rotation == 270) {
                    first.modifyOutputMatrix(GLDrawerImpl.getVertexMatrixRotate270());
                } else if (rotation == 180) {
                    first.modifyOutputMatrix(GLDrawerImpl.getVertexMatrixRotate180());
                } else {
                    first.modifyOutputMatrix(GLDrawerImpl.getDefaultVertexMatrix());
                }
            }

        }
    }

    /**
     * Creates the queue once. The thread starts only if both output sizes are nonzero; otherwise
     * the queue stays created but stopped, so a later call made after setOutputSize can start it.
     * Calling this while the thread runs does nothing.
     */
    public void startProcess() {
        if (this.runnableQueue == null) {
            this.runnableQueue = new RunnableQueue(this);
            this.runnableQueue.setPriority(10);
        }

        if (!this.runnableQueue.isRunning()) {
            Log.i("hme_engine_java[CP]", "start process");
            if (this.outputWidth != 0 && this.outputHeight != 0) {
                this.runnableQueue.startThread();
            } else {
                Log.i("hme_engine_java[CP]", "output size is invalid");
            }

        }
    }

    /**
     * Drops the queue so that the next startProcess builds a new one. A queue that was created but
     * never started is kept.
     */
    public void stopProcess() {
        if (this.runnableQueue != null && this.runnableQueue.isRunning()) {
            this.runnableQueue.stopThread();
            this.runnableQueue = null;
        }

    }

    /**
     * Defaults to NV21 input with no shared EGL context.
     */
    public GLCameraProcess(com.huawei.media.video.gip.GLCameraProcess.Callback processEndCallback) {
        this(processEndCallback, GLCameraProcess.InputFormat.INPUT_FORMAT_NV21);
    }

    public GLCameraProcess(com.huawei.media.video.gip.GLCameraProcess.Callback processEndCallback, GLCameraProcess.InputFormat inputFormat) {
        this.processEndCallback = processEndCallback;
        this.inputFormat = inputFormat;
    }

    public GLCameraProcess(com.huawei.media.video.gip.GLCameraProcess.Callback processEndCallback, GLCameraProcess.InputFormat inputFormat, EGLContext eglContext) {
        this.processEndCallback = processEndCallback;
        this.inputFormat = inputFormat;
        this.eglSharedContext = eglContext;
    }

    /**
     * Called on the queue thread at start. A zero size logs an error and leaves filtersRunner
     * null, so frames are then ignored. Both runners report to this object, and the default runner
     * becomes active.
     */
    private void setupFilters() {
        if (this.outputWidth != 0 && this.outputHeight != 0) {
            if (this.defaultFiltersRunner == null) {
                this.defaultFiltersRunner = new GLFiltersRunner(this.outputWidth, this.outputHeight);
            }

            if (this.effectFiltersRunner == null) {
                this.effectFiltersRunner = new GLFiltersRunner(this.outputWidth, this.outputHeight);
            }

            if (this.outputFormat == OutputFormat.TEXTURE) {
                this.setupFiltersForTexture();
            } else {
                this.setupFiltersForPBOAndRaw();
            }

            this.defaultFiltersRunner.setProcessEndCallback(this);
            this.effectFiltersRunner.setProcessEndCallback(this);
            this.filtersRunner = this.defaultFiltersRunner;
        } else {
            LogUtils.e("hme_engine_java[CP]", "width or height is error!");
        }

    }

    /**
     * For PBO and RAW output, both chains convert the input to I444 and end in
     * GLFilterI444ToCompactI420.
     */
    private void setupFiltersForPBOAndRaw() {
        if (this.inputFormat == GLCameraProcess.InputFormat.INPUT_FORMAT_NV21) {
            this.defaultFiltersRunner.addFilter(new GLFilter2TexNV21ToI444());
            this.defaultFiltersRunner.addFilter(new GLFilterI444ToCompactI420());
            this.effectFiltersRunner.addFilter(new GLFilter2TexNV21ToI444());
            this.effectFiltersRunner.addFilter(new GLFilterFaceBeauty());
            this.effectFiltersRunner.addFilter(new GLFilterI444ToCompactI420());
        } else {
            this.defaultFiltersRunner.addFilter(new GLFilterRGBAToI444(true));
            this.defaultFiltersRunner.addFilter(new GLFilterI444ToCompactI420());
            this.effectFiltersRunner.addFilter(new GLFilterRGBAToI444(true));
            this.effectFiltersRunner.addFilter(new GLFilterFaceBeauty());
            this.effectFiltersRunner.addFilter(new GLFilterI444ToCompactI420());
        }

    }

    /**
     * For OES input with TEXTURE output, the default chain is a single GLFilterBypass, so the
     * frame passes through unchanged.
     */
    private void setupFiltersForTexture() {
        if (this.inputFormat == GLCameraProcess.InputFormat.INPUT_FORMAT_NV21) {
            this.defaultFiltersRunner.addFilter(new GLFilter2TexNV21ToI444());
            this.defaultFiltersRunner.addFilter(new GLFilterI444ToCompactI420());
            this.effectFiltersRunner.addFilter(new GLFilter2TexNV21ToI444());
            this.effectFiltersRunner.addFilter(new GLFilterFaceBeauty());
            this.effectFiltersRunner.addFilter(new GLFilterI444ToCompactI420());
        } else {
            this.defaultFiltersRunner.addFilter(new GLFilterBypass(true));
            this.effectFiltersRunner.addFilter(new GLFilterRGBAToI444(true));
            this.effectFiltersRunner.addFilter(new GLFilterFaceBeauty());
            this.effectFiltersRunner.addFilter(new GLFilterI444ToCompactI420());
        }

    }

    private void shutdownFilters() {
        // Cleared first so that nothing still points at runners that are about to be destroyed.
        this.filtersRunner = null;
        if (this.defaultFiltersRunner != null) {
            this.defaultFiltersRunner.destroy();
            this.defaultFiltersRunner = null;
        }

        if (this.effectFiltersRunner != null) {
            this.effectFiltersRunner.destroy();
            this.effectFiltersRunner = null;
        }

        if (this.pixelBuffer != null) {
            this.pixelBuffer.destroy();
        }

        this.pixelBuffer = null;
    }

    /**
     * For RAW output, the last filter's frame buffer is read through pixelBuffer, which is rebuilt
     * when its size no longer matches, for example after setRotation swaps the sizes. For TEXTURE
     * output, the destination texture is passed on with the queue's EGL context, with isOes set to
     * false and timestamp 0.
     */
    @Override
    public void onFilterProcessEnd(int dstFrameBuffer, int dstTexture) {
        if (this.processEndCallback != null) {
            if (this.outputFormat == OutputFormat.RAW) {
                GLFilter last = this.filtersRunner.getLastFilter();
                if (this.pixelBuffer == null) {
                    this.pixelBuffer = new GLPixelBuffer(last.getOutputTexWidth(), last.getOutputTexHeight());
                }

                if (this.pixelBuffer.getOutputWidth() == last.getOutputTexWidth() && this.pixelBuffer.getOutputHeight() == last.getOutputTexHeight()) {
                    ;
                } else {
                    Log.i("hme_engine_java[CP]", (new StringBuilder()).append("recreate PBO, output: ").append(last.getOutputTexWidth()).append("x").append(last.getOutputTexHeight()).toString());
                    this.pixelBuffer.destroy();
                    this.pixelBuffer = null;
                    this.pixelBuffer = new GLPixelBuffer(last.getOutputTexWidth(), last.getOutputTexHeight());
                }

                ByteBuffer byteBuffer = (ByteBuffer) this.pixelBuffer.readPixelsStart(dstFrameBuffer, 0, 0, last.getOutputTexWidth(), last.getOutputTexHeight());
                if (byteBuffer != null) {
                    // Reports the I420 byte count, width*height*3/2: 640x480 gives 307200*3/2 =
                    // 460800.
                    this.processEndCallback.onProcessEnd(byteBuffer, last.getOutputWidth() * last.getOutputHeight() * 3 / 2);
                }

                // Every readPixelsStart is paired with this call, whether or not a buffer came
                // back.
                this.pixelBuffer.readPixelsEnd();
            } else if (this.outputFormat == OutputFormat.TEXTURE) {
                GLFilter last1 = this.filtersRunner.getLastFilter();
                this.processEndCallback.onProcessEndWithTexture(this.eglCore.getEglContext(), dstTexture, false, last1.getOutputWidth(), last1.getOutputHeight(), 0);
            }
        }

    }

    /**
     * Valid only while the queue thread is up, because eglCore is null before onRunnableQueueStart
     * and after onRunnableQueueStop.
     */
    public EGLContext getEglContext() {
        return this.eglCore.getEglContext();
    }

    /**
     * Null before the queue starts and after it stops.
     */
    public SurfaceTexture getSharedSurfaceTexture() {
        return this.surfaceTexture;
    }

    public int getTextureID4surfaceTexture() {
        return this.textureID4surfaceTexture;
    }

    /**
     * setupFilters must run before setRotation so that the rotation finds filters to apply to. The
     * context is made current before any GL call and before the OES texture is created.
     */
    @Override
    public void onRunnableQueueStart() {
        Log.i("hme_engine_java[CP]", (new StringBuilder()).append("onRunnableQueueStart rotation=").append(this.rotation).toString());
        this.setupFilters();
        this.setRotation(this.rotation);
        this.eglCore = new EglCore(this.eglSharedContext, 0);
        // This surface only lets the context be made current; the filters draw into their own
        // frame buffers.
        this.eglSurface = this.eglCore.createOffscreenSurface(1, 1);
        this.eglCore.makeCurrent(this.eglSurface);
        GLES20.glDisable(GLES20.GL_DEPTH_TEST);
        GLES20.glDisable(GLES20.GL_CULL_FACE);
        this.textureID4surfaceTexture = GLUtils.createOESTexture();
        this.surfaceTexture = new SurfaceTexture(this.textureID4surfaceTexture);
    }

    @Override
    public void onRunnableQueueStop() {
        this.shutdownFilters();
        if (this.surfaceTexture != null) {
            this.surfaceTexture.release();
            this.surfaceTexture = null;
        }

        GLES20.glDeleteTextures(1, new int[]{this.textureID4surfaceTexture}, 0);
        this.eglCore.releaseSurface(this.eglSurface);
        this.eglCore.release();
        this.eglCore = null;
        this.eglSurface = null;
        Log.i("hme_engine_java[CP]", "onRunnableQueueStop");
    }

    public boolean isStarted() {
        return this.runnableQueue == null ? false : this.runnableQueue.isRunning();
    }

    /**
     * If there is no queue, the task is dropped with an error log.
     */
    public void runOnQueue(Runnable task) {
        if (this.runnableQueue == null) {
            LogUtils.e("hme_engine_java[CP]", "task queue is NULL!");
        } else {
            this.runnableQueue.runOnThread(task);
        }

    }

    /**
     * Ignored unless the input format is NV21, the queue exists and is running, and the filters
     * have been built. data must hold a Y plane of outputWidth*outputHeight bytes followed by
     * outputWidth*outputHeight/2 bytes of interleaved chroma. For example, 640x480 needs 307200 +
     * 153600 bytes.
     */
    public void processNV21(final byte[] data, int srcfmt) {
        if (this.inputFormat == GLCameraProcess.InputFormat.INPUT_FORMAT_NV21) {
            if (this.runnableQueue != null && !this.runnableQueue.isRunning()) {
                ;
            } else if (this.filtersRunner == null) {
                ;
            } else if (this.runnableQueue == null) {
                ;
            } else {
                // The upload and draw are posted to the queue thread, where the context is
                // current. data is captured, not copied, so the array must stay unchanged until
                // the task runs.
                this.runnableQueue.runOnThread(new Runnable() {
                    public void run() {
                        ByteBuffer y = ByteBuffer.wrap(data);
                        ((Buffer) y).position(0);
                        // The full-size luma plane is uploaded, reusing the previous texture id.
                        inputTex[0] = GLUtils.loadTexture(y, outputWidth, outputHeight, 6409, inputTex[0]);
                        // Reallocated only when the frame size changes; 640x480 needs 153600
                        // bytes.
                        if (uvBuffer != null && uvBuffer.capacity() != outputWidth * outputHeight / 2) {
                            uvBuffer = null;
                        }

                        if (uvBuffer == null) {
                            uvBuffer = ByteBuffer.allocateDirect(outputWidth * outputHeight / 2);
                        }

                        // Copies the chroma block, which starts right after the luma plane at
                        // offset width*height.
                        uvBuffer.put(data, outputWidth * outputHeight, outputWidth * outputHeight / 2);
                        ((Buffer) uvBuffer).position(0);
                        // The chroma is uploaded at half width and half height, so each texel
                        // covers a 2x2 block of luma.
                        inputTex[1] = GLUtils.loadTexture(uvBuffer, outputWidth / 2, outputHeight / 2, 6410, inputTex[1]);
                        int[] texture = new int[]{inputTex[0], inputTex[1]};
                        filtersRunner.process(texture);
                    }
                });
            }
        }
    }

    /**
     * Unlike processNV21, this calls filtersRunner.process directly on the calling thread instead
     * of posting to the queue.
     */
    public void processOESTexture(int texOes) {
        if (this.inputFormat == GLCameraProcess.InputFormat.INPUT_FORMAT_OES_TEXTURE) {
            if (this.runnableQueue == null) {
                ;
            } else if (!this.runnableQueue.isRunning()) {
                ;
            } else if (this.filtersRunner == null) {
                ;
            } else {
                int[] texture = new int[]{texOes};
                this.filtersRunner.process(texture);
            }
        }
    }

    public enum InputFormat {
        INPUT_FORMAT_NV21,
        INPUT_FORMAT_OES_TEXTURE
    }

    /**
     * PBO selects the same chains as RAW, but onFilterProcessEnd reports nothing for it.
     */
    public enum OutputFormat {
        RAW,
        PBO,
        TEXTURE
    }

    /**
     * Of these methods, this class calls only onProcessEnd(Buffer, int) and
     * onProcessEndWithTexture.
     */
    public interface Callback {
        void onProcessEnd(byte[] data, int size);

        void onProcessEnd(Buffer buffer, int size);

        void onProcessEndWithTexture(EGLContext eglContext, int texture, boolean isOes, int width, int height, int timestamp);
    }
}
