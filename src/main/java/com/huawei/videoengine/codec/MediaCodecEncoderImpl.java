/*
 * Wraps an Android MediaCodec as an H.264 or H.265 encoder for native code, fed either by raw YUV
 * frames copied into codec input buffers or by GL textures drawn onto the codec's input surface.
 * init and reinit store the parameters, allocate buffers, build a MediaFormat, attach an
 * asynchronous callback, configure the codec and start it. Callback threads record free input
 * indices and copy each encoded output into streamBuffer, then report its length to native code
 * through JNIBridge. In stream mode native code fills yuvBuffer, calls setFrameInfo, then onFrame;
 * in texture mode onTextureMsg posts to a looper thread that draws onto the surface. listLock
 * guards the index list, encoderLock guards the codec during output handling and teardown, and
 * textureLock guards the draw thread reference.
 */
package com.huawei.videoengine.codec;

import static com.huawei.videoengine.LogUtils.logger;

import android.media.ImageWriter;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.opengl.EGL14;
import android.opengl.EGLContext;
import android.opengl.EGLSurface;
import android.opengl.GLES30;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.Surface;

import com.huawei.videoengine.JNIBridge;
import com.huawei.videoengine.MediaCodecEncoder;
import com.huawei.videoengine.gip.GLUtils;
import com.huawei.videoengine.gles.EglCore;
import com.huawei.videoengine.gles.GLDrawerImpl;
import com.huawei.videoengine.gles.GlUtil;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.LinkedList;
import java.util.concurrent.locks.ReentrantLock;

public class MediaCodecEncoderImpl implements MediaCodecEncoder {
    public final static String TAG = "hme_engine_java[MCE]";
    /**
     * Set to null by destroyResource under encoderLock; the callbacks test for null so buffers
     * arriving after teardown are dropped.
     */
    public MediaCodec encoder = null;
    public MediaFormat mediaFormat = null;
    /**
     * Direct buffer handed to native code by getInputBuffer; onFrame reads dataLength bytes from
     * it and rewinds it for the next frame.
     */
    public ByteBuffer yuvBuffer = null;
    /**
     * Accumulates encoded output; its position after the puts is the length reported to native
     * code, so it must be rewound after each report.
     */
    public ByteBuffer streamBuffer = null;
    public Surface mInputSurface = null;
    public boolean started = false;
    /**
     * Opaque native handle, stored by init and passed back unchanged to
     * JNIBridge.provideEncodedStream.
     */
    public long lnativeObject = 0;
    public byte[] tempBufPlay = null;
    /**
     * Free codec input indices in arrival order, filled by onInputBufferAvailable and consumed
     * oldest first by onFrame.
     */
    public LinkedList<Integer> indexList = null;
    public ReentrantLock listLock = new ReentrantLock();
    public ReentrantLock encoderLock = new ReentrantLock();
    /**
     * Taken from the output format whenever a key frame arrives and reported with every later
     * output.
     */
    public int encodeWidth = 0;
    public int encodeHeight = 0;
    public ImageWriter mWriter = null;

    private enum EncType {
        TYPE_H264, TYPE_H265
    }

    private enum DataType {
        DATA_STREAM, DATA_TEXTURE
    }

    public EncType mType = EncType.TYPE_H265;
    public int mWidth = 0;
    public int mHeight = 0;
    public int mBitRate = 0;
    public int mFPS = 0;
    public int mProfile = 0;
    public int mCodePNum = 0;
    public DataType mDataType = DataType.DATA_STREAM;
    /**
     * -1 means no usable YUV420 format was found; encoderCreateVideoFormat then refuses stream
     * mode.
     */
    public int mSupportColorFormat = -1;

    /**
     * These three are set together by setFrameInfo and read by the next onFrame or onTextureMsg
     * call.
     */
    public int dataLength;
    public long renderTime;
    public int encKeyFrame;
    /**
     * -1 in each slot is passed to GLUtils.loadTexture as the existing texture id on the first
     * upload in processNV21.
     */
    public int[] inputTex = new int[3];
    public ByteBuffer uBuffer = null;
    public ByteBuffer vBuffer = null;
    public EglCore eglCore = null;
    /**
     * eglCore, mEGLSurface and mDrawer on the outer class serve only process and processNV21; the
     * DrawThread keeps its own separate EGL state.
     */
    public EGLSurface mEGLSurface = EGL14.EGL_NO_SURFACE;
    public GLDrawerImpl mDrawer = null;
    public boolean isMakeCurrent = false;
    public TextureToSurfaceHandler mHandler;
    public DrawThread mDrawerThread = null;
    public EGLContext mContext = null;
    public int textureId = 0;
    /**
     * Held around every creation, use and shutdown of mDrawerThread so onTextureMsg sees either
     * null or a started thread with a handler.
     */
    public ReentrantLock textureLock = new ReentrantLock();

    public MediaCodecEncoderImpl() {
        inputTex[0] = -1;
        inputTex[1] = -1;
        inputTex[2] = -1;
        logger.i(TAG, "construct MediaCodec Encoder.");
    }

    /**
     * Runs from reinit after configure; the input surface has to be created between configure and
     * start, and the draw thread is started only once the codec is running. waitUntilReady ensures
     * the handler exists before onTextureMsg can post to it.
     */
    private void reinit_texture() {
        streamBuffer.rewind();
        mInputSurface = encoder.createInputSurface();
        addAsyncCallback();
        encoder.start();
        logger.d(TAG, "reinit DrawThread start");
        textureLock.lock();
        try {
            mDrawerThread = new DrawThread(mInputSurface);
            mDrawerThread.start();
            mDrawerThread.waitUntilReady();
        } finally {
            textureLock.unlock();
        }
        logger.i(TAG, "reinit DrawThread start success");
    }

    /**
     * Stream branch of reinit: indices recorded for the released codec belong to it alone, so the
     * list is emptied before the new codec starts reporting.
     */
    private void reinit_stream() {
        mediaFormat = null;
        listLock.lock();
        try {
            indexList.clear();
        } finally {
            listLock.unlock();
        }
        streamBuffer.rewind();
        // encoderAllocateBuffer allocates yuvBuffer only in stream mode, so a switch from texture
        // mode to stream mode allocates it here.
        if (yuvBuffer == null) {
            yuvBuffer = ByteBuffer.allocateDirect(4147200);
            tempBufPlay = new byte[4147200];
        }
        addAsyncCallback();
        encoder.start();
        yuvBuffer.rewind();
    }

    /**
     * The callback methods run on the codec's callback thread rather than the caller's, which is
     * why each one touches shared state only under a lock.
     */
    public void addAsyncCallback() {
        logger.i(TAG, "Enter addAsyncCallback.");
        encoder.setCallback(new MediaCodec.Callback() {
            @Override
            public void onInputBufferAvailable(MediaCodec codec, int index) {
                // In texture mode input arrives through the surface, so input indices are ignored.
                if (mDataType == DataType.DATA_STREAM) {
                    listLock.lock();
                    try {
                        // Checked under listLock so an index reported after destroyResource is not
                        // added to the list.
                        if (encoder != null) {
                            indexList.add(index);
                        }
                    } finally {
                        listLock.unlock();
                    }
                }
            }

            @Override
            public void onOutputBufferAvailable(MediaCodec codec, int index,
                    MediaCodec.BufferInfo info) {
                // Holding encoderLock keeps destroyResource from stopping and releasing the codec
                // while this buffer is read and released.
                encoderLock.lock();
                boolean isKeyFrame = false;
                try {
                    if (encoder == null) {
                        return;
                    }
                    ByteBuffer outputBuffer = encoder.getOutputBuffer(index);
                    // Codec config data is appended without a rewind or a native call, so it stays
                    // at the front of streamBuffer and is delivered together with the next frame's
                    // bytes.
                    if (info.flags == MediaCodec.BUFFER_FLAG_CODEC_CONFIG) {
                        logger.d(TAG, "outputBuffer is BUFFER_FLAG_CODEC_CONFIG...");
                        streamBuffer.put(outputBuffer);
                        encoder.releaseOutputBuffer(index, false);
                        return;
                    }
                    // Only flags exactly equal to the key frame flag mark the output as a key
                    // frame and refresh encodeWidth and encodeHeight.
                    if (info.flags == MediaCodec.BUFFER_FLAG_KEY_FRAME) {
                        logger.d(TAG, "outputBuffer isKeyFrame...");
                        isKeyFrame = true;
                        MediaFormat format = encoder.getOutputFormat(index);
                        encodeWidth = format.getInteger(MediaFormat.KEY_WIDTH);
                        encodeHeight = format.getInteger(MediaFormat.KEY_HEIGHT);
                    }
                    // If the output exceeds the space left in the 2,097,152-byte streamBuffer, put
                    // throws and the catch below returns before any native call.
                    streamBuffer.put(outputBuffer);
                    encoder.releaseOutputBuffer(index, false);
                } catch (Exception e) {
                    logger.d(TAG, "configure or start failed");
                    e.printStackTrace();
                    return;
                } finally {
                    encoderLock.unlock();
                }
                // Called after encoderLock is released; the length is the buffer position, e.g. 40
                // config bytes followed by a 30,000-byte key frame give 30,040.
                JNIBridge.provideEncodedStream(lnativeObject, encodeWidth, encodeHeight,
                    streamBuffer.position(), isKeyFrame);
                // Rewound so the next output is written from offset 0, overwriting what native
                // code was just given.
                streamBuffer.rewind();
            }

            @Override
            public void onOutputFormatChanged(MediaCodec codec, MediaFormat format) {}

            @Override
            public void onError(MediaCodec codec, MediaCodec.CodecException e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * Clears started first so onFrame and onTextureMsg return early, then stops and releases the
     * codec and surface under encoderLock. If a draw thread exists, it is asked to quit and
     * joined, so its GL resources are released on that thread before this returns; an interrupted
     * join becomes a RuntimeException.
     */
    public void destroyResource() {
        encoderLock.lock();
        try {
            started = false;
            if (encoder != null) {
                encoder.stop();
                encoder.release();
                encoder = null;
            }
            if (mInputSurface != null) {
                mInputSurface.release();
                mInputSurface = null;
            }
        } finally {
            encoderLock.unlock();
        }
        if (mDrawerThread == null) {
            return;
        }
        logger.d(TAG, " destroyThread start");
        textureLock.lock();
        try {
            TextureToSurfaceHandler handler = mDrawerThread.getHandler();
            if (handler != null) {
                handler.sendShutdown();
                try {
                    mDrawerThread.join();
                } catch (InterruptedException ie) {
                    throw new RuntimeException("join was interrupted", ie);
                } finally {
                    logger.d(TAG, " destroyThread end");
                }
            }
        } finally {
            textureLock.unlock();
        }
        mDrawerThread = null;
    }

    /**
     * Stream mode gets the YUV input buffer and its heap copy; both modes get a 2 * 1024 * 1024 =
     * 2,097,152-byte output buffer. Any exception nulls the input buffers and returns -1.
     */
    public int encoderAllocateBuffer() {
        try {
            if (mDataType == DataType.DATA_STREAM) {
                yuvBuffer = ByteBuffer.allocateDirect(4147200);
                tempBufPlay = new byte[4147200];
                yuvBuffer.rewind();
            }
            streamBuffer = ByteBuffer.allocateDirect(2 * 1024 * 1024);
        } catch (Exception e) {
            logger.d(TAG, "Allocate buffer failed");
            yuvBuffer = null;
            tempBufPlay = null;
            return -1;
        }
        return 0;
    }

    /**
     * Builds mediaFormat from the m* fields and creates the matching encoder. Returns -1 in stream
     * mode when no color format was found, or when the codec cannot be created. ipPMode is passed
     * through unchanged as a vendor key.
     */
    public int encoderCreateVideoFormat(int ipPMode) {
        if (mDataType == DataType.DATA_STREAM) {
            if (mSupportColorFormat < 0) {
                return -1;
            }
        }
        switch (mType) {
            case TYPE_H264:
                mediaFormat = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, mWidth, mHeight);
                // 66 selects Baseline, 77 Main, 100 High; any other value leaves the profile key
                // unset.
                if (mProfile == 66) {
                    mediaFormat.setInteger(MediaFormat.KEY_PROFILE,
                        MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline);
                } else if (mProfile == 77) {
                    mediaFormat.setInteger(MediaFormat.KEY_PROFILE,
                        MediaCodecInfo.CodecProfileLevel.AVCProfileMain);
                } else if (mProfile == 100) {
                    mediaFormat.setInteger(MediaFormat.KEY_PROFILE,
                        MediaCodecInfo.CodecProfileLevel.AVCProfileHigh);
                }
                // The level is fixed at AVC level 3 whatever the width and height.
                mediaFormat.setInteger(MediaFormat.KEY_LEVEL,
                    MediaCodecInfo.CodecProfileLevel.AVCLevel3);
                try {
                    encoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
                } catch (IOException e) {
                    logger.d(TAG, "reinit. createEncoderByType failed");
                    e.printStackTrace();
                    return -1;
                }
                // H.264 runs at constant bitrate, while the HEVC branch below uses variable
                // bitrate.
                mediaFormat.setInteger(MediaFormat.KEY_BITRATE_MODE,
                    MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CBR);
                break;
            case TYPE_H265:
                logger.i(TAG, "encoder is hevc");
                mediaFormat = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_HEVC, mWidth, mHeight);
                mediaFormat.setInteger(MediaFormat.KEY_PROFILE,
                    MediaCodecInfo.CodecProfileLevel.HEVCProfileMain);
                mediaFormat.setInteger(MediaFormat.KEY_LEVEL,
                    MediaCodecInfo.CodecProfileLevel.HEVCMainTierLevel1);
                try {
                    encoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_HEVC);
                } catch (IOException e) {
                    logger.d(TAG, "reinit. createEncoderByType failed. err " + e);
                    e.printStackTrace();
                    return -1;
                }
                mediaFormat.setInteger(MediaFormat.KEY_BITRATE_MODE,
                        MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_VBR);
                break;
        }
        // mBitRate is in kbps: 2000 becomes 2,000,000.
        mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, mBitRate * 1000);
        mediaFormat.setInteger("HISIExt-enc-vtMode", 1);
        mediaFormat.setInteger("HISIExt-IpPmode", ipPMode);
        mediaFormat.setInteger(MediaFormat.KEY_FRAME_RATE, mFPS);
        // Texture mode feeds the codec through a surface; stream mode uses the YUV420 format
        // chosen by getSupportColorFormat.
        if (mDataType == DataType.DATA_TEXTURE) {
            mediaFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT,
                    MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        } else {
            mediaFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, mSupportColorFormat);
        }
        // HEVC gets 3 * 60 * 1000 = 180000 and H.264 gets 30 * 60 = 1800; other key frames come
        // from sync-frame requests in onFrame and onTextureMsg.
        if (mType == EncType.TYPE_H265) {
            mediaFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 3 * 60 * 1000);
        } else {
            mediaFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 30 * 60);
        }
        return 0;
    }

    /**
     * Created inside DrawThread.run after Looper.prepare, so its messages are handled on the draw
     * thread. It holds the thread only weakly, and message payloads are boxed into Object arrays.
     */
    private class TextureToSurfaceHandler extends Handler {
        public static final int MSG_SET_PARAMS = 0;
        public static final int MSG_DO_FRAME = 1;
        public static final int MSG_SHUTDOWN = 2;

        public WeakReference<DrawThread> mWeakDrawThread;

        public TextureToSurfaceHandler(DrawThread dt) {
            mWeakDrawThread = new WeakReference<DrawThread>(dt);
        }

        /**
         * Packs the five values in the order handleMessage unboxes them: context handle, texture,
         * width, height, timestamp.
         */
        public void sendDoFrame(long textureId, int texture, int width, int height,
                long timestamp) {
            Message msg = obtainMessage();
            msg.what = MSG_DO_FRAME;
            msg.obj = new Object[] {
                textureId, texture, width, height, timestamp
            };
            sendMessage(msg);
        }

        public void sendSetParams(long textureId, int textureIdold) {
            Message msg = obtainMessage();
            msg.what = MSG_SET_PARAMS;
            msg.obj = new Object[] {
                textureId, textureIdold
            };
            sendMessage(msg);
        }

        public void sendShutdown() {
            sendMessage(obtainMessage(MSG_SHUTDOWN));
        }

        @Override
        public void handleMessage(Message msg) {
            int what = msg.what;
            // A draw thread that has already been collected cannot handle the message, so it is
            // dropped.
            DrawThread dt = mWeakDrawThread.get();
            if (dt == null) {
                logger.d(TAG, "TextureToSurfaceHandler.handleMessage: weak ref is null");
                return;
            }
            switch (what) {
                case MSG_DO_FRAME: {
                    Object[] objs = (Object[])msg.obj;
                    dt.processTexture((Long) objs[0], (Integer) objs[1], (Integer) objs[2],
                                        (Integer) objs[3], (Long) objs[4]);
                    break;
                }
                // Quitting the looper ends Looper.loop in run, which then releases the GL
                // resources on this same thread.
                case MSG_SHUTDOWN:
                    dt.shutdown();
                    break;
                default:
                    throw new RuntimeException("unknown message " + what);
            }
        }
    }

    /* Thread that draws shared textures onto the encoder input surface. */
    private class DrawThread extends Thread {
        /**
         * mStartLock and mReady form the handshake between run and waitUntilReady, and they also
         * mark the end of the loop.
         */
        public Object mStartLock = new Object();
        public boolean mReady = false;
        public EglCore mEglCore = null;
        public TextureToSurfaceHandler mHandler;
        public GLDrawerImpl mDrawer = null;
        public Surface mSurface;
        public EGLContext mSharedEGLContext = null;
        public int mTextureId;
        public boolean isEGLCreated = false;
        public EGLSurface mEGLSurface;
        /**
         * Frame counter that sets the presentation time passed to swapBuffers; reset when the EGL
         * state is built.
         */
        public long index = 0;

        /**
         * Needs both the encoder surface and the shared context; otherwise it returns and leaves
         * mDrawer null. The new EglCore shares the caller's context, so the caller's textures can
         * be sampled, and it is made current on the draw thread where all later draws run.
         */
        private void EGLCreated() {
            if ((mSurface == null) || (mSharedEGLContext == null)) {
                logger.d(TAG, "EGLCreated fail...");
                return;
            }
            logger.i(TAG, "EGLCreated start...");
            mDrawer = new GLDrawerImpl("varying vec2 tc;\nattribute vec4 in_pos;\nattribute vec4 in_tc;\nuniform mat4 tex_mat;\nvoid main() {\n    gl_Position = in_pos;\n    vec4 t = vec4(in_tc.x, in_tc.y, 1.0, 1.0);\n    tc = (tex_mat*t).xy;\n}\n",
                    "precision mediump float;\nuniform sampler2D tex;\nvarying vec2 tc;\nvoid main() {\n    gl_FragColor = texture2D(tex, tc); \n}\n");
            mEglCore = new EglCore(mSharedEGLContext, 0);
            mEGLSurface = mEglCore.createWindowSurface(mSurface);
            mEglCore.makeCurrent(mEGLSurface);
        }

        @Override
        public void run() {
            // The looper must be prepared before the handler is constructed, and mHandler is set
            // before mReady becomes true, so any caller released by waitUntilReady sees a non-null
            // handler.
            Looper.prepare();
            mHandler = new TextureToSurfaceHandler(this);
            synchronized (mStartLock) {
                mReady = true;
                mStartLock.notify();
            }
            // Blocks until shutdown quits the looper; the GL teardown that follows runs on the
            // thread that made the context current.
            Looper.loop();
            logger.d(TAG, "looper quit");
            releaseGl();
            synchronized (mStartLock) {
                mReady = false;
            }
        }

        public DrawThread(Surface surface) {
            mSurface = surface;
        }

        /**
         * Clearing isEGLCreated makes the next processTexture rebuild the EGL state.
         */
        private void releaseGl() {
            if (mDrawer != null) {
                mDrawer.release();
            }
            if (mEglCore != null) {
                mEglCore.releaseSurface(mEGLSurface);
                mEglCore.release();
                mEglCore = null;
                mEGLSurface = null;
            }
            isEGLCreated = false;
        }

        /**
         * Looper.myLooper is the calling thread's looper, so this has to run on the draw thread,
         * as it does through MSG_SHUTDOWN.
         */
        private void shutdown() {
            Log.i(TAG, "shutdown");
            Looper.myLooper().quit();
        }

        /**
         * On first use the long handle is turned into an EGLContext; if that fails the frame is
         * dropped and the next frame tries again. The first successful frame builds the EGL
         * surface and drawer. Each frame is drawn mirrored in X over the full width and height,
         * then swapped.
         */
        private void processTexture(long textureId, int textureIdold, int width, int height, long timestamp) {
            if (mSharedEGLContext == null) {
                mSharedEGLContext = GlUtil.createEGLContextFromId(textureId);
            }
            if (mSharedEGLContext == null) {
                logger.d(TAG, "processTexture mSharedEGLContext is null");
                return;
            }
            mTextureId = textureIdold;
            if (!isEGLCreated) {
                EGLCreated();
                isEGLCreated = true;
                index = 0;
            }

            if (mDrawer != null) {
                mDrawer.draw(mTextureId, GLDrawerImpl.VERTEX_MATRIX_MIRROR_X, width, height,
                    0, 0, width, height);
                // Presentation times follow a 30 fps timeline: index 45 gives 45 * 1,000,000,000 /
                // 30 = 1,500,000,000 ns, or 1.5 s.
                mEglCore.swapBuffers(mEGLSurface, index * 1000000000 / 30);
                index++;
            } else {
                logger.d(TAG, "mDrawer is null...");
            }
        }

        public TextureToSurfaceHandler getHandler() {
            return mHandler;
        }

        /**
         * Loops on mReady to cover spurious wakeups; interrupts are swallowed and the wait
         * continues.
         */
        public void waitUntilReady() {
            synchronized (mStartLock) {
                while (!mReady) {
                    try {
                        mStartLock.wait();
                    } catch (InterruptedException ie) { }
                }
            }
        }
    }

    /**
     * Does nothing when already started. Otherwise it runs setParams, buffer allocation, the index
     * list, format and codec creation, the callback, configure, then in texture mode the input
     * surface and draw thread, and finally start, returning the first negative code.
     */
    @Override
    public int init(long instance, int coderType, int width, int height, int bitrate, int frameRate,
        int frameProfile, int pMode, int dataType) {
        logger.i(TAG, "Enter init. width " + width + "  height " + height + " bitrate " + bitrate
            + " fps " + frameRate + " profile " + frameProfile + " pNum " + pMode
            + " type " + coderType + " dataType " + dataType);
        if (started) {
            return 0;
        }
        lnativeObject = instance;
        int ret = setParams(coderType, width, height, bitrate, frameRate, frameProfile,
            pMode, dataType);
        if (ret < 0) {
            return ret;
        }
        ret = encoderAllocateBuffer();
        if (ret < 0) {
            return ret;
        }
        indexList = new LinkedList<Integer>();
        streamBuffer.rewind();
        ret = encoderCreateVideoFormat(pMode);
        if (ret < 0) {
            return ret;
        }
        logger.i(TAG, "encoderCreateVideoFormat success...");
        // MediaCodec runs in asynchronous mode when the callback is set before configure.
        addAsyncCallback();
        logger.i(TAG, "addAsyncCallback success...");
        encoder.configure(mediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        logger.i(TAG, "configure flag encode success");

        if (mDataType == DataType.DATA_TEXTURE) {
            mInputSurface = encoder.createInputSurface();
            mDrawerThread = new DrawThread(mInputSurface);
            mDrawerThread.start();
            // Waits so the draw thread's handler exists before any onTextureMsg posts to it.
            mDrawerThread.waitUntilReady();
            logger.i(TAG, "DrawThread start success");
        }
        encoder.start();
        logger.i(TAG, "encoder start success");
        // Set last so frame entry points ignore calls made during setup.
        started = true;
        return 0;
    }

    @Override
    public int onTextureMsg(long textureIdold, int texture) {
        if (!started) {
            logger.i(TAG, "onTextureMsg not start yet");
            return 0;
        }
        if (encKeyFrame != 0) {
            logger.i(TAG, "onFrame enc key frame");
            Bundle args = new Bundle();
            args.putInt(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME, 0);
            encoder.setParameters(args);
        }
        textureLock.lock();
        try {
            if (mDrawerThread != null) {
                TextureToSurfaceHandler handler = mDrawerThread.getHandler();
                if (handler != null) {
                    // Width and height come from the stored parameters; renderTime comes from the
                    // last setFrameInfo.
                    handler.sendDoFrame(textureIdold, texture, mWidth, mHeight, renderTime);
                }
            } else {
                logger.d(TAG, "onTextureMsg mDrawerThread is null...");
                return -1;
            }
        } finally {
            textureLock.unlock();
        }
        return 0;
    }

    /**
     * Builds an EGL context on the calling thread that shares the given context, plus a window
     * surface on mInputSurface, then draws the texture. The size used is a quarter of the width by
     * one and a half times the height, e.g. 1280x720 gives 320x1080. It sets eglCore, mEGLSurface
     * and mDrawer, so it has to run before processNV21.
     */
    public void process(EGLContext context, int textureId) {
        eglCore = new EglCore(context, 0);
        mEGLSurface = eglCore.createWindowSurface(mInputSurface);
        eglCore.makeCurrent(mEGLSurface);
        mDrawer = new GLDrawerImpl("varying vec2 tc;\nattribute vec4 in_pos;\nattribute vec4 in_tc;\nuniform mat4 tex_mat;\nvoid main() {\n    gl_Position = in_pos;\n    vec4 t = vec4(in_tc.x, in_tc.y, 1.0, 1.0);\n    tc = (tex_mat*t).xy;\n}\n",
                "precision mediump float;\nuniform sampler2D tex;\nvarying vec2 tc;\nvoid main() {\n    gl_FragColor = texture2D(tex, tc); \n}\n");
        mDrawer.draw(textureId, GLDrawerImpl.DEFAULT_VERTEX_MATRIX, mWidth / 4, mHeight * 3 / 2,
            0, 0, mWidth / 4, mHeight * 3 / 2);
    }

    /**
     * Unlike init, it ignores started and rebuilds: the current codec and draw thread are torn
     * down, then recreated with the new parameters. It reuses streamBuffer from a successful init.
     * A setParams failure returns before teardown, leaving the old encoder running.
     */
    @Override
    public int reinit(int coderType, int width, int height,
            int bitrate, int frameRate, int frameProfile, int pMode, int dataType) {
        logger.i(TAG, "Enter reinit. width " + width + "  height " + height + " bitrate " + bitrate
            + " fps " + frameRate + " profile " + frameProfile + " pNum " + pMode
            + " dataType " + dataType);
        int ret = setParams(coderType, width, height, bitrate, frameRate, frameProfile,
            pMode, dataType);
        if (ret < 0) {
            return ret;
        }
        destroyResource();
        ret = encoderCreateVideoFormat(pMode);
        if (ret < 0) {
            return ret;
        }
        // Any exception from configure, surface creation or start leaves started false and returns
        // -1.
        try {
            encoder.configure(mediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            if (mDataType == DataType.DATA_TEXTURE) {
                reinit_texture();
            } else {
                reinit_stream();
            }
        } catch (Exception e) {
            logger.d(TAG, "configure or start failed");
            started = false;
            e.printStackTrace();
            return -1;
        }
        started = true;
        return 0;
    }

    /**
     * coderType 0 maps to H.264 and 1 to H.265; dataType 0 selects stream mode and queries a color
     * format, 1 selects texture mode. A bad dataType returns -1 after mType has already changed,
     * and before any sizes are stored.
     */
    public int setParams(int coderType, int width, int height,
            int bitrate, int frameRate, int frameProfile, int pMode, int dataType) {
        if (coderType == 0) {
            mType = EncType.TYPE_H264;
        } else if (coderType == 1) {
            mType = EncType.TYPE_H265;
        } else {
            logger.d(TAG, "EncType error !");
            return -1;
        }
        if (dataType == 0) {
            mDataType = DataType.DATA_STREAM;
            mSupportColorFormat = getSupportColorFormat(coderType);
        } else if (dataType == 1) {
            mDataType = DataType.DATA_TEXTURE;
        } else {
            Log.e(TAG, "DataType error !");
            return -1;
        }
        mWidth = width;
        mHeight = height;
        mBitRate = bitrate;
        mFPS = frameRate;
        mProfile = frameProfile;
        mCodePNum = pMode;
        return 0;
    }

    @Override
    public ByteBuffer getInputBuffer() {
        return yuvBuffer;
    }

    @Override
    public ByteBuffer getOutputBuffer() {
        return streamBuffer;
    }

    @Override
    public int onFrame() {
        if (!started) {
            logger.d(TAG, "onFrame not start yet");
            return 0;
        }
        if (encKeyFrame != 0) {
            logger.d(TAG, "onFrame enc key frame");
            Bundle args = new Bundle();
            args.putInt(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME, 0);
            encoder.setParameters(args);
        }
        yuvBuffer.get(tempBufPlay, 0, dataLength);
        yuvBuffer.rewind();
        listLock.lock();
        try {
            while (indexList.size() > 0) {
                int bufferIndex = indexList.remove();
                try {
                    ByteBuffer inputBuffer = encoder.getInputBuffer(bufferIndex);
                    inputBuffer.clear();
                    inputBuffer.put(tempBufPlay, 0, dataLength);
                    // Flags 0 mark an ordinary frame; the data starts at offset 0.
                    encoder.queueInputBuffer(bufferIndex, 0, dataLength, renderTime, 0);
                    return 0;
                } catch (IllegalStateException e) {
                    logger.d("MediaCodecEncoderImpl", "onFrame catch exception");
                    if (indexList.size() <= 0) {
                        logger.d("MediaCodecEncoderImpl", "onFrame indexList is empty");
                        return -1;
                    }
                }
            }
            return 0;
        } finally {
            listLock.unlock();
        }
    }

    @Override
    public void uninit() {
        logger.i(TAG, "Enter uninit");
        destroyResource();
    }

    @Override
    public void setFrameInfo(int dataLen, long timeStamp, int keyFrame) {
        dataLength = dataLen;
        renderTime = timeStamp;
        encKeyFrame = keyFrame;
    }

    /**
     * Uses the first encoder in MediaCodecList order that lists the MIME type, and only that one.
     * It returns the first of that encoder's color formats that is one of the six YUV420 variants
     * listed, or -1 if no encoder or no format matches.
     */
    private int getSupportColorFormat(int coderType) {
        String videoMimeType = "";
        if (coderType == 0) {
            videoMimeType = "video/avc";
        } else if (1 == coderType) {
            videoMimeType = "video/hevc";
        } else {
            return -1;
        }
        int numCodecs = MediaCodecList.getCodecCount();
        MediaCodecInfo mcinfo = null;
        // The mcinfo == null condition stops the scan at the first matching encoder.
        for (int i = 0; i < numCodecs && mcinfo == null; i++) {
            MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);
            if (!codecInfo.isEncoder()) {
                continue;
            }
            boolean isFound = false;
            String[] types = codecInfo.getSupportedTypes();
            for (int j = 0; j < types.length && !isFound; j++) {
                if (types[j].equals(videoMimeType)) {
                    isFound = true;
                }
            }
            if (!isFound) {
                continue;
            }
            /* found codec, try to get color format */
            mcinfo = codecInfo;
        }
        if (mcinfo == null) {
            return -1;
        }
        MediaCodecInfo.CodecCapabilities caps =  mcinfo.getCapabilitiesForType(videoMimeType);
        for (int i = 0; i < caps.colorFormats.length; i++) {
            switch (caps.colorFormats[i]) {
                case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar:
                case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedSemiPlanar:
                case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedPlanar:
                case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar:
                case MediaCodecInfo.CodecCapabilities.COLOR_TI_FormatYUV420PackedSemiPlanar:
                case MediaCodecInfo.CodecCapabilities.COLOR_QCOM_FormatYUV420SemiPlanar:
                    return caps.colorFormats[i];
            }
        }
        return -1;
    }

    @Override
    public void setRate(int bps, int fps) {
        Bundle bitrate = new Bundle();
        bitrate.putInt(MediaCodec.PARAMETER_KEY_VIDEO_BITRATE, bps * 1000);
        encoder.setParameters(bitrate);
    }

    /**
     * Uploads three planes as luminance textures and draws them with drawI420. For 640x480 the Y
     * plane is 307,200 bytes, U starts at 307,200 and V at 384,000, each 76,800 bytes long, so
     * yuvData must hold at least 460,800 bytes. It uses the EGL state and drawer set by process.
     */
    public void processNV21(byte[] yuvData, int textureId) {
        // The context is made current only on the first call, so later calls must come from the
        // same thread for GL to see it.
        if (!isMakeCurrent && eglCore != null) {
            eglCore.makeCurrent(mEGLSurface);
            isMakeCurrent = true;
        }
        ByteBuffer byteBufferY = ByteBuffer.wrap(yuvData);
        byteBufferY.position(0);
        inputTex[0] = GLUtils.loadTexture(byteBufferY, mWidth, mHeight,
            GLES30.GL_LUMINANCE, inputTex[0]);
        // Rebuilt when the frame size changes, so the capacity always matches one quarter plane.
        if (uBuffer != null && uBuffer.capacity() != (mWidth * mHeight / 4)) {
            uBuffer = null;
        }
        if (uBuffer == null) {
            uBuffer = ByteBuffer.allocateDirect(mWidth * mHeight / 4);
        }
        uBuffer.put(yuvData, mWidth * mHeight, mWidth * mHeight / 4);
        // put advanced the position; resetting it lets the upload read from the start.
        uBuffer.position(0);
        // The previous texture id is passed in so the existing texture is reused across frames.
        inputTex[1] = GLUtils.loadTexture(uBuffer, mWidth / 2, mHeight / 2,
            GLES30.GL_LUMINANCE, inputTex[1]);
        if (vBuffer != null && vBuffer.capacity() != (mWidth * mHeight / 4)) {
            vBuffer = null;
        }
        if (vBuffer == null) {
            vBuffer = ByteBuffer.allocateDirect(mWidth * mHeight / 4);
        }
        vBuffer.put(yuvData, mWidth * mHeight * 5 / 4, mWidth * mHeight / 4);
        vBuffer.position(0);
        inputTex[2] = GLUtils.loadTexture(vBuffer, mWidth / 2, mHeight / 2,
            GLES30.GL_LUMINANCE, inputTex[2]);
        int[] texs = new int[3];
        texs[0] = inputTex[0];
        texs[1] = inputTex[1];
        texs[2] = inputTex[2];
        mDrawer.drawI420(texs, GLDrawerImpl.DEFAULT_VERTEX_MATRIX, mWidth, mHeight, 0, 0, mWidth, mHeight);
        // Swapping submits the drawn frame to mInputSurface, which is the encoder's input.
        eglCore.swapBuffers(mEGLSurface);
    }
}
