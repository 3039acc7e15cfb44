/*
 * Runs NV21 frames through a face-beauty GL filter chain and returns the result as a byte array,
 * or passes frames straight through when beauty is off. processNV21 queues a job that uploads each
 * frame as two textures and runs the chain. The chain's end callback, which is this object, reads
 * the output texture back into outBytes and calls the OutputCallback. onCreateFilters and
 * onDestroyFilters build and release the chain, textures and buffers sized from outputWidth and
 * outputHeight, and pendingCount limits how many frames wait on the queue.
 */
package com.huawei.media.video.gip;

import android.opengl.GLES20;

import com.huawei.media.video.LogUtils;

import java.nio.ByteBuffer;

public class GLBeautyProcessNv21ToNv21 extends GLVideoProcessImpl implements GLVideoProcess.Callback {
	private static final String TAG = "hme_engine_java[BP]";
	private boolean useBeauty = false;

	/**
	 * Y and interleaved UV texture ids, where -1 means no texture exists yet. GLUtils.loadTexture
	 * receives the current id, and the id it returns is kept.
	 */
	private int[] inputTex = new int[] { -1, -1 };

	private ByteBuffer uvBuffer = null;

	private GLPixelBuffer pixelBuffer = null;

	private OutputCallback outputCallback = null;
	private byte[] outBytes;

	private GLFilterFaceBeauty faceBeautyFilter = null;
	private final Object pendingCountLock = new Object();
	/**
	 * Changed both in processNV21 and in the queued job, so every access holds pendingCountLock.
	 */
	private Integer pendingCount = 0;
	private long getBufferErrCount = 0;
	/**
	 * Cleared when the GL version string reports ES 2, which switches onFilterProcessEnd to direct
	 * reads.
	 */
	private boolean supportOpengl3 = true;

	public interface OutputCallback {
		void onOutputBeautifiedFrame(byte[] data, int dataLength, int format);
	}

	public GLBeautyProcessNv21ToNv21() {
		setCallback(this);
	}

	public void enableBeauty(boolean enable) {
		useBeauty = enable;
		// Created here when needed, so beauty parameters can be set before onCreateFilters.
		// onCreateFilters reuses this same instance, and destroy does not clear the field.
		if (faceBeautyFilter == null) {
			faceBeautyFilter = new GLFilterFaceBeauty();
		}

		if (useBeauty != enable) {
			synchronized (pendingCountLock) {
				pendingCount = 0;
			}
		}
	}

	public void enableBeauty(boolean enable, float skinLevel, float whiteLevel) {
		useBeauty = enable;
		if (faceBeautyFilter == null) {
			faceBeautyFilter = new GLFilterFaceBeauty();
		}
		faceBeautyFilter.setBeautyParams(skinLevel, whiteLevel);
		if (useBeauty != enable) {
			synchronized (pendingCountLock) {
				pendingCount = 0;
			}
		}
		
	}

	@Override
	public void onCreateFilters() {
		if (faceBeautyFilter == null) {
	        faceBeautyFilter = new GLFilterFaceBeauty();
	    }
	    // The chain runs face beauty first, then conversion to compact I420, and the end callback
	    // reads the last filter's output.
	    filtersRunner = new GLFiltersRunner(outputWidth, outputHeight);
	    filtersRunner.addFilter(faceBeautyFilter);
	    filtersRunner.addFilter(new GLFilterI444ToCompactI420());
	    filtersRunner.setProcessEndCallback(this);

	    pixelBuffer = new GLPixelBuffer(outputWidth, outputHeight);
	    // Sized for one frame of width * height * 3 / 2 bytes, so 640x480 gives 460800.
	    // onFilterProcessEnd drops any frame whose output size differs from this.
	    outBytes = new byte[outputWidth * outputHeight * 3 / 2];
	    uvBuffer = ByteBuffer.allocateDirect(outputWidth * outputHeight / 2);
	    getBufferErrCount = 0;
	    // only OpenGL ES 2 available: read pixels directly
	    if (GLES20.glGetString(GLES20.GL_VERSION).contains("OpenGL ES 2")) {
	        supportOpengl3 = false;
	        LogUtils.i(TAG, "onCreateFilters not support opengl 3.");
	    }
	}

	@Override
	public void onDestroyFilters() {
		LogUtils.i(TAG, "onDestroyFilters" + getBufferErrCount);
		
		if (inputTex[0] >= 0) {
	        GLES20.glDeleteTextures(1, inputTex, 0); 
	    }
	    if (inputTex[1] >= 0) {
	        GLES20.glDeleteTextures(1, inputTex, 1); 
	    }
	    // Reset so the next upload creates new textures instead of reusing deleted ids.
	    inputTex[0] = inputTex[1] = -1;
	    if (filtersRunner != null) {
	        filtersRunner.destroy();
	        filtersRunner = null;
	    }
		pixelBuffer = null;
		outBytes = null;
		uvBuffer = null;
	}

	@Override
	public void onFilterProcessEnd(int outputTex, int rotation) {
		GLFilter lastFilter = filtersRunner.getLastFilter();

	    // readType 1 marks a read that was started and must be closed with readPixelsEnd on every
	    // exit path below.
	    int readType = 0;
	    ByteBuffer readBuff = null;

	    boolean realReadpixel = supportOpengl3;
	    if (realReadpixel) {
	        readType = 1;
	        readBuff = (ByteBuffer) pixelBuffer.readPixelsStart(outputTex, 0, 0,
	                lastFilter.getOutputTexWidth(),
	                lastFilter.getOutputTexHeight());
	    } else {
	        readBuff = (ByteBuffer) pixelBuffer.readPixelsDirect(outputTex, 0, 0,
	                lastFilter.getOutputTexWidth(),
	                lastFilter.getOutputTexHeight());
	    }

	    if (readBuff != null) {
	        if (outBytes != null) {
	            int dataLength = lastFilter.getOutputWidth()
	                    * lastFilter.getOutputHeight() * 3 / 2;
	            if (dataLength != outBytes.length) {
	                if (readType == 1) {
	                    pixelBuffer.readPixelsEnd();
	                }
	                return;
	            }

	            try {
	                readBuff.get(outBytes, 0, dataLength);
	            } catch (Exception e) {
	                getBufferErrCount++;
	                LogUtils.e(TAG, "get buffer err, errcount " + getBufferErrCount);
	                if (readType == 1) {
	                    pixelBuffer.readPixelsEnd();
	                }
	                return;
	            }
	            // The first frame after start is read but never delivered. Later frames go out
	            // with format code 0 unless the process is stopping.
	            if (!isFirstFrame() && outputCallback != null && !isStopping()) {
	            	outputCallback.onOutputBeautifiedFrame(outBytes, dataLength, 0);
	            }
	            setFirstFrame(false);
	        }
	    }

	    if (readType == 1) {
	        pixelBuffer.readPixelsEnd();
	    }

	}

	@Override
	public void onResettingFilters() {
		LogUtils.i(TAG, "onResettingFilters");
		// Destroys first, so the old runner and textures are released before buffers are rebuilt
		// at the current output size.
		onDestroyFilters();
	    onCreateFilters();
	}

	@Override
	public void processNV21(final byte[] data, int dataLength) {
		if (!useBeauty) {
			if (outputCallback != null) {
				// With beauty off, the caller's array is sent out unchanged with format code 12,
				// and GL is not used.
				outputCallback.onOutputBeautifiedFrame(data, dataLength, 12);
			}
		} else {
			synchronized (pendingCountLock) {
				// Counts 0, 1 and 2 are admitted, so at most three frames wait on the queue. A
				// fourth call returns at once and its frame is dropped.
				if (pendingCount > 2) {
					return;
				} else {
					pendingCount++;
				}
			}
			runOnQueue(new Runnable() {
				@Override
				public void run() {
				    ByteBuffer yBuff = ByteBuffer.wrap(data);
				    yBuff.position(0);
				    inputTex[0] = GLUtils.loadTexture(yBuff, outputWidth, outputHeight,
				            GLES20.GL_LUMINANCE, inputTex[0]);

				    // The UV plane starts after the width * height Y bytes; for 640x480 it is
				    // 153600 bytes starting at offset 307200. So data must hold at least width *
				    // height * 3 / 2 bytes.
				    uvBuffer.put(data, outputWidth * outputHeight, outputWidth * outputHeight / 2);
				    uvBuffer.position(0);

				    // Each interleaved chroma byte pair becomes one luminance-alpha texel, at half
				    // width and half height.
				    inputTex[1] = GLUtils.loadTexture(uvBuffer, outputWidth / 2, outputHeight / 2,
				            GLES20.GL_LUMINANCE_ALPHA, inputTex[1]);

				    int[] inputs = new int[] { inputTex[0], inputTex[1] };
				    filtersRunner.process(inputs);
				    // Decremented only after the chain has run, which frees a slot for the next
				    // frame.
				    synchronized (pendingCountLock) {
				    	pendingCount--;
				    }
				}
			});
		}
	}

	public void setOutputCallback(OutputCallback callback) {
		this.outputCallback = callback;
	}
}
