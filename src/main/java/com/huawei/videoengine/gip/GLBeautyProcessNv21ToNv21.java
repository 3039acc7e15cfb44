/*
 * Runs NV21 frames through a GL face-beauty filter chain and hands back NV21-sized output through
 * OutputCallback. When beauty is off, processNV21 forwards the frame untouched. Otherwise it
 * queues a task that uploads the Y plane and the interleaved VU plane as two textures and runs
 * filtersRunner. When the chain finishes, onFilterProcessEnd reads the result back into outBytes
 * and emits it. Buffers and filters are built in onCreateFilters from outputWidth/outputHeight and
 * released in onDestroyFilters, so they must exist before a queued frame runs. pendingCount,
 * guarded by pendingLock, limits how many beauty frames wait on the queue.
 */
package com.huawei.videoengine.gip;

import android.opengl.GLES20;

import com.huawei.videoengine.LogUtils;

import java.nio.ByteBuffer;

public class GLBeautyProcessNv21ToNv21 extends GLVideoProcessImpl implements GLVideoProcess.Callback {

    public interface OutputCallback {
        void onOutputBeautifiedFrame(byte[] data, int length, int format);
    }

    public static final String TAG = "hme_engine_java";

    public boolean useBeauty = false;

    /**
     * Texture ids for the Y plane and the VU plane; -1 means none is allocated, which
     * onDestroyFilters checks before deleting.
     */
    public int[] inputTex = {-1, -1};

    /**
     * Staging buffer for the VU plane, sized width*height/2 bytes; 640x480 gives 153600.
     */
    public ByteBuffer uvBuffer = null;
    public GLPixelBuffer pixelBuffer = null;
    public byte[] outBytes;
    public OutputCallback outputCallback = null;

    public Integer pendingCount = 0;

    private final Object pendingLock = new Object();

    @Override
    public void onCreateFilters() {
        LogUtils.logger.i(TAG, "onCreateFilters:" + outputWidth + "x" + outputHeight);

        filtersRunner = new GLFiltersRunner(outputWidth, outputHeight);
        filtersRunner.addFilter(new GLFilterFaceBeauty());
        filtersRunner.addFilter(new GLFilterI444ToCompactI420(false));
        filtersRunner.setProcessEndCallback(this);

        pixelBuffer = new GLPixelBuffer(outputWidth, outputHeight);
        // Sized for a full frame: 640x480 gives 307200 luma plus 153600 chroma bytes, 460800 in
        // all, the same length onFilterProcessEnd requires.
        outBytes = new byte[outputWidth * outputHeight * 3/2];
        uvBuffer = ByteBuffer.allocateDirect(outputWidth * outputHeight / 2);
    }

    @Override
    public void onDestroyFilters() {
        LogUtils.logger.i(TAG, "onDestroyFilters");
        if (inputTex[0] >= 0) {
            GLES20.glDeleteTextures(1, inputTex, 0);
        }
        if (inputTex[1] >= 0) {
            GLES20.glDeleteTextures(1, inputTex, 1);
        }
        inputTex[0] = -1;
        inputTex[1] = -1;
        if (filtersRunner != null) {
            filtersRunner.destroy();
            filtersRunner = null;
        }
        pixelBuffer = null;
        outBytes = null;
        uvBuffer = null;
    }

    @Override
    public void onResettingFilters() {
        LogUtils.logger.i(TAG, "onResettingFilters");
        // Destroy then create, so textures and byte buffers are rebuilt at the current output
        // size.
        onDestroyFilters();
        onCreateFilters();
    }

    /**
     * Registers this object as the process callback so the base class calls the create, destroy
     * and reset hooks here.
     */
    public GLBeautyProcessNv21ToNv21() {
        setCallback(this);
    }

    public void enableBeauty(boolean useBeauty) {
        // Only a real toggle resets pendingCount, discarding the count of frames queued under the
        // old mode.
        if (this.useBeauty != useBeauty) {
            this.useBeauty = useBeauty;
            synchronized (pendingLock) {
                pendingCount = 0;
            }
        }
    }

    @Override
    public void onFilterProcessEnd(int processedTextureId, int textureTarget) {
        GLFilter lastFilter = filtersRunner.getLastFilter();
        ByteBuffer bytes = (ByteBuffer) pixelBuffer.readPixels(processedTextureId, 0, 0,
                lastFilter.getOutputTexWidth(),
                lastFilter.getOutputTexHeight());
        if (bytes != null && outBytes != null) {
            int totalLength = lastFilter.getOutputWidth()
                    * lastFilter.getOutputHeight() * 3 / 2;
            // Skips the frame when the last filter's output size does not match outBytes, rather
            // than copying a partial or overflowing frame.
            if (totalLength != outBytes.length) {
                return;
            }
            bytes.get(outBytes, 0, totalLength);
            // The first processed frame is read but never delivered; setFirstFrame(false)
            // afterwards lets later frames through, and nothing is emitted while stopping.
            if (!isFirstFrame()
                    && outputCallback != null
                    && !isStopping()) {
                outputCallback.onOutputBeautifiedFrame(outBytes, totalLength, 0);
            }
            setFirstFrame(false);
        }
    }

    @Override
    public void processNV21(final byte[] data, int length) {
        if (!useBeauty) {
            if (outputCallback != null) {
                // With beauty off, the caller's own array is passed straight through with format
                // 12 instead of 0, and no GL work is queued.
                outputCallback.onOutputBeautifiedFrame(data, length, 12);
            }
            return;
        }

        // Drop the frame while more than two frames are still queued
        synchronized (pendingLock) {
            // Counts 0, 1 and 2 admit a frame, so at most three can be pending; a fourth is
            // dropped until a queued task finishes and decrements the count.
            if (pendingCount > 2) {
                return;
            }
            ++ pendingCount;
        }

        runOnQueue(new Runnable() {
            @Override
            public void run() {
                ByteBuffer buf = ByteBuffer.wrap(data);
                buf.position(0);
                // Y plane: width*height luminance bytes at the start of data, one byte per texel.
                inputTex[0] = GLUtils.loadTexture(buf,
                        outputWidth, outputHeight,
                        GLES20.GL_LUMINANCE, inputTex[0]);

                // The VU plane follows the Y plane; as two-byte luminance-alpha texels it forms a
                // half-width, half-height texture, 320x240 texels for 640x480 input.
                uvBuffer.put(data, outputWidth*outputHeight, outputWidth*outputHeight/2);
                // Rewinds after put so the upload reads from the start and the next frame's put
                // does not overflow the buffer.
                uvBuffer.position(0);
                inputTex[1] = GLUtils.loadTexture(uvBuffer,
                        outputWidth/2, outputHeight/2,
                        GLES20.GL_LUMINANCE_ALPHA, inputTex[1]);

                int[] ids = {inputTex[0], inputTex[1]};
                // Runs the chain on the queue thread; its end callback, onFilterProcessEnd, does
                // the readback and delivery.
                filtersRunner.process(ids);
                synchronized (pendingLock) {
                    -- pendingCount;
                }
            }
        });
    }

    public void setOutputCallback(OutputCallback callback) {
        outputCallback = callback;
    }

}
