/*
 * Decodes an AVC or HEVC byte stream with an asynchronous MediaCodec that renders into a
 * SurfaceTexture backed by an OES texture, then hands that texture and its EGL context to native
 * code. init builds the format and codec and starts a RunnableQueue thread; that thread's start
 * callback creates the EGL context, texture and Surface, then configures and starts the codec. For
 * each frame the caller fills inputBuffer, calls setFrameInfo, then onFrame, which copies the
 * frame into bufferQueue, and the codec's input callbacks drain that queue. timeStampMap holds
 * each frame's timestamp from setFrameInfo until the frame is output or dropped.
 */
package com.huawei.media.video.codec;

import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.opengl.EGLSurface;
import android.os.Build;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceView;

import com.huawei.media.video.JNIBridge;
import com.huawei.media.video.LogUtils;
import com.huawei.media.video.MediaCodecDecoder;
import com.huawei.media.video.gip.GLUtils;
import com.huawei.media.video.gles.EglCore;
import com.huawei.media.video.render.VideoRenderGLESImpl;
import com.huawei.media.video.utils.RunnableQueue;

import java.nio.ByteBuffer;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

public class MediaCodecDecoderTextureImpl extends MediaCodec.Callback
        implements MediaCodecDecoder, RunnableQueue.Callback,SurfaceTexture.OnFrameAvailableListener {
    private static final String TAG = "hme_engine_java[MCDtex]";
    private static final int DEFAULT_WIDTH = 1920;
    private static final int DEFAULT_HEIGHT = 1080;
    /**
     * Decoder name prefixes: isQcVendor matches PREFIX_QCOM or PREFIX_QCOM1, and isHisiVendor
     * matches PREFIX_HISI.
     */
    private static final String PREFIX_QCOM = "OMX.qcom";
    private static final String PREFIX_QCOM1 = "c2.qti";
    private static final String PREFIX_HISI = "OMX.hisi";
    private static final String MODEL = Build.MODEL;

    /**
     * -1 means no texture. onRunnableQueueStart sets it and onRunnableQueueStop resets it.
     */
    private int oesTextureId = -1;

    private android.graphics.SurfaceTexture surfaceTexture = null;

    private android.view.Surface decodeSurface = null;
    private EglCore eglCore = null;
    private EGLSurface eglSurface = null;
    private RunnableQueue runnableQueue = null;

    private MediaCodec decoder = null;
    private MediaFormat mediaFormat = null;

    private int codecType = 0;

    /**
     * started is true from the end of codec setup on the queue thread until onRunnableQueueStop.
     * Together with starting it lets onFrame accept frames before the codec runs, so early data
     * waits in bufferQueue.
     */
    private boolean started = false;

    private ByteBuffer inputBuffer = null;

    private ByteBuffer outputBuffer = null;

    private long nativeObject = 0;

    /**
     * inputDataLen through renderTime describe the frame now in inputBuffer. setFrameInfo writes
     * them and onFrame reads them, so each frame needs those two calls in that order.
     */
    private int inputDataLen = 0;

    private int isKeyFrame = 0;

    private int inputWidth = 0;

    private int inputHeight = 0;

    private long renderTime = 0;

    /**
     * Set by onError and by onFrame's error and backlog checks. The next onFrame clears it and
     * returns -100.
     */
    private boolean needKeyFrame = false;

    /**
     * Maps a frame timestamp to the wall-clock milliseconds recorded in setFrameInfo. setFrameInfo
     * and onFrame write it, and the codec callbacks, which may run on another thread, read and
     * remove entries.
     */
    private Map<Long, Long> timeStampMap = new ConcurrentHashMap<>();

    private final LinkedList<Integer> inputList = new LinkedList<>();

    /**
     * Compressed frames waiting for a codec input slot. onFrame adds them and
     * onInputBufferAvailable polls them, which can happen on different threads.
     */
    private final LinkedBlockingQueue<FrameInfo> bufferQueue = new LinkedBlockingQueue<>();

    /**
     * Counts failed frames since the last key-frame request. Above 30 it forces one.
     */
    private int stateErrorCnt = 0;

    /**
     * True from init until the queue thread has configured the codec, or until texture creation
     * fails.
     */
    private boolean starting = false;

    /**
     * Kept so that recovery in onError reconfigures with the same flags as the first configure.
     */
    private int configureFlag = 0;

    private boolean firstIndex = true;

    public MediaCodecDecoderTextureImpl() {
        LogUtils.i(TAG, "new MediaCodec Decoder TextureImpl");
    }

    /**
     * Scans decoders only, in codec-list order, and returns true at the first name starting with
     * PREFIX_HISI.
     */
    private boolean isHisiVendor(){
        int numCodecs = MediaCodecList.getCodecCount();
        for(int i=0; i<numCodecs; i++) {
            MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);
            if (null != codecInfo) {
                if (!codecInfo.isEncoder()) {
                    String vendor = codecInfo.getName();
                    Log.i(TAG, "vendor:" + vendor);
                    if (vendor.startsWith(PREFIX_HISI)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Uses the same scan as isHisiVendor with the two other prefixes. onRunnableQueueStart checks
     * this first, so a device listing both kinds of decoder gets only these keys.
     */
    private boolean isQcVendor(){
        int numCodecs = MediaCodecList.getCodecCount();
        for(int i=0; i<numCodecs; i++) {
            MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);
            if(null != codecInfo) {
                if(!codecInfo.isEncoder()) {
                    String vendor = codecInfo.getName();
                    Log.i(TAG, "vendor:" + vendor);
                    if(vendor.startsWith(PREFIX_QCOM) || vendor.startsWith(PREFIX_QCOM1)){
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Removes the timestamps of queued but undecoded frames before discarding them, so
     * timeStampMap keeps no entries for frames that will never be output.
     */
    private void clearBufferQueue() {
        for (FrameInfo frameInfo : bufferQueue) {
            timeStampMap.remove(frameInfo.timestamp);
        }
        bufferQueue.clear();
    }

    /**
     * Display options have no effect here because output reaches native code as a texture. Each of
     * these setters returns 0.
     */
    public int setDisplayMode(int displayMode) {
        return 0;
    }

    public int setDisplayOrientation(int degrees) {
        return 0;
    }

    public int setRenderScaleRate(float scaleRate, float left, float top) {
        return 0;
    }

    public int setDisplayMirror(int mirrorH, int mirrorV) {
        return 0;
    }

    public ByteBuffer getInputBuffer() {
        return inputBuffer;
    }

    /**
     * Decoded frames leave through onFrameAvailable as a texture, not through this buffer.
     */
    public ByteBuffer getOutputBuffer() {
        return outputBuffer;
    }

    public int init(int codecType, SurfaceView surfaceView, int width, int height, int threadCnt) {
        LogUtils.i("MediaCodecDecoderImpl", "Enter init. width " + width + "  height " + height);

        // 申请缓冲的输入缓冲和输出缓冲
        try {
            // Native code fills this 2 MiB direct buffer. A frame longer than 2,097,152 bytes
            // fails the copy in onFrame and counts as an error.
            inputBuffer = ByteBuffer.allocateDirect(2 * 1024 * 1024);
            outputBuffer = ByteBuffer.allocateDirect(1);
        } catch (Exception ex) {
            LogUtils.e(TAG, "Allocate failed!");
            inputBuffer = null;
            outputBuffer = null;
            return -1;
        }

        inputList.clear();

        this.codecType = codecType;

        // codecType 0 selects AVC and any other value selects HEVC. The format must exist before
        // the thread starts, because onRunnableQueueStart adds vendor keys to it and configures
        // with it.
        mediaFormat = MediaFormat.createVideoFormat(
            codecType == 0 ? MediaFormat.MIMETYPE_VIDEO_AVC : MediaFormat.MIMETYPE_VIDEO_HEVC,
            width, height);

        // A previous queue thread is stopped and awaited before a new one is created.
        if (runnableQueue != null) {
            runnableQueue.stopThread();
            runnableQueue.waiting(1000);
            runnableQueue = null;
        }

        try {
            decoder = MediaCodec.createDecoderByType(
                codecType == 0 ? MediaFormat.MIMETYPE_VIDEO_AVC : MediaFormat.MIMETYPE_VIDEO_HEVC);
        } catch (Exception ex) {
            LogUtils.e(TAG, "create decoder exception!");
            return -1;
        }
        // The callback has to be set before configure for asynchronous mode. configure itself runs
        // later on the queue thread.
        decoder.setCallback(this);

        // 启动解码线程
        runnableQueue = new RunnableQueue(this);
        runnableQueue.startThread();

        this.starting = true;

        return 0;
    }

    /**
     * Any codec error makes the next onFrame return -100. For recoverable errors the queue thread
     * stops the codec, which returns it to the uninitialized state, then reconfigures it with the
     * saved format, surface and configureFlag and restarts it.
     */
    public void onError(MediaCodec codec, MediaCodec.CodecException e) {
        LogUtils.e(TAG, "decoder error: " + e.getMessage());
        needKeyFrame = true;
        if (e.isRecoverable() && runnableQueue != null) {
            runnableQueue.runOnThread(new Runnable() {
                public void run() {
                    if (decoder == null || decodeSurface == null) {
                        return;
                    }
                    try {
                        decoder.stop();
                        decoder.setCallback(MediaCodecDecoderTextureImpl.this);
                        decoder.configure(mediaFormat, decodeSurface, null, configureFlag);
                        decoder.start();
                    } catch (Exception ex) {
                        LogUtils.e(TAG, "decoder recover failed: " + ex.getMessage());
                    }
                }
            });
        }
    }

    /**
     * Returns -100 to ask the caller for a key frame, -1 to reject the frame, and 0 when the frame
     * is queued or quietly dropped. The checks run in a fixed order. A key frame empties the
     * backlog first, so the backlog check rejects only non-key frames, and a key-frame request
     * outranks a plain error. Every path that does not queue the frame removes its timestamp.
     */
    public int onFrame() {
        if (!started && !starting) {
            LogUtils.i(TAG, "not start!");
            timeStampMap.remove(renderTime);
            return 0;
        }

        boolean error = false;

        if (inputDataLen <= 0 || inputWidth == 0 || inputHeight == 0) {
            LogUtils.e(TAG, "input error: data length=" + inputDataLen + "frame size " + inputWidth + "x" + inputHeight);
            stateErrorCnt++;
            error = true;
        }

        // Example: once 31 errors have been counted, the backlog is dropped and this call returns
        // -100 with the counter reset to 0.
        if (stateErrorCnt > 30) {
            LogUtils.i(TAG, "too much error, request key!");
            stateErrorCnt = 0;
            needKeyFrame = true;
            clearBufferQueue();
        }

        if (isKeyFrame == 1) {
            LogUtils.i(TAG, "recv keyframe clear buffer!");
            clearBufferQueue();
        }

        // Example: with 31 frames still waiting for codec input slots, a non-key frame is rejected
        // and a key frame is requested.
        if (bufferQueue.size() > 30) {
            LogUtils.i(TAG, "too much catch data, skip data!");
            if (isKeyFrame != 1) {
                needKeyFrame = true;
                error = true;
            }
        }

        if (needKeyFrame) {
            stateErrorCnt = 0;
            needKeyFrame = false;
            LogUtils.i(TAG, "request keyframe!");
            timeStampMap.remove(renderTime);
            return -100;
        }

        if (error) {
            timeStampMap.remove(renderTime);
            return -1;
        }

        try {
            FrameInfo frameInfo = new FrameInfo();
            frameInfo.dateLen = inputDataLen;
            frameInfo.timestamp = renderTime;
            // Copies dateLen bytes from the buffer's current position, then rewind resets it to 0
            // for the next frame. If dateLen exceeds the remaining bytes, get throws and the frame
            // counts as an error.
            frameInfo.buffer = new byte[frameInfo.dateLen];
            inputBuffer.get(frameInfo.buffer);
            inputBuffer.rewind();
            bufferQueue.add(frameInfo);
        } catch (Exception e) {
            stateErrorCnt++;
            LogUtils.e(TAG, "Fail to add data to queue!");
            timeStampMap.remove(renderTime);
            return 0;
        }

        return 0;
    }

    /**
     * The codec has rendered a frame into the SurfaceTexture. The work is posted to the queue
     * thread because the EGL context is current there. updateTexImage is guarded by the renderer's
     * shared lock before the texture and context go to native code.
     */
    public void onFrameAvailable(SurfaceTexture texture) {
        runnableQueue.runOnThread(new Runnable() {
            public void run() {
                VideoRenderGLESImpl.renderGLES20Lock.lock();
                try {
                    surfaceTexture.updateTexImage();
                } finally {
                    VideoRenderGLESImpl.renderGLES20Lock.unlock();
                }
                JNIBridge.provideDecodeTexture(eglCore.getEglContext(), nativeObject,
                        oesTextureId);
            }
        });
    }

    /**
     * Each codec input slot takes the oldest queued frame. If there is none, or it does not fit,
     * an empty buffer is queued so the slot returns to the codec. A frame that does not fit is
     * lost, but its timestamp stays in timeStampMap until a later output purges it.
     */
    public void onInputBufferAvailable(MediaCodec codec, int index) {
        try {
            FrameInfo frameInfo = bufferQueue.poll();
            ByteBuffer inputBuffer = codec.getInputBuffer(index);
            if (firstIndex) {
                LogUtils.i(TAG, "first index, frame:" + frameInfo);
                firstIndex = false;
            }
            if (frameInfo == null || inputBuffer == null || frameInfo.buffer == null
                    || frameInfo.buffer.length > inputBuffer.remaining()) {
                codec.queueInputBuffer(index, 0, 0, 0, 0);
            } else {
                inputBuffer.put(frameInfo.buffer);
                codec.queueInputBuffer(index, 0, frameInfo.dateLen, frameInfo.timestamp, 0);
            }
        } catch (IllegalStateException e) {
            // decoder may be flushed or stopped
            LogUtils.e(TAG, "decoder is not ready or stopped!");
        }
    }

    /**
     * Releasing with render set to true draws the frame into the Surface, which then triggers
     * onFrameAvailable. Example: outputting timestamp 3000 while keys 1000, 3000 and 4000 are
     * present leaves only 4000.
     */
    public void onOutputBufferAvailable(MediaCodec codec, int index, MediaCodec.BufferInfo info) {
        long timeStamp = 0;
        try {

            timeStamp = info.presentationTimeUs;
            Object objStamp = timeStampMap.get(timeStamp);
            if (objStamp != null) {
                timeStampMap.remove(timeStamp);
            } else {
                LogUtils.i(TAG, "no find timestamp " + timeStamp);
            }
            // Older entries belong to frames the codec took but never output.
            for (Long key : timeStampMap.keySet()) {
                if (key < timeStamp) {
                    // Removing during iteration is allowed because ConcurrentHashMap key-set
                    // iterators are weakly consistent.
                    timeStampMap.remove(key);
                }
            }
            decoder.releaseOutputBuffer(index, true);

        } catch (Exception ex) {
            LogUtils.e("MediaCodecDecoderImpl", "decode onOutputBufferAvailable failed exception = " + ex.getMessage());
        }
    }

    /**
     * Forwards the decoded frame size to native code, which otherwise receives only a texture.
     */
    public void onOutputFormatChanged(MediaCodec codec, MediaFormat format) {
        int width = format.getInteger(MediaFormat.KEY_WIDTH);
        int height = format.getInteger(MediaFormat.KEY_HEIGHT);
        LogUtils.i(TAG, "Decode size changed: " + width + "x" + height);
        JNIBridge.setDecodedSize(nativeObject, width, height);
    }

    /**
     * Runs on the queue thread. The context must be current before the OES texture is created.
     * mediaFormat gets every vendor key before configure, because later changes have no effect. On
     * texture failure, started and starting are both false.
     */
    public void onRunnableQueueStart() {
        LogUtils.i(TAG, "EGL start!");
        // The 1x1 offscreen surface only gives the context something to be current on.
        eglCore = new EglCore(null, 1);
        eglSurface = eglCore.createOffscreenSurface(1, 1);
        eglCore.makeCurrent(eglSurface);

        oesTextureId = GLUtils.createOESTexture();
        if (oesTextureId < 0) {
            LogUtils.e(TAG, "fail to create OES texture!");
            starting = false;
            return;
        }
        surfaceTexture = new android.graphics.SurfaceTexture(oesTextureId);
        surfaceTexture.setDefaultBufferSize(DEFAULT_WIDTH, DEFAULT_HEIGHT);
        decodeSurface = new android.view.Surface(surfaceTexture);

        surfaceTexture.setOnFrameAvailableListener(this);

        // flag is 2 for the two listed models and 0 otherwise.
        int flag = 0;
        Log.i(TAG, "low latency order Model:" + MODEL);
        if (MODEL.equalsIgnoreCase("HEGE-550") || MODEL.equalsIgnoreCase("HEGE-560")) {
            flag = 2;
            LogUtils.i(TAG, "enable fast-output-mode for hegel");
        }

        if (MODEL.equalsIgnoreCase("PLAT-760")) {
            mediaFormat.setString("vendor.hisi.fast-output-mode", "true");
            LogUtils.i(TAG, "enable fast-output-mode for plato");
        }

        // Only one vendor's keys are added, and the check for PREFIX_QCOM or PREFIX_QCOM1 wins
        // over PREFIX_HISI.
        if(isQcVendor()) {
            LogUtils.i(TAG,"enable low-latency for QCOM");
            mediaFormat.setInteger("low-latency", 1);
            mediaFormat.setInteger("vendor.qti-ext-dec-low-latency.enable", 1);
            mediaFormat.setInteger("vendor.qti-ext-dec-picture-order.enable", 1);
        }
        else if(isHisiVendor()) {
            LogUtils.i(TAG,"enable low-latency for Hisi");
            mediaFormat.setInteger("vendor.hisi-ext-low-latency-video-dec.video-scene-for-low-latency-req", 1);
            mediaFormat.setInteger("vendor.hisi-ext-low-latency-video-dec.video-scene-for-low-latency-rdy", -1);
        }

        configureFlag = flag;
        decoder.configure(mediaFormat, decodeSurface, null, flag);
        decoder.start();

        started = true;
        starting = false;
        // Clears any key-frame request raised before the codec was running.
        needKeyFrame = false;

        // Resets the position so the first copy in onFrame begins at offset 0.
        inputBuffer.rewind();
        LogUtils.i(TAG, "EGL start success!");
    }

    /**
     * Runs on the queue thread. The listener is removed first so no further frame callbacks post
     * work. The codec is stopped and released before the SurfaceTexture and Surface it renders
     * into, and the EGL objects go last. release sits in finally so it runs even when stop throws.
     */
    public void onRunnableQueueStop() {
        started = false;
        if (surfaceTexture != null) {
            surfaceTexture.setOnFrameAvailableListener(null);
        }
        try {
            decoder.stop();
        } catch (Exception ex) {
            LogUtils.e(TAG, "decoder stop or release Exception");
        } finally {
            if (decoder != null) {
                decoder.release();
            }
        }
        decoder = null;

        if (surfaceTexture != null) {
            surfaceTexture.release();
        }
        surfaceTexture = null;

        oesTextureId = -1;

        if (decodeSurface != null) {
            decodeSurface.release();
        }
        decodeSurface = null;

        eglCore.releaseSurface(eglSurface);
        eglCore.release();
        eglSurface = null;
        eglCore = null;

        LogUtils.i(TAG, "EGL stop!");
    }

    public void registerNativeObject(long nativeObj) {
        nativeObject = nativeObj;
    }

    /**
     * Must precede onFrame for each frame. The stored time is removed later by onFrame,
     * clearBufferQueue or onOutputBufferAvailable.
     */
    public void setFrameInfo(int frameDataLen, long frameTime, int keyFrame, int frameWidth, int frameHeight) {
        inputDataLen = frameDataLen;
        renderTime = frameTime;
        isKeyFrame = keyFrame;
        inputWidth = frameWidth;
        inputHeight = frameHeight;

        long currTimeMs = System.currentTimeMillis();
        timeStampMap.put(renderTime, currTimeMs);
    }

    /**
     * Stops the queue thread and waits for it with a limit of 1000, then drops the buffers and
     * format, so init must run again before further frames.
     */
    public void uninit() {
        LogUtils.i(TAG, "Decoder uninit");

        if (runnableQueue != null) {
            runnableQueue.stopThread();
            runnableQueue.waiting(1000);
        }

        inputBuffer = null;
        outputBuffer = null;

        mediaFormat = null;

        nativeObject = 0;

        inputList.clear();
        timeStampMap.clear();
    }

    /**
     * One queued compressed frame: its presentation timestamp and a private copy of dateLen bytes
     * taken from inputBuffer.
     */
    public static class FrameInfo {
        public int dateLen = 0;

        public long timestamp = 0;

        public byte[] buffer = null;
    }
}
