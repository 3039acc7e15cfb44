/*
 * Pushes camera frames through a GPU filter chain on a RunnableQueue and hands results to a
 * Callback. startProcess creates the queue with this object as its callback and starts it only
 * once an output size is set. onRunnableQueueStart then builds the filter runners, applies the
 * stored rotation, creates an EGL context with a 1x1 offscreen surface, and creates an OES texture
 * with its SurfaceTexture. Frames arrive through processNV21 or processOESTexture, which post work
 * to the queue. The runner's end callback, onFilterProcessEnd, either reads pixels back through a
 * pixel buffer or forwards the texture id. setOutputSize and setOutputFormat must come before
 * startProcess, because the chains are sized and chosen when the queue starts.
 */
package com.huawei.videoengine.gip;

import android.graphics.SurfaceTexture;
import android.opengl.EGLContext;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.util.Log;

import com.huawei.videoengine.gles.EglCore;
import com.huawei.videoengine.gles.GLDrawerImpl;
import com.huawei.videoengine.utils.RunnableQueue;

import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * 相机帧处理
 */
public class GLCameraProcess implements RunnableQueue.Callback, GLFilter.FilterProcessEndCallback {
    public static String TAG = "hme_engine_java";

    // 数据输出形式：RAW-原始数据（裸流），PBO-PixelBufferObject，TEXTURE-纹理
    public enum OutputFormat {
        RAW,
        PBO,
        TEXTURE,
    }

    public enum InputFormat {
        INPUT_FORMAT_NV21, // CPU端持有数据
        INPUT_FORMAT_OES_TEXTURE, // GPU端持有数据
    }

    // 处理结果回调接口，可继承并添加到GLCameraProcess中
    public interface Callback {
        void onProcessEnd(Buffer image, int size);
        void onProcessEnd(byte[] image, int size);
        void onProcessEndWithTexture(long eglcontext, int texId, int width, int height, int glversion);
    }

    // 滤镜链
    public GLFiltersRunner filtersRunner = null;
    public GLFiltersRunner defaultFiltersRunner = null;
    public GLFiltersRunner effectFiltersRunner = null;
    public InputFormat inputFormat;
    /**
     * Read when the queue starts to choose the chain, and again on every finished frame to choose
     * how the result is delivered.
     */
    public OutputFormat outputFormat = OutputFormat.TEXTURE;

    public Callback processEndCallback; //处理结果回调接口

    public RunnableQueue runnableQueue = null; //任务队列

    public SurfaceTexture surfaceTexture; //基于OES纹理的SurfaceTexture
    public int textureID4surfaceTexture; //SurfaceTexture使用的OES纹理ID

    /**
     * Reset by startProcess and cleared after each frame that reaches a non-null callback.
     */
    public boolean isFirstFrame = true; // 是否第一帧

    public EglCore eglCore = null;
    public EGLSurface eglSurface = null;
    public EGLContext eglSharedContext = null;
    public GLPixelBuffer pixelBuffer = null; //PBO

    /**
     * Holds the Y and VU texture ids between frames: each slot starts at -1 and is replaced by the
     * id loadTexture returns, and that id is passed back in on the next upload.
     */
    public int[] inputTex = {-1, -1, -1};
    /**
     * Direct buffer for the NV21 VU plane, sized width*height/2; for 640x480 that is 153600 bytes,
     * reallocated only when the size changes.
     */
    public ByteBuffer uvBuffer = null; // NV21 UV平面 buffer
    public int outputWidth;
    public int outputHeight;
    public int rotation = 0;


    public GLCameraProcess(Callback callback) {
        this(callback, InputFormat.INPUT_FORMAT_NV21);
    }

    public GLCameraProcess(Callback callback, InputFormat fmt) {
        processEndCallback = callback;
        inputFormat = fmt;
    }

    /**
     * The shared context is kept and handed to EglCore when the queue starts, not here.
     */
    public GLCameraProcess(Callback callback, InputFormat inputFormat, EGLContext sharedContext) {
        this.processEndCallback = callback;
        this.inputFormat = inputFormat;
        eglSharedContext = sharedContext;
    }

    /**
     * eglCore exists only between onRunnableQueueStart and onRunnableQueueStop; outside that
     * window this call throws NullPointerException.
     */
    public EGLContext getEglContext(){
        return eglCore.getEglContext();
    }
    // 设置滤镜链
    private void setupFilters() {
        // Without a size nothing is built and filtersRunner stays null, so later frames are
        // ignored.
        if (outputWidth == 0 || outputHeight == 0) {
            Log.e(TAG, "width or height is error!");
            return;
        }
        // Runners are created only when missing; shutdownFilters nulls them, so each start builds
        // fresh chains.
        if (defaultFiltersRunner == null) {
            defaultFiltersRunner = new GLFiltersRunner(outputWidth, outputHeight);
        }
        if (effectFiltersRunner == null){
            effectFiltersRunner = new GLFiltersRunner(outputWidth, outputHeight);
        }
        // TEXTURE output and RAW/PBO output use different chains only for OES input; NV21 input
        // gets the same chains either way.
        if (outputFormat == OutputFormat.TEXTURE) {
            setupFiltersForTexture();
        } else {
            setupFiltersForPBOAndRaw();
        }
        // Both runners report to this object, so onFilterProcessEnd serves whichever one is
        // active.
        defaultFiltersRunner.setProcessEndCallback(this);
        effectFiltersRunner.setProcessEndCallback(this);
        filtersRunner = defaultFiltersRunner;
    }

    private void setupFiltersForTexture() {
        if (inputFormat == InputFormat.INPUT_FORMAT_NV21) {
            // The default NV21 chain has two stages; the effect chain inserts GLFilterFaceBeauty
            // between the same first and last stages.
            defaultFiltersRunner.addFilter(new GLFilter2TexNV21ToI444());
            defaultFiltersRunner.addFilter(new GLFilterI444ToCompactI420(false));
            effectFiltersRunner.addFilter(new GLFilter2TexNV21ToI444());
            effectFiltersRunner.addFilter(new GLFilterFaceBeauty());
            effectFiltersRunner.addFilter(new GLFilterI444ToCompactI420(false));
        } else {
            // For OES input with texture output, the default chain is a single GLFilterBypass
            // stage built for an OES source, while the effect chain converts and ends in
            // GLFilterI444ToCompactI420.
            defaultFiltersRunner.addFilter(new GLFilterBypass(true));
            effectFiltersRunner.addFilter(new GLFilterRGBAToI444(true));
            effectFiltersRunner.addFilter(new GLFilterFaceBeauty());
            effectFiltersRunner.addFilter(new GLFilterI444ToCompactI420(false));
        }
    }

    private void setupFiltersForPBOAndRaw() {
        if (inputFormat == InputFormat.INPUT_FORMAT_NV21) {
            defaultFiltersRunner.addFilter(new GLFilter2TexNV21ToI444());
            defaultFiltersRunner.addFilter(new GLFilterI444ToCompactI420(false));
            effectFiltersRunner.addFilter(new GLFilter2TexNV21ToI444());
            effectFiltersRunner.addFilter(new GLFilterFaceBeauty());
            effectFiltersRunner.addFilter(new GLFilterI444ToCompactI420(false));
        } else {
            // For OES input here, both chains start with GLFilterRGBAToI444 built with true and
            // end with GLFilterI444ToCompactI420, so the read-back data has the same layout in
            // either chain.
            defaultFiltersRunner.addFilter(new GLFilterRGBAToI444(true));
            defaultFiltersRunner.addFilter(new GLFilterI444ToCompactI420(false));
            effectFiltersRunner.addFilter(new GLFilterRGBAToI444(true));
            effectFiltersRunner.addFilter(new GLFilterFaceBeauty());
            effectFiltersRunner.addFilter(new GLFilterI444ToCompactI420(false));
        }
    }

    // 关闭滤镜链
    private void shutdownFilters() {
        // The active pointer is cleared before the runners are destroyed, and every reference is
        // nulled so the next setupFilters rebuilds everything.
        filtersRunner = null;
        if (defaultFiltersRunner != null) {
            defaultFiltersRunner.destroy();
            defaultFiltersRunner = null;
        }
        if (effectFiltersRunner != null){
            effectFiltersRunner.destroy();
            effectFiltersRunner = null;
        }
        if (pixelBuffer != null) {
            pixelBuffer.destroy();
        }
        pixelBuffer = null;
    }


    // FilterProcessEndCallback
    @Override
    public void onFilterProcessEnd(int idframebuffer, int idtexture) {
        // With no callback the frame is dropped and isFirstFrame is left unchanged.
        if (processEndCallback == null) {
            return;
        }
        if (OutputFormat.RAW == outputFormat) {
            // The pixel buffer is sized from the runner's last filter, whose output is what gets
            // read back.
            GLFilter firstFilter = filtersRunner.getLastFilter();
            if (pixelBuffer == null) {
                pixelBuffer = new GLPixelBuffer(firstFilter.getOutputTexWidth(), firstFilter.getOutputTexHeight());
            }
            // The buffer is recreated when the output size changes; for example, rotating 640x480
            // to 90 degrees makes filters 480x640 and forces a new buffer.
            if (pixelBuffer.getOutputWidth() != firstFilter.getOutputTexWidth()
                    || pixelBuffer.getOutputHeight() != firstFilter.getOutputTexHeight()) {
                Log.i(TAG, "recreate PBO, output: " + firstFilter.getOutputTexWidth() + "x" + firstFilter.getOutputTexHeight());
                pixelBuffer.destroy();
                pixelBuffer = null;
                pixelBuffer = new GLPixelBuffer(firstFilter.getOutputTexWidth(), firstFilter.getOutputTexHeight());
            }
            // Reads the whole output texture area from the framebuffer the filter drew into; a
            // null result skips the callback for this frame.
            ByteBuffer buffer = (ByteBuffer) pixelBuffer.readPixels(idframebuffer, 0, 0, firstFilter.getOutputTexWidth(), firstFilter.getOutputTexHeight());
            if (null != buffer) {
                // The reported size is width*height*3/2, evaluated left to right as (w*h*3)/2; for
                // 640x480 that is 460800 bytes, the size of one I420 frame.
                processEndCallback.onProcessEnd(buffer, firstFilter.getOutputWidth() * firstFilter.getOutputHeight() * 3/2);
            }
        } else if (OutputFormat.TEXTURE == outputFormat) {
            GLFilter lastFilter = filtersRunner.getLastFilter();
            // Hands over the native handle of the queue's EGL context together with the texture
            // id, so the receiver gets the context the texture was rendered in; the last argument
            // is always 0.
            processEndCallback.onProcessEndWithTexture(eglCore.getEglContext().getNativeHandle(), idtexture, lastFilter.getOutputWidth(), lastFilter.getOutputHeight(),0);
        }
        isFirstFrame = false;
    }

    // RunnableQueue.Callback
    @Override
    public void onRunnableQueueStart() {
        Log.i(TAG, "onRunnableQueueStart rotation=" + rotation);
        // setupFilters runs first so that setRotation finds filtersRunner and applies a rotation
        // stored before the start.
        setupFilters();
        setRotation(this.rotation);
        eglCore = new EglCore(eglSharedContext, 0);
        // Drawing goes into the filters' framebuffers, so the 1x1 surface only serves to make the
        // context current.
        eglSurface = eglCore.createOffscreenSurface(1, 1);
        eglCore.makeCurrent(eglSurface);
        GLES20.glDisable(GLES20.GL_DEPTH_TEST);
        GLES20.glDisable(GLES20.GL_CULL_FACE);
        // The OES texture and SurfaceTexture are created only here, so getSharedSurfaceTexture
        // returns null until the queue has started.
        textureID4surfaceTexture = GLUtils.createOESTexture();
        surfaceTexture = new SurfaceTexture(textureID4surfaceTexture);
    }
    @Override
    public void onRunnableQueueStop() {
        // Filters and the OES texture are released while the context is still current; only then
        // are the surface and EglCore released.
        shutdownFilters();
        if (surfaceTexture != null) {
            surfaceTexture.release();
            surfaceTexture = null;
        }
        GLES20.glDeleteTextures(1, new int[]{textureID4surfaceTexture}, 0);
        eglCore.releaseSurface(eglSurface);
        eglCore.release();
        eglCore = null;
        eglSurface = null;
        Log.i(TAG, "onRunnableQueueStop");
    }

    public void process(byte[] data, int size) {
        if (runnableQueue == null || !runnableQueue.isRunning()) {
            return;
        }
    }

    public void processNV21(final byte[] data, int size) {
        if (inputFormat != InputFormat.INPUT_FORMAT_NV21) {
            return;
        }
        if (runnableQueue == null || !runnableQueue.isRunning()) {
            return ;
        }
        if (filtersRunner == null) {
            return ;
        }
        // The Runnable captures the caller's array and ByteBuffer.wrap does not copy it, so the
        // caller must not overwrite data before the task runs.
        runnableQueue.runOnThread(new Runnable() {
            @Override
            public void run() {
                // 将Y加入TEXTURE0
                ByteBuffer yBuff = ByteBuffer.wrap(data);
                yBuff.position(0);
                // Uploads the first width*height bytes as a one-byte-per-texel luma texture,
                // reusing the id from the previous frame.
                inputTex[0] = GLUtils.loadTexture(yBuff, outputWidth, outputHeight, GLES20.GL_LUMINANCE, inputTex[0]);
                // 将U+V加入TEXTURE1
                if (uvBuffer != null && uvBuffer.capacity() != (outputWidth * outputHeight / 2)) {
                    uvBuffer = null;
                }
                if (uvBuffer == null) {
                    uvBuffer = ByteBuffer.allocateDirect(outputWidth * outputHeight / 2);
                }
                // The VU plane starts right after the Y plane at offset width*height; data shorter
                // than width*height*3/2 makes put throw IndexOutOfBoundsException.
                uvBuffer.put(data, outputWidth * outputHeight, outputWidth * outputHeight / 2);
                // put leaves the position at the end, so it is rewound before the upload reads
                // from the start.
                uvBuffer.position(0);
                // At two bytes per texel the VU plane becomes a half-width, half-height texture;
                // for 640x480 that is 320x240 texels holding 153600 bytes.
                inputTex[1] = GLUtils.loadTexture(uvBuffer, outputWidth / 2, outputHeight/2, GLES20.GL_LUMINANCE_ALPHA, inputTex[1]);
                
                // Only the Y and VU ids are passed; the third slot of inputTex is not used here.
                int[] inTex = new int[]{inputTex[0], inputTex[1]};
                filtersRunner.process(inTex);
            }
        });

    }

    public void processOESTexture(int oes_tex) {
        if (inputFormat != InputFormat.INPUT_FORMAT_OES_TEXTURE) {
            return;
        }
        if (runnableQueue == null || !runnableQueue.isRunning()) {
            return;
        }
        if (filtersRunner == null) {
            return ;
        }
        // The id is wrapped in a new array per call, so the task sees the value given at call
        // time.
        final int[] tex = new int[]{oes_tex};
        runnableQueue.runOnThread(new Runnable(){
            @Override
            public void run() {
                filtersRunner.process(tex);
            }
        });
    }

    public void runOnQueue(Runnable task) {
        // Tasks are dropped with a log when no queue exists; a queue that exists but is stopped
        // still receives them.
        if (runnableQueue == null) {
            Log.e(TAG, "task queue is NULL!");
            return;
        }
        runnableQueue.runOnThread(task);
    }

    public void setOutputFormat(OutputFormat fmt) {
        outputFormat = fmt;
    }
    /**
     * Only stored here; the chains pick it up at the next start, though setRotation reads it
     * immediately.
     */
    public void setOutputSize(int width, int height) {
        outputWidth = width;
        outputHeight = height;
    }
    public void setFirstFrame(boolean isFirst){
        isFirstFrame = isFirst;
    }

    public SurfaceTexture getSharedSurfaceTexture(){
        return surfaceTexture;
    }

    public int getTextureID4surfaceTexture(){
        return textureID4surfaceTexture;
    }

    /*
     * 设置纹理旋转角度，默认值为0，仅在输出格式为TEXTURE时生效。
     * 根据此角度调整所有滤镜的输出尺寸和第一个滤镜的输出矩阵
     */
    public void setRotation(int rotation) {
        // For non-TEXTURE output the call is ignored completely, and the rotation is not even
        // stored.
        if(OutputFormat.TEXTURE != outputFormat){
            Log.i(TAG, "setRotation rotation=" + rotation + ",outputFormat=" + outputFormat);
            return;
        }
        this.rotation = rotation;
        // Before the queue starts, only the stored value is set; onRunnableQueueStart applies it
        // later.
        if (filtersRunner == null) {
            return;
        }
        // 修改所有滤镜的输出尺寸
        for (GLFilter filter : filtersRunner.getFilters()) {
            // 90 and 270 swap the dimensions, so 640x480 becomes 480x640 for every filter; any
            // other value keeps the original order.
            switch (rotation){
                case 90:
                case 270:
                    filter.modifyOutputSize(outputHeight, outputWidth);
                    break;
                case 0:
                case 180:
                default:
                    filter.modifyOutputSize(outputWidth, outputHeight);
                    break;
            }
        }
        // 对第一个滤镜修改输出矩阵
        GLFilter firstFilter = filtersRunner.getFirstFilter();
        if (firstFilter == null){
            return;
        }
        float[] out_mat;
        // Each angle maps to a matrix 180 degrees away: 0 uses ROTATE_180, 90 uses ROTATE_270, 180
        // uses DEFAULT and 270 uses ROTATE_90, and unlisted values fall to the 0 case.
        if (outputFormat == OutputFormat.TEXTURE) {
            switch (rotation) {
                case 90:
                    out_mat = GLDrawerImpl.VERTEX_MATRIX_ROTATE_270;
                    break;
                case 270:
                    out_mat = GLDrawerImpl.VERTEX_MATRIX_ROTATE_90;
                    break;
                case 180:
                    out_mat = GLDrawerImpl.DEFAULT_VERTEX_MATRIX;
                    break;
                case 0:
                default:
                    out_mat = GLDrawerImpl.VERTEX_MATRIX_ROTATE_180;
                    break;
            }
        } else {
            switch (rotation) {
                case 90:
                    out_mat = GLDrawerImpl.VERTEX_MATRIX_ROTATE_90;
                    break;
                case 270:
                    out_mat = GLDrawerImpl.VERTEX_MATRIX_ROTATE_270;
                    break;
                case 180:
                    out_mat = GLDrawerImpl.VERTEX_MATRIX_ROTATE_180;
                    break;
                case 0:
                default:
                    out_mat = GLDrawerImpl.DEFAULT_VERTEX_MATRIX;
                    break;
            }
        }
        // Only the first filter gets the matrix, so the rotation happens once at the head of the
        // chain.
        firstFilter.modifyOutputMatrix(out_mat);
    }

    public boolean isStarted() {
        return runnableQueue != null && runnableQueue.isRunning();
    }

    public void startProcess() {
        if (runnableQueue == null) {
            // The queue is created once and reused until stopProcess discards it.
            runnableQueue = new RunnableQueue(this);
        }
        if (runnableQueue.isRunning()) {
            return;
        }
        // Resetting the flag here marks the next delivered frame as the first of this run.
        isFirstFrame = true;
        Log.i(TAG, "start process");
        // With no output size the queue exists but never runs, so isStarted stays false and
        // incoming frames are ignored.
        if (outputWidth != 0 && outputHeight != 0) {
            runnableQueue.startThread();
        } else {
            Log.i(TAG, "output size is invalid");
        }
    }

    public void stopProcess() {
        if (runnableQueue != null && runnableQueue.isRunning()) {
            // The queue is nulled after stopping so the next startProcess creates a new one.
            runnableQueue.stopThread();
            runnableQueue = null;
        }
    }
}
