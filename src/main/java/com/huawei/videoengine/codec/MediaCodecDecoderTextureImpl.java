/*
 * Decodes an H.264 or HEVC stream with MediaCodec in asynchronous mode and hands each decoded
 * picture to native code as an OES texture. Native code writes a compressed frame into the direct
 * buffer from getInputBuffer, describes it with setFrameInfo, and then calls onFrame. onFrame
 * copies the frame into bufferQueue, or asks for a key frame through its return code. A
 * RunnableQueue thread owns an EGL context, the OES texture, its SurfaceTexture and the decoder's
 * output Surface, and it configures and starts the decoder when it starts. The codec pulls queued
 * frames in onInputBufferAvailable and renders its output to that Surface. onFrameAvailable then
 * updates the texture on the queue thread and passes it to JNIBridge.
 */
package com.huawei.videoengine.codec;

import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.opengl.EGLSurface;
import android.os.Build;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceView;

import app.util.text.builder.LogStringBuilder;

import com.huawei.videoengine.JNIBridge;
import com.huawei.videoengine.LogUtils;
import com.huawei.videoengine.MediaCodecDecoder;
import com.huawei.videoengine.gip.GLUtils;
import com.huawei.videoengine.gles.EglCore;
import com.huawei.videoengine.utils.RunnableQueue;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

public class MediaCodecDecoderTextureImpl extends MediaCodec.Callback implements MediaCodecDecoder, RunnableQueue.Callback, SurfaceTexture.OnFrameAvailableListener {
    public static final int DEFAULT_HEIGHT = 1080;
    public static final int DEFAULT_WIDTH = 1920;
    public static String TAG = "hme_engine_java[MCDtex]";
    public static final String Model = Build.MODEL;
    /**
     * 2 MiB direct buffer filled by native code. onFrame reads it from position 0 and rewinds it
     * after each frame.
     */
    public ByteBuffer inputBuffer = null;
    public int isKeyFrame = 0;
    public boolean starting = false;
    public SurfaceTexture surfaceTexture = null;
    public RunnableQueue runnableQueue = null;
    public boolean firstIndex = true;
    public boolean needKeyFrame = false;
    public byte[] tempBuffer = null;
    public long nativeObject = 0;
    public int oesTextureId = -1;
    /**
     * Maps each render timestamp given to setFrameInfo to the wall-clock milliseconds at that
     * call. It is synchronized because codec callbacks and setFrameInfo can run on different
     * threads.
     */
    public Map<Long, Long> timeStampMap = Collections.synchronizedMap(new HashMap<Long, Long>());
    public int inputHeight = 0;
    public final LinkedList<Integer> inputList = new LinkedList<>();
    public EGLSurface eglSurface = null;
    public EglCore eglCore = null;
    public ByteBuffer outputBuffer = null;
    public long renderTime = 0;
    public int inputDataLen = 0;
    public int inputWidth = 0;
    public Surface decodeSurface = null;
    public int stateErrorCnt = 0;
    public boolean started = false;
    public MediaCodec decoder = null;
    public MediaFormat mediaFormat = null;
    public int codecType = 0;
    /**
     * FIFO of compressed frames between onFrame (producer) and onInputBufferAvailable (consumer).
     * It is cleared on key frames and on error overflow.
     */
    public final LinkedBlockingQueue<FrameInfo> bufferQueue = new LinkedBlockingQueue<>();
    /**
     * Saved so that onError can reconfigure the decoder with the same flag chosen in
     * onRunnableQueueStart.
     */
    private int configureFlag = 0;

    public MediaCodecDecoderTextureImpl() {
        LogUtils.logger.i(TAG, "new MediaCodec Decoder TextureImpl");
    }

    /**
     * codecType 0 selects AVC, and any other value selects HEVC. Returns -1 if allocation or
     * decoder creation fails, and 0 otherwise. The decoder is only configured and started later on
     * the queue thread, so starting stays true until then.
     */
    @Override // com.huawei.videoengine.MediaCodecDecoder
    public int init(int codecType, SurfaceView surfaceView, int width, int height, int f) {
        LogUtils.logger.i("MediaCodecDecoderImpl", "Enter init. width " + width + "  height " + height);
        try {
            // Input and scratch buffers are 2,097,152 bytes each, which limits the compressed
            // frame size that can be accepted.
            this.inputBuffer = ByteBuffer.allocateDirect(2097152);
            this.outputBuffer = ByteBuffer.allocateDirect(1);
            this.tempBuffer = new byte[2097152];
        } catch (Exception e) {
            LogUtils.logger.d(TAG, "Allocate failed!");
            this.inputBuffer = null;
            this.outputBuffer = null;
            this.tempBuffer = null;
            return -1;
        }
        this.inputList.clear();
        this.codecType = codecType;
        if (this.codecType == 0) {
            this.mediaFormat = MediaFormat.createVideoFormat("video/avc", width, height);
        } else {
            this.mediaFormat = MediaFormat.createVideoFormat("video/hevc", width, height);
        }
        // On re-init the previous queue thread is stopped and waited on before a new decoder and
        // thread are created.
        if (this.runnableQueue != null) {
            this.runnableQueue.stopThread();
            this.runnableQueue.waiting(1000);
            this.runnableQueue = null;
        }
        try {
            if (this.codecType == 0) {
                this.decoder = MediaCodec.createDecoderByType("video/avc");
            } else {
                this.decoder = MediaCodec.createDecoderByType("video/hevc");
            }
        } catch (Exception e) {
            LogUtils.logger.d(TAG, "create decoder exception!");
            e.printStackTrace();
            return -1;
        }
        // The callback is set before configure, which is what puts MediaCodec into asynchronous
        // mode.
        this.decoder.setCallback(this);
        this.runnableQueue = new RunnableQueue(this);
        this.runnableQueue.startThread();
        this.starting = true;
        return 0;
    }

    /**
     * Return codes: 0 when not started, when the frame is queued, or when copying fails. -100 asks
     * the caller for a key frame, and -1 rejects the frame. setFrameInfo must have described the
     * current contents of inputBuffer first.
     */
    @Override // com.huawei.videoengine.MediaCodecDecoder
    public int onFrame() {
        // During starting, frames are accepted even before the queue thread has started the
        // decoder, so they wait in bufferQueue.
        if (!this.started && !this.starting) {
            LogUtils.logger.i(TAG, "not start!");
            return 0;
        }
        int errorRet = 0;
        // A frame with no data or a zero dimension counts as an error and can never be queued on
        // this call.
        if (!(this.inputDataLen > 0 && this.inputWidth != 0 && this.inputHeight != 0)) {
            LogUtils.logger.d(TAG, LogStringBuilder.create("input error: data length=").append(this.inputDataLen).append("frame size ").append(this.inputWidth).append("x").append(this.inputHeight).toString());
            this.stateErrorCnt++;
            errorRet = 1;
        }
        // After more than 30 errors, a key frame is requested and the backlog is dropped, because
        // frames queued after a gap cannot be decoded cleanly.
        if (this.stateErrorCnt > 30) {
            LogUtils.logger.i(TAG, "too much error, request key!");
            this.stateErrorCnt = 0;
            this.needKeyFrame = true;
            this.bufferQueue.clear();
        }
        // A key frame makes earlier queued frames unnecessary. Because the queue is emptied here,
        // the overflow check below never fires for a key frame.
        if (this.isKeyFrame == 1) {
            LogUtils.logger.i(TAG, "recv keyframe clear buffer!");
            this.bufferQueue.clear();
        }
        // Example: with 31 frames waiting and a non-key frame arriving, needKeyFrame is set and
        // the call returns -100 without queueing it.
        if (this.bufferQueue.size() > 30) {
            LogUtils.logger.i(TAG, "too much catch data, skip data!");
            if (this.isKeyFrame != 1) {
                this.needKeyFrame = true;
                errorRet = 1;
            }
        }
        // A key-frame request takes priority over -1 and also resets the error count, so one
        // request is sent and then the state is cleared.
        if (this.needKeyFrame) {
            this.stateErrorCnt = 0;
            this.needKeyFrame = false;
            LogUtils.logger.i(TAG, "request keyframe!");
            return -100;
        } else if (errorRet != 0) {
            return -1;
        } else {
            try {
                FrameInfo frameInfo = new FrameInfo();
                frameInfo.width = this.inputWidth;
                frameInfo.height = this.inputHeight;
                frameInfo.isKeyframe = this.isKeyFrame == 1;
                frameInfo.timestamp = this.renderTime;
                frameInfo.dateLen = this.inputDataLen;
                // Copies exactly inputDataLen bytes. If that is more than the buffer holds, get
                // throws and the frame is counted as an error but 0 is still returned.
                frameInfo.buffer = new byte[this.inputDataLen];
                this.inputBuffer.get(frameInfo.buffer);
                ((Buffer) this.inputBuffer).rewind();
                this.bufferQueue.add(frameInfo);
                return 0;
            } catch (Exception e) {
                this.stateErrorCnt++;
                e.printStackTrace();
                LogUtils.logger.d(TAG, "Fail to add data to queue!");
                return 0;
            }
        }
    }

    /**
     * One compressed frame copied out of inputBuffer, with its timestamp used as the codec
     * presentation time.
     */
    public class FrameInfo {
        public byte[] buffer = null;
        public int dateLen = 0;
        public int height = 0;
        public boolean isKeyframe = false;
        public long timestamp = 0;
        public int width = 0;

        public FrameInfo() {
        }
    }

    @Override // android.media.MediaCodec.Callback
    public void onInputBufferAvailable(MediaCodec mediaCodec, int index) {
        FrameInfo frame;
        try {
            // poll does not block, so the codec thread is never held up waiting for input.
            frame = this.bufferQueue.poll();
            ByteBuffer input = mediaCodec.getInputBuffer(index);
            if (this.firstIndex) {
                LogUtils.logger.i(TAG, "first index, frame:" + frame);
                this.firstIndex = false;
            }
            // With no frame waiting, or a frame too large for the buffer, an empty buffer (size 0,
            // no flags) is queued so the index goes back to the codec.
            if (frame == null || input == null || frame.buffer == null || frame.buffer.length > input.remaining()) {
                mediaCodec.queueInputBuffer(index, 0, 0, 0, 0);
                return;
            }
            input.put(frame.buffer);
            mediaCodec.queueInputBuffer(index, 0, frame.dateLen, frame.timestamp, 0);
        } catch (IllegalStateException e) {
            LogUtils.logger.d(TAG, "decoder is not ready or stopped!");
        }
    }

    @Override // android.media.MediaCodec.Callback
    public void onOutputBufferAvailable(MediaCodec mediaCodec, int index, MediaCodec.BufferInfo info) {
        // The matching entry and any older ones are removed here; the stored wall-clock time is
        // never read.
        long time = info.presentationTimeUs;
        try {
            if (this.timeStampMap.get(Long.valueOf(time)) != null) {
                this.timeStampMap.remove(Long.valueOf(time));
            } else {
                LogUtils.logger.i(TAG, "no find timestamp " + time);
            }
            synchronized (this.timeStampMap) {
                Iterator<Long> it = this.timeStampMap.keySet().iterator();
                while (it.hasNext()) {
                    if (it.next().longValue() < time) {
                        it.remove();
                    }
                }
            }
            // With render set to true, the buffer goes to the SurfaceTexture instead of being read
            // here.
            this.decoder.releaseOutputBuffer(index, true);
        } catch (Exception e) {
            LogUtils.logger.d("MediaCodecDecoderImpl", LogStringBuilder.create("decode onOutputBufferAvailable failed exception = ").append(e.getMessage()).toString());
            e.printStackTrace();
        }
    }

    /**
     * Every codec error requests a key frame through the next onFrame call. Only recoverable
     * errors also restart the codec.
     */
    @Override // android.media.MediaCodec.Callback
    public void onError(MediaCodec mediaCodec, MediaCodec.CodecException e) {
        e.printStackTrace();
        this.needKeyFrame = true;
        // The restart is posted to the queue thread, which also configures the codec in
        // onRunnableQueueStart.
        if (e.isRecoverable() && this.runnableQueue != null) {
            this.runnableQueue.runOnThread(new Runnable() {

                public void run() {
                    MediaCodecDecoderTextureImpl impl = MediaCodecDecoderTextureImpl.this;
                    if (impl.decoder == null || impl.decodeSurface == null) {
                        return;
                    }
                    try {
                        impl.decoder.stop();
                        impl.decoder.setCallback(impl);
                        // mediaFormat still carries any vendor key added at first start, so the
                        // decoder is restored with the same settings and output Surface.
                        impl.decoder.configure(impl.mediaFormat, impl.decodeSurface, null, impl.configureFlag);
                        impl.decoder.start();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Forwards the decoder's reported picture size to native code whenever the stream's resolution
     * changes.
     */
    @Override // android.media.MediaCodec.Callback
    public void onOutputFormatChanged(MediaCodec mediaCodec, MediaFormat format) {
        int decodedWidth = format.getInteger("width");
        int decodedHeight = format.getInteger("height");
        LogUtils.logger.i(TAG, "Decode size changed: " + decodedWidth + "x" + decodedHeight);
        JNIBridge.setDecodedSize(this.nativeObject, decodedWidth, decodedHeight);
    }

    @Override // com.huawei.videoengine.MediaCodecDecoder
    public ByteBuffer getInputBuffer() {
        return this.inputBuffer;
    }

    @Override // com.huawei.videoengine.MediaCodecDecoder
    public ByteBuffer getOutputBuffer() {
        return this.outputBuffer;
    }

    /**
     * Stores the frame description that the next onFrame call uses, and records the timestamp in
     * timeStampMap.
     */
    @Override // com.huawei.videoengine.MediaCodecDecoder
    public void setFrameInfo(int dataLen, long timeStamp, int isKeyframe, int width, int height) {
        this.inputDataLen = dataLen;
        this.renderTime = timeStamp;
        this.isKeyFrame = isKeyframe;
        this.inputWidth = width;
        this.inputHeight = height;
        this.timeStampMap.put(Long.valueOf(this.renderTime), Long.valueOf(System.currentTimeMillis()));
    }

    /**
     * Only stops the queue thread and drops buffers here. The decoder, textures and EGL objects
     * are released in onRunnableQueueStop.
     */
    @Override // com.huawei.videoengine.MediaCodecDecoder
    public void uninit() {
        LogUtils.logger.i(TAG, "Decoder uninit");
        if (this.runnableQueue != null) {
            this.runnableQueue.stopThread();
            this.runnableQueue.waiting(1000);
        }
        this.inputBuffer = null;
        this.outputBuffer = null;
        this.tempBuffer = null;
        this.mediaFormat = null;
        this.nativeObject = 0;
        this.inputList.clear();
    }

    @Override // com.huawei.videoengine.MediaCodecDecoder
    public void registerNativeObject(long nativeObject) {
        this.nativeObject = nativeObject;
    }

    @Override // com.huawei.videoengine.MediaCodecDecoder
    public int setDisplayOrientation(int displayOrientation) {
        return 0;
    }

    @Override // com.huawei.videoengine.MediaCodecDecoder
    public int setRenderScaleRate(float widthScaleRate, float heightScaleRate, float renderScaleRate) {
        return 0;
    }

    @Override // com.huawei.videoengine.MediaCodecDecoder
    public int setDisplayMode(int displayMode) {
        return 0;
    }

    @Override // com.huawei.videoengine.MediaCodecDecoder
    public int setDisplayMirror(int mirrorType, int inputTextureType) {
        return 0;
    }

    /**
     * Runs on the queue thread. The EGL context made current here is what the OES texture, the
     * SurfaceTexture updates and the decoder's output all depend on.
     */
    @Override // com.huawei.videoengine.utils.RunnableQueue.Callback
    public void onRunnableQueueStart() {
        LogUtils.logger.i(TAG, "EGL start!");
        this.eglCore = new EglCore(null, 1);
        // A 1x1 offscreen surface is enough to make the context current, because nothing is drawn
        // to it.
        this.eglSurface = this.eglCore.createOffscreenSurface(1, 1);
        this.eglCore.makeCurrent(this.eglSurface);
        this.oesTextureId = GLUtils.createOESTexture();
        // On texture failure, both starting and started are false, so every later onFrame call
        // returns 0 without queueing.
        if (this.oesTextureId < 0) {
            LogUtils.logger.d(TAG, "fail to create OES texture!");
            this.starting = false;
            return;
        }
        this.surfaceTexture = new SurfaceTexture(this.oesTextureId);
        // The SurfaceTexture's buffers default to 1920x1080. The decoded size reaches native code
        // separately through onOutputFormatChanged.
        this.surfaceTexture.setDefaultBufferSize(DEFAULT_WIDTH, DEFAULT_HEIGHT);
        this.decodeSurface = new Surface(this.surfaceTexture);
        this.surfaceTexture.setOnFrameAvailableListener(this);
        Log.i(TAG, LogStringBuilder.create("Model:").append(Model).toString());
        // The configure flag stays 0 except on two listed device models, where it is 2. A third
        // model gets a vendor format key instead.
        int flag = 0;
        if (Model.equalsIgnoreCase("HEGE-550") || Model.equalsIgnoreCase("HEGE-560")) {
            flag = 2;
            LogUtils.logger.i(TAG, "enable fast-output-mode for hegel");
        }
        if (Model.equalsIgnoreCase("PLAT-760")) {
            this.mediaFormat.setString("vendor.hisi.fast-output-mode", "true");
            LogUtils.logger.i(TAG, "enable fast-output-mode for plato");
        }
        this.configureFlag = flag;
        // Configured with decodeSurface so output frames go to the OES texture instead of to byte
        // buffers.
        this.decoder.configure(this.mediaFormat, this.decodeSurface, null, flag);
        this.decoder.start();
        this.started = true;
        this.starting = false;
        this.needKeyFrame = false;
        ((Buffer) this.inputBuffer).rewind();
        LogUtils.logger.i(TAG, "EGL start success!");
    }

    @Override // com.huawei.videoengine.utils.RunnableQueue.Callback
    public void onRunnableQueueStop() {
        this.started = false;
        if (this.surfaceTexture != null) {
            this.surfaceTexture.setOnFrameAvailableListener(null);
        }
        try {
            // stop may throw if the codec never started. release in finally still runs whenever a
            // decoder exists.
            this.decoder.stop();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (this.decoder != null) {
                this.decoder.release();
            }
        }
        this.decoder = null;
        if (this.surfaceTexture != null) {
            this.surfaceTexture.release();
        }
        this.surfaceTexture = null;
        this.oesTextureId = -1;
        if (this.decodeSurface != null) {
            this.decodeSurface.release();
        }
        this.decodeSurface = null;
        this.eglCore.releaseSurface(this.eglSurface);
        this.eglCore.release();
        this.eglSurface = null;
        this.eglCore = null;
        LogUtils.logger.i(TAG, "EGL stop!");
    }

    /**
     * Called when the decoder renders a frame. The work is posted to the queue thread because
     * updateTexImage needs that thread's current EGL context.
     */
    @Override // android.graphics.SurfaceTexture.OnFrameAvailableListener
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        this.runnableQueue.runOnThread(new Runnable() {

            public void run() {
                // After the update, native code receives the EGL context handle and the OES
                // texture id, so it can read the texture from a context that shares with this one.
                MediaCodecDecoderTextureImpl.this.surfaceTexture.updateTexImage();
                JNIBridge.provideDecodeTexture(MediaCodecDecoderTextureImpl.this.nativeObject, MediaCodecDecoderTextureImpl.this.eglCore.getEglContext().getNativeHandle(), MediaCodecDecoderTextureImpl.this.oesTextureId);
            }
        });
    }
}
