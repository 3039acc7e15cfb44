/*
 * Runs an Android MediaCodec H.264 or H.265 decoder in asynchronous mode. Compressed frames come
 * in from native code through onFrame, and decoded output goes back out through native callbacks
 * in one of three forms: as YUV bytes in outBuffer, as a GL texture, or rendered straight onto a
 * display surface. init builds the MediaFormat and starts the looper threads. startDecoder and
 * stopDecoder post their work to the mHandler thread and block the caller, with a timeout, until
 * that work finishes. The codec callback queues free input indices in mIndexList, which
 * onFrameInnter drains under mListLock, and posts output buffers to the mHandlerDec thread to be
 * copied, reported and released. updateSurface and the SurfaceHolder callbacks start and stop the
 * codec as the display surface comes and goes, and uninit stops the codec and quits both loopers.
 */
package com.huawei.media.video.codec;

import android.annotation.SuppressLint;
import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.opengl.EGL14;
import android.opengl.EGLContext;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;

import com.huawei.media.video.LogUtils;
import com.huawei.media.video.ViERenderer;
import com.huawei.media.video.gles.EglCore;
import com.huawei.media.video.gles.EglFrameBuffer;
import com.huawei.media.video.gles.EglFrameCallback;
import com.huawei.media.video.gles.FullFrameRect;
import com.huawei.media.video.gles.GlUtil;
import com.huawei.media.video.gles.Texture2dProgram;
import com.huawei.media.video.gles.WindowSurface;
import com.huawei.media.video.render.ViECustomSurfaceView;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Besides wrapping the codec, the class registers itself as a SurfaceHolder.Callback on the
 * display view in updateSurface, so the view's surface lifecycle starts and stops the codec. Its
 * fields are touched from the caller thread, the DecOptHandler thread, the DecOutputHandler
 * thread, the codec callback thread and the main thread.
 */
@SuppressLint("NewApi")
public class KirinDecoder implements SurfaceHolder.Callback 
{
    private static final String TAG = "hme_engine_java[KirinDecoder]";

    /**
     * onFrameInnter polls for a free input index up to DEC_WAIT_COUNT times, sleeping
     * DEC_WAIT_TIME_MS between tries, so it waits at most about 1000 × 5 = 5000 ms per frame.
     */
    private static final long DEC_WAIT_COUNT = 1000;
    /**
     * Also the minimum gap between output releases in texture mode without a surface view. A
     * release only proceeds once more than 5 ms have passed since the previous one.
     */
    private static final long DEC_WAIT_TIME_MS = 5;
    /**
     * Sentinel for "no input index taken yet". MediaCodec buffer indices are non-negative, so
     * -9999 cannot collide with a real index.
     */
    private static final int INVALID_INDEX     = -9999;

    // [decTsDif] begin
    private final static int PRINT_FRAME_INTERVAL = 300;
    // [decTsDif] end

    private static final int MAX_RETRY_COUNT  = 5;

    /**
     * Clamp range for the input buffer size that init puts in the format: width*height limited to
     * 524288..10485760 bytes. For example, 640x480 = 307200 is raised to 524288, and 1280x720 =
     * 921600 is kept.
     */
    private static final int MAX_DECODER_INPUT_MEMORY_SIZE = 10485760;
    private static final int MIN_DECODER_INPUT_MEMORY_SIZE = 524288;

    /**
     * Volatile because the caller thread polls it in onFrame, onFrameInnter and updateSurface
     * while the DecOptHandler thread sets and clears it.
     */
    private volatile boolean mStarted = false;
    /**
     * When true, configure is given CONFIGURE_FLAG_DECODE_QUICKOUT as its flags instead of 0.
     */
    private boolean mQuickOut         = false;
    /**
     * Written by stopDecoder on the caller thread before it posts the teardown. The posted task
     * reads it to decide whether to skip MediaCodec.stop() and only release.
     */
    private boolean mAbnormalState    = false;
    /**
     * Chooses the codec output target in startDecoder: mGlSurface, backed by a SurfaceTexture,
     * when true, and the display view's mDecoderSurface when false. It also decides whether EGL is
     * built and torn down with each start and stop.
     */
    private boolean mUseOpenGl        = true;

    /**
     * updateSurface polls mStarted up to 100 times with 5 ms sleeps, which gives the codec about
     * 500 ms to come up.
     */
    private static final int MAX_WAIT_DEC_CREATE_COUNT = 100;

    /**
     * Serves two purposes: it caps the caller's wait in startDecoder, and any codec whose creation
     * on the handler thread took this long or longer is released again.
     */
    private static final int MAX_WAIT_DEC_CREATE_TIME = 3000;

    /**
     * init polls for its looper handlers up to 500 times, 2 ms apart, which is about one second.
     */
    private static final int MAX_WAIT_SURFACE_CREATE_COUNT = 500;

    /**
     * Handshake flag for getSnapShot's wait on mHandlerWaitSec.
     */
    private Boolean mHandlerWaitSecNotified = false;

    private Boolean mInputHandlerWaitNotified = false;

    /**
     * Guards mIndexList, which the codec callback thread appends to and onFrameInnter and
     * startDecoder remove from or clear.
     */
    private final Object mListLock  = new Object();
    /**
     * Monitor that stopDecoder's posted task notifies when it finishes.
     */
    private final Object mHandlerWait = new Object();
    /**
     * Monitor shared by startDecoder's completion handshake and getSnapShot's. A notifyAll from
     * either wakes both, but each waiter checks its own flag.
     */
    private final Object mHandlerWaitSec = new Object();
    /**
     * Held while the frame-available listener iterates mClientList.
     */
    private final Object mClientLock = new Object();
    private final Object mInputHandlerWait = new Object();

    /**
     * Format key set to the string "true" in init.
     */
    private static final String QUICK_DECODE_MODE = "vendor.vdec.fast-output-mode";

    /**
     * Values for mOutputFmt, taken from the constructor's format argument. OUTPUT_MEMORY copies
     * each output buffer into outBuffer and calls provideDecodedYUV. OUTPUT_TEXTURE renders
     * through a SurfaceTexture and calls provideDecodedTexture. OUTPUT_SURFACE starts no output
     * thread.
     */
    public interface OutputType {
        // decode output yuv surface
        public static final int OUTPUT_SURFACE = 0;
        // decode output opengl texture
        public static final int OUTPUT_TEXTURE = 1;
        // decode output host or gpu memory
        public static final int OUTPUT_MEMORY  = 2;
    }

    /**
     * Passed as the flags argument of MediaCodec.configure when mQuickOut is set.
     */
    private static final int CONFIGURE_FLAG_DECODE_QUICKOUT = 2;

    private MediaCodec             mDecoder       = null;
    private MediaFormat            mMediaFormat   = null;

    /**
     * Surface of the current display view. While it is non-null, eglInit attaches a RenderClient
     * to it and checkRestartDecoderForCreateFail schedules retries. It is volatile because the
     * main and handler threads read it.
     */
    private volatile Surface          mDecoderSurface   = null;
    /**
     * Set and cleared under mSurfaceViewLock. The SurfaceHolder callbacks compare their holder
     * against this view's holder to ignore other views.
     */
    private volatile ViECustomSurfaceView mDecoderSurfaceView = null;
    private final Object              mSurfaceViewLock = new Object();
    /**
     * Surface wrapping mTexture. When mUseOpenGl is set, the codec renders into it and each frame
     * arrives in the listener set up in eglInit.
     */
    private Surface                mGlSurface        = null;
    private SurfaceTexture         mTexture          = null;
    private EglCore                mEglCore       = null;
    private EGLSurface             mOffscreenSurface;
    private FullFrameRect          mFullFrameBlit = null;
    private RenderClient           mRenderClient;
    /**
     * Handler of the DecOptHandler looper thread. Codec creation, configure, start, stop and all
     * EGL setup run there, so the EGL context is current on that thread.
     */
    private Handler                mHandler       = null;
    /**
     * Handler of the DecOutputHandler thread. Every decoded output buffer is processed there in
     * arrival order. It stays null for OUTPUT_SURFACE.
     */
    private Handler                mHandlerDec       = null;
    private EglFrameBuffer         mFrameBuffer   = null;
    /**
     * Direct buffer allocated in init for memory output or data mode: 2*w*h bytes, or 4*w*h in
     * data mode. Each decoded frame overwrites it from position 0, and native code reads it after
     * provideDecodedYUV.
     */
    private ByteBuffer             outBuffer      = null;
    /**
     * True only for a positive isDataFormat. It selects the larger outBuffer and affects the
     * preview checks in init and updateSurface.
     */
    private boolean                isData         = false;
    private volatile int              mInputRet         = -1;
    /**
     * FIFO of input buffer indices reported by onInputBufferAvailable. startDecoder clears it
     * because indices from a released codec instance are meaningless for the new one.
     */
    private LinkedList<Integer>    mIndexList     = null;
    private List<EglFrameCallback> mClientList    = null;
    /**
     * Presentation timestamps whose decoded frames are released without rendering. onFrameInnter
     * adds to it and the output path removes from it on another thread, which is why it is a
     * synchronized list. remove(Long) removes one matching entry per call.
     */
    private List<Long> skipRenderList= Collections.synchronizedList(new LinkedList<Long>());

    /**
     * Process-wide handler on a max-priority looper thread started at class load. It is assigned
     * on that thread once its looper is prepared. updateSurface uses it to poll surface status and
     * to start the codec.
     */
    private static Handler gloalHandler;
    static {
        Thread gloalDecHandler = new Thread() {
            public void run() {
                Looper.prepare();

                gloalHandler = new Handler();
                Looper.loop();
            }
        };
        gloalDecHandler.setName("gloalDecHandler");
        gloalDecHandler.setPriority(Thread.MAX_PRIORITY);
        gloalDecHandler.start();
    }

    /**
     * Static, so it applies to every instance. Each EglCore built in eglInit gets it as its share
     * context, so it only affects codecs started after setEglContext.
     */
    private static EGLContext mEglContext = null;

    private int      mOutputFmt      = OutputType.OUTPUT_MEMORY;
    private int      mTextureId      = -1;
    /**
     * Read by RenderClient.getMatrixVideoP: 2 scales the quad to fill the window, 1 to fit inside
     * it, and any other value stretches it to the window.
     */
    private int      mAspectMode     = 2;
    /**
     * Zoom factor and translation applied in getMatrixVideoP. The moves are in the quad's own
     * coordinates, not in pixels.
     */
    private float    mScaleRatio     = 1;
    private float    mMoveWidth      = 0;
    private float    mMoveHeight     = 0;
    private int      mOrientation    = 0;
    private int      mMirrorX        = 0;
    private int      mMirrorY        = 0;
    /**
     * Visible decoder size, taken from the crop rectangle in onOutputFormatChanged. Zero until the
     * first format change, which keeps the size-dependent steps from running.
     */
    private int      mDecoderWidth   = 0;
    private int      mDecoderHeight  = 0;

    /**
     * Passed unchanged into every native callback. uninit sets it to 0.
     */
    private long     mNativeObject  = 0;
    /**
     * 0 selects video/avc and 1 selects video/hevc. Any other value leaves the format and codec
     * unset.
     */
    private int      mCodecType     = 0;

    /**
     * Counters that drive first-frame timing logs and the every-300th-frame logs. They are never
     * reset across restarts.
     */
    private int      mInputBufferCount = 0;
    private int      mOutFrameCount    = 0;
    private int      mInFrameCount     = 0;
    // [decTsDif] begin
    private float    mAvgDecTime  = 0;
    /**
     * Max and min of the per-frame difference between wall-clock ms and presentation time in ms.
     * Both are seeded by the first output frame.
     */
    private long     mMaxDecTime  = 0;
    private long     mMinDecTime  = 0;
    // [decTsDif] end
    private int      mInputOnlyCount   = 0;
    /**
     * Set at the start of init. Every "use time" log measures from here.
     */
    private long     mDecoderInitTime  = 0;
    /**
     * Time of the last resetDecoder that went ahead. Used to refuse a second reset within 500 ms.
     */
    private long     mLastRestTime     = 0;
    /**
     * Time of the last paced output release in texture mode. Written only on the output thread.
     */
    private long     mLastDecRelaseTime= 0;
    /**
     * Consecutive start failures while a display surface exists. Reset by a successful start and
     * by updateSurface.
     */
    private int      mCreateFailCount  = 0;
    /**
     * Consecutive onFrameInnter calls that found no input index. More than 10 in a row forces a
     * stop and start.
     */
    private int      mOnFrameTimeoutCount = 0;
    /**
     * While set, non-key frames are rejected with -100. Set by each start, by input errors and by
     * timeouts. Cleared by the first key frame.
     */
    private boolean  mNeedKeyFrame  = false;

    // surface create
    private final Object mSfHandlerWaitSec = new Object();
    /**
     * Whether the last updateSurface saw the view report its surface ready within 500 ms.
     */
    private volatile boolean mSfCreatedWithinTime = false;

    /**
     * Output mode decides GL use. With MediaCodec preview enabled, mUseOpenGl starts false;
     * otherwise it is true for any non-memory output. A nonzero isDataFormat then forces the
     * non-memory rule anyway. For example, preview enabled, OUTPUT_TEXTURE and isDataFormat 1 give
     * mUseOpenGl true and isData true, while isDataFormat -1 gives mUseOpenGl true but isData
     * false.
     */
    public KirinDecoder(long nativeObject, int format,int isDataFormat) {
        LogUtils.i(TAG, "Enter KirinMediaCodecDecoder OutPutFormat: " +format+" bIsData :"+isDataFormat);
        mNativeObject     = nativeObject;

        mOutputFmt = format;
        if (ViERenderer.getRemoteRenderUseMediaCodecPreview()) {
            LogUtils.i(TAG, "enable use MediaCodec surface Preview");
            mUseOpenGl = false;
        } else {
            LogUtils.i(TAG, "unable use MediaCodec surface Preview");
            mUseOpenGl = (format != OutputType.OUTPUT_MEMORY);
        }
        if (isDataFormat != 0)
        {
            mUseOpenGl = (format != OutputType.OUTPUT_MEMORY);
        }
        isData = (isDataFormat > 0);
    }
    /**
     * The function to keep reset decoder, only can be called in
     * handlerFunc
     */
    private void checkRestartDecoderForCreateFail() {
        // Retries only apply when a display surface exists. The count runs 1, 2, 3, 4 below
        // MAX_RETRY_COUNT, so at most four view refreshes are scheduled, each 100 ms later, before
        // startDecoder succeeds and resets the count.
        if (mDecoderSurface != null) {
            mCreateFailCount++;

            if (mCreateFailCount < MAX_RETRY_COUNT) {
                restartDecoder(100);

            }
        }
    }

    /**
     * Must run on the mHandler thread, because it makes EGL surfaces current on the calling
     * thread. A 180x180 offscreen pbuffer is made current first so that GL calls have a context
     * even without a display. A RenderClient is attached only when a display surface exists, and
     * mClientList must already exist, which init ensures.
     */
    private void eglInit() {
        LogUtils.i(TAG, "Enter eglInit");
        mEglCore                = new EglCore(mEglContext, 1);
        mOffscreenSurface       = mEglCore.createOffscreenSurface(180, 180);
        mEglCore.makeCurrent(mOffscreenSurface);
        if (mDecoderSurface != null) {
            mRenderClient = new RenderClient(mDecoderSurface);
            mRenderClient.init(mEglCore);
            mClientList.add(mRenderClient);
        }

        // The frame buffer starts at 1920x1080 and is resized to the decoder size on each
        // snapshot. The SurfaceTexture's default buffer size is set to match.
        mFullFrameBlit = new FullFrameRect(new Texture2dProgram(Texture2dProgram.ProgramType.TEXTURE_EXT));
        mFrameBuffer   = new EglFrameBuffer(1920, 1080, true);

        mTextureId = mFullFrameBlit.createTextureObject();
        // The SurfaceTexture wraps the external texture that the codec's frames are latched into.
        // mGlSurface, built from it below, is what configure receives as the output surface.
        mTexture   = new SurfaceTexture(mTextureId);
        mTexture.setDefaultBufferSize(1920, 1080);
        // Called once per decoded frame that the codec renders into mGlSurface. Any exception is
        // logged and the frame is dropped.
        mTexture.setOnFrameAvailableListener(new SurfaceTexture.OnFrameAvailableListener() {

            @Override
            public void onFrameAvailable(SurfaceTexture surface) {
                try {
                    // The timestamp handed on is wall-clock ms times 90. For example, 1000 ms
                    // becomes 90000.
                    long startTime = System.currentTimeMillis();

                    // Latches the newest codec frame into mTextureId. This needs the EGL context
                    // created in eglInit to be current on this thread.
                    mTexture.updateTexImage();

                    // Texture mode gives native code the shared context and the texture id. Then
                    // every registered client, the RenderClient when a display surface exists,
                    // draws the same texture.
                    if (mOutputFmt == OutputType.OUTPUT_TEXTURE) {
                        provideDecodedTexture(
                         mNativeObject, mEglCore.getEglContext(), 
                         mTextureId, mDecoderWidth, 
                         mDecoderHeight, (startTime * 90));
                    }

                    synchronized (mClientLock) {
                        for (EglFrameCallback client : mClientList) {
                            client.onFrameAvailable(
                             mTextureId, mDecoderWidth, 
                             mDecoderHeight, mOrientation, 
                             (startTime * 90));
                        }
                    }
                } catch (Exception e) {
                    LogUtils.e(TAG, "onFrameAvailable : failed message ="+ e.getMessage());
                }
            }
        });
        mGlSurface = new Surface(mTexture);
    }

    /**
     * Teardown runs in reverse of eglInit. The listener is removed first so that no frame callback
     * touches the texture mid-release. The texture object is deleted while the context is still
     * current, and only then is nothing made current and the window surface, pbuffer and EglCore
     * released. Afterwards mTextureId is 0, so a repeated call skips the delete.
     */
    private void eglUninit() {
        LogUtils.i(TAG, "Enter eglUnit");
        if (mTexture != null)
            mTexture.setOnFrameAvailableListener(null);
        mClientList.clear();
        if (mGlSurface != null) {
            mGlSurface.release();
            mGlSurface = null;
        }

        if (mTexture != null) {
            mTexture.release();
            mTexture = null;
        }

        if (mTextureId > 0) {
            mFullFrameBlit.deleteTextureObject(mTextureId);
            mTextureId =  0;
        }

        if (mFullFrameBlit != null) {
            mFullFrameBlit.release(true);
            mFullFrameBlit = null;
        }

        if (mEglCore != null) {
            mEglCore.makeNothingCurrent();
        }

        if (mRenderClient != null) {
            mRenderClient.destroy();
            mRenderClient = null;
        }
        if (mOffscreenSurface != null && mEglCore != null) {
            mEglCore.releaseSurface(mOffscreenSurface);
            mOffscreenSurface = null;
        }
        if (mEglCore != null) {
            mEglCore.release();
            mEglCore = null;
        }

        if (mFrameBuffer != null) {
            mFrameBuffer.destroy();
            mFrameBuffer = null;
        }
    }

    /**
     * Draws the external texture into mFrameBuffer at decoder size on the mHandler thread, reads
     * it back with saveTexture into outBuffer, then signals. The caller's loop sets the flag after
     * each wait, so it returns after one wait of at most 2000 ms. It always returns 0.
     */
    private int getSnapShot() {
        LogUtils.i(TAG, "onFrameAvailable :start  getSnapShot");
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // recreate the frameBuffer everytime,
                // since the reolution may change
                mFrameBuffer.resize(mDecoderWidth, mDecoderHeight);

                // Rendering into the bound frame buffer, with a viewport of the decoder size and
                // identity matrices, copies the frame one-to-one so that glReadPixels can read it.
                mFrameBuffer.bind();

                GLES20.glViewport(0, 0, mDecoderWidth, mDecoderHeight);
                mFullFrameBlit.drawFrame(mTextureId, GlUtil.getIdentityMatrix(), GlUtil.getIdentityMatrix());

                mFrameBuffer.generateMipmap();
                mFrameBuffer.unbind();

                saveTexture(mFrameBuffer.getTexture(), mDecoderWidth, mDecoderHeight);
                LogUtils.i(TAG, "onFrameAvailable : finish getSnapShot");
                synchronized (mHandlerWaitSec) {
                    mHandlerWaitSecNotified = true;
                    mHandlerWaitSec.notifyAll();
                }
            }
        });
        try {
            synchronized (mHandlerWaitSec) {
                while (!mHandlerWaitSecNotified) {
                    mHandlerWaitSec.wait(2000);
                    mHandlerWaitSecNotified = true;

                }
                mHandlerWaitSecNotified = false;
            }
        } catch (InterruptedException e) {
            LogUtils.e(TAG, "mHandlerWait wait failed!");
        }
        LogUtils.i(TAG, "onFrameAvailable : finish getSnapShot end");

        return 0;
    }

    /**
     * MediaCodec needs the callback set before configure to run in asynchronous mode, so
     * startDecoder calls this between creating the codec and configuring it. Codec errors are only
     * logged here, and no restart follows from them.
     */
    private void addAsyncCallback() {
        LogUtils.i(TAG,new StringBuilder("Enter addAsyncCallback,mDecoderSurface:").append(mDecoderSurface).toString());
        mDecoder.setCallback(new MediaCodec.Callback() {
            @Override
            public void onError(MediaCodec codec, MediaCodec.CodecException e) {
                LogUtils.e(TAG,new StringBuilder("KirinDecoder:")
                .append(KirinDecoder.this)
                .append(",mDecoderSurface:").append(mDecoderSurface).append(",onError:").append(e.getMessage()).toString());
            }

            // Runs on the codec's callback thread. Indices are appended, and onFrameInnter removes
            // from the head, so input buffers are filled in the order they became free.
            @Override
            public void onInputBufferAvailable(MediaCodec codec, int index) {
                synchronized (mListLock) {
                    mIndexList.add(index);
                }
                mInputBufferCount++;
                if ((mInputBufferCount % PRINT_FRAME_INTERVAL) == 1) {
                    LogUtils.i(TAG,new StringBuilder("KirinDecoder:")
                    .append(KirinDecoder.this)
                    .append(",mDecoderSurface:").append(mDecoderSurface)
                    .append("onInputBufferAvailable,count:").append(mInputBufferCount).toString());
                }
            }

            // Logs first-output latency, hands the buffer to the output path, then re-reports the
            // known size to native code for each non-memory frame.
            @Override
            public void onOutputBufferAvailable(final MediaCodec codec, final int index, final MediaCodec.BufferInfo info) {
                if (0 == mOutFrameCount) {
                    LogUtils.i(TAG,new StringBuilder("KirinDecoder:")
                    .append(KirinDecoder.this)
                    .append(",first image decoded, use time:")
                    .append(System.currentTimeMillis() - mDecoderInitTime).toString());
                }
                detailOutputBufferAvailable(codec,index,info);

                if (mDecoderWidth != 0 && mDecoderHeight != 0) {
                    if (mOutputFmt != OutputType.OUTPUT_MEMORY) {
                        setDecodedSize(mNativeObject, mDecoderWidth, mDecoderHeight);
                    }
                }
            }

            @Override
            public void onOutputFormatChanged(MediaCodec codec, MediaFormat format) {
                // The crop rectangle is inclusive, hence the +1. For example, a 1920x1088 buffer
                // with crop-left 0, crop-right 1919, crop-top 0 and crop-bottom 1079 gives
                // 1920x1080. Without crop keys, the raw width and height are used.
                int width = format.getInteger(MediaFormat.KEY_WIDTH);
                int height = format.getInteger(MediaFormat.KEY_HEIGHT);
                if(format.containsKey("crop-left") && format.containsKey("crop-right")){  
                    width = format.getInteger("crop-right") + 1 - format.getInteger("crop-left");    
                }  
                if (format.containsKey("crop-top") && format.containsKey("crop-bottom")) {    
                    height = format.getInteger("crop-bottom") + 1 - format.getInteger("crop-top");  
                }
                mDecoderWidth = width;
                mDecoderHeight = height;
                synchronized (mSurfaceViewLock) {
                    if (mDecoderSurfaceView != null) {
                        mDecoderSurfaceView.setDecodeSize(width, height);
                    }
                }
                // The scaling mode only matters when the codec renders to the display surface.
                // Landscape frames are scaled to fit; portrait or square frames are scaled with
                // cropping. For example, 1280x720 gets SCALE_TO_FIT and 720x1280 gets
                // SCALE_TO_FIT_WITH_CROPPING.
                if (mDecoderSurface != null) {
                    if (width > height) {
                        codec.setVideoScalingMode(MediaCodec.VIDEO_SCALING_MODE_SCALE_TO_FIT);
                    } else {
                        codec.setVideoScalingMode(MediaCodec.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING);
                    }
                }
                LogUtils.i(TAG,new StringBuilder("KirinDecoder:")
                .append(KirinDecoder.this)
                .append(",mDecoderSurface:").append(mDecoderSurface).append(",Decode size changed: ")
                .append(width).append("x").append(height).toString());
                // Reported on every format change, whatever the output type.
                setDecodedSize(mNativeObject, width, height);
            }
        });

        return;
    }

    /**
     * Without an output thread, as in OUTPUT_SURFACE, the buffer is released right here on the
     * codec callback thread. It is rendered unless its timestamp is in skipRenderList. Passing the
     * long timestamp boxes it to a Long, so List.remove(Object) is chosen rather than remove(int).
     */
    private void detailOutputBufferAvailable(final MediaCodec codec, final int index, final MediaCodec.BufferInfo info) {
        if (mHandlerDec == null) {
            LogUtils.e(TAG,new StringBuilder("KirinDecoder:")
            .append(KirinDecoder.this)
            .append(",mDecoderSurface:").append(mDecoderSurface)
            .append(",detailOutputBufferAvailable failed,mHandlerDec is null").toString());
            mInputOnlyCount = 0;
            try {
                codec.releaseOutputBuffer(index, !skipRenderList.remove(info.presentationTimeUs));
            } catch (IllegalStateException e) {
                LogUtils.e(TAG, "releaseOutputBuffer without output handler failed");
            }
            return;
        }
        // The real work is posted, so output buffers are handled one at a time and in order on the
        // DecOutputHandler thread, off the codec callback thread.
        mHandlerDec.post(new Runnable() {
            @Override
            public void run() {
                try {
                    //[skipRender]
                    boolean isSkipRender = false;

                    // The isEmpty check avoids locking the synchronized list on the common path. A
                    // match is removed, so each skip timestamp suppresses one frame.
                    if (!skipRenderList.isEmpty()) {
                        isSkipRender = skipRenderList.remove(info.presentationTimeUs);
                        if (isSkipRender){
                            LogUtils.i(TAG,"#SKIP find ts:"+info.presentationTimeUs);
                        }
                    }

                    // The statistic treats the presentation time, in µs, as comparable to
                    // wall-clock ms after dividing by 1000. For example, a pts of 5000000 µs is
                    // 5000 ms, and with the clock at 5040 ms, timeDif is 40.
                    long decTimeMs = info.presentationTimeUs/1000;
                    // [decTsDif] begin
                    // for decoder timestamp difference statistic
                    long timeDif = System.currentTimeMillis() - decTimeMs;
                    // [decTsDif] end

                    mOutFrameCount ++;
                    // Any output proves the codec is draining, so the input-only stall counter
                    // restarts.
                    mInputOnlyCount = 0;

                    // [decTsDif] begin
                    // for decoder timestamp difference statistic
                    mAvgDecTime = ((mAvgDecTime * (mOutFrameCount-1))/mOutFrameCount)
                                  + (float)timeDif/mOutFrameCount;
                    // Running mean: avg_n = avg_(n-1)*(n-1)/n + x/n. For example, an average of 20
                    // over 3 frames followed by x = 40 gives 20*3/4 + 40/4 = 25. Because of the
                    // else-if below, one value can update the max or the min but not both.
                    if (mOutFrameCount == 1) {
                        mMaxDecTime = timeDif;
                        mMinDecTime = timeDif;
                    } else {
                        if (timeDif > mMaxDecTime) {
                            mMaxDecTime = timeDif;
                        } else if (timeDif < mMinDecTime) {
                            mMinDecTime = timeDif;
                        }
                    }
                    // The modulo test logs frames 1, 301, 601 and so on.
                    if ((mOutFrameCount % PRINT_FRAME_INTERVAL) == 1) {
                        LogUtils.i(TAG,"KirinDecoder:" + KirinDecoder.this+ ",mDecoderSurface:"+mDecoderSurface+"," +
                            "#TIMEDIF:" + timeDif + ", avTs:" + String.format("%.1f", mAvgDecTime)
                                      + ", max:" + mMaxDecTime + ",min:" + mMinDecTime);
                    }
                    // [decTsDif] end

                    if ((mOutputFmt == OutputType.OUTPUT_TEXTURE) && (mDecoderSurfaceView == null)) {

                        if (mOutFrameCount % PRINT_FRAME_INTERVAL == 1) {
                            LogUtils.i(TAG,new StringBuilder("KirinDecoder:")
                            .append(KirinDecoder.this)
                            .append(",mDecoderSurface:").append(mDecoderSurface).append(", need sleep for texure bug").toString());
                        }
                        // Paces texture-mode releases to one per more than 5 ms by sleeping in 1
                        // ms steps. For example, with the last release at 100 ms, calls at 103 ms
                        // sleep until 106 ms, then proceed and record 106.
                        boolean startLoop = true;
                        do {
                            long currentTime = System.currentTimeMillis();
                            if ((currentTime - mLastDecRelaseTime) > DEC_WAIT_TIME_MS) {
                                startLoop = false;
                                mLastDecRelaseTime = currentTime;
                            }
                            else {
                                Thread.sleep(1);
                            }
                        } while(startLoop);
                    }

                    // Memory mode: rewind sets the position to 0 without touching the limit, and
                    // put copies all remaining bytes of the codec buffer. The resulting position
                    // is the byte count passed as size. outBuffer must hold a whole decoded
                    // buffer; 1280x720 gets 1843200 bytes from init.
                    if (mOutputFmt == OutputType.OUTPUT_MEMORY) {
                        long startTime = System.currentTimeMillis();

                        ByteBuffer dst = mDecoder.getOutputBuffer(index);
                        MediaFormat format = mDecoder.getOutputFormat(index);

                        outBuffer.rewind();
                        outBuffer.put(dst);

                        // Width, height and stride come from this buffer's own output format, not
                        // from the crop-derived mDecoderWidth and mDecoderHeight.
                        int width = format.getInteger(MediaFormat.KEY_WIDTH);
                        int height = format.getInteger(MediaFormat.KEY_HEIGHT);
                        int stride = format.getInteger(MediaFormat.KEY_STRIDE);

                        // The codec buffer can be released before the native call, because its
                        // bytes have already been copied into outBuffer.
                        mDecoder.releaseOutputBuffer(index, !isSkipRender);
                        provideDecodedYUV(mNativeObject, width, height, outBuffer.position(), stride);

                        // Logs when copy, release and native delivery together took more than 100
                        // ms.
                        if ((System.currentTimeMillis() - startTime)>100) {
                            LogUtils.i(TAG,new StringBuilder("KirinDecoder:")
                            .append(KirinDecoder.this)
                            .append(",image decoded too slow, use time:")
                            .append(System.currentTimeMillis() - startTime).toString());
                        }

                        if (mOutFrameCount == 1) {
                            LogUtils.i(TAG,new StringBuilder("KirinDecoder:")
                            .append(KirinDecoder.this)
                            .append(",first image decoded finish, use time:")
                            .append(System.currentTimeMillis() - mDecoderInitTime)
                            .append(",stride:").append(stride).toString());
                        }
                    } else {
                        // When a surface view shows the frame directly, native code only gets the
                        // size and timestamp, with no context and texture id -1. Releasing with
                        // render=true is what puts the frame on screen.
                        if (mDecoderSurfaceView != null) {
                            final long currentTime = System.currentTimeMillis();

                            provideDecodedTexture(
                             mNativeObject, EGL14.EGL_NO_CONTEXT, 
                             -1, mDecoderWidth, 
                             mDecoderHeight, (currentTime * 90));
                        }
                        mDecoder.releaseOutputBuffer(index, !isSkipRender);
                        if (mOutFrameCount == 1) {
                            LogUtils.i(TAG,new StringBuilder("KirinDecoder:")
                            .append(KirinDecoder.this)
                            .append(",first image decoded finish, use time:")
                            .append(System.currentTimeMillis() - mDecoderInitTime).toString());
                        }
                    }
               } catch (IllegalStateException e) {
                    LogUtils.e(TAG,new StringBuilder("KirinDecoder:")
                    .append(KirinDecoder.this)
                    .append(",mDecoderSurface:").append(mDecoderSurface).append(",decode onOutputBufferAvailable IllegalStateException").toString());
                } catch (Exception e) {
                    LogUtils.e(TAG,new StringBuilder("KirinDecoder:")
                    .append(KirinDecoder.this)
                    .append(",mDecoderSurface:").append(mDecoderSurface).append(",decode onOutputBufferAvailable failed exception = ")
                    .append(e.getMessage()).toString());
                }
            }
        });
    }

    /**
     * Returns 0 when the frame is queued or when the decoder is not running, -1 on a recoverable
     * failure, and -100 when a key frame is needed. After more than 10 consecutive input timeouts
     * it returns the result of a full restart. A key frame gate, a bounded wait for an input index
     * and a locked queue step run in that order.
     */
    private int onFrameInnter(byte[] data, int dataLength, long timestamp,
                              int isKeyFrame, int bIsSkipRenderTS) {
        if (!mStarted) {
            LogUtils.e(TAG,new StringBuilder("KirinDecoder:")
            .append(KirinDecoder.this)
            .append(",decoder:")
            .append(mDecoder)
            .append(",mDecoderSurface:").append(mDecoderSurface).append(",Not start yet").toString());
            return 0;
        }

        // On empty input, the first occurrence sets mNeedKeyFrame and returns -1. Further empty
        // inputs return -100 until a key frame is accepted.
        if (dataLength <= 0) {
            LogUtils.e(TAG,new StringBuilder("KirinDecoder:")
            .append(KirinDecoder.this)
            .append(",decoder:")
            .append(mDecoder)
            .append(",mDecoderSurface:").append(mDecoderSurface).append(",mDataLength=").append(dataLength).toString());
            if (mNeedKeyFrame == true) {
                return -100; //need keyframe
            } else {
                mNeedKeyFrame = true;
                return -1;
            }
        }

        // The skip timestamp is recorded before the key frame gate below.
        if (bIsSkipRenderTS != 0){
            LogUtils.i(TAG,new StringBuilder("KirinDecoder:")
            .append(KirinDecoder.this)
            .append(",decoder:")
            .append(mDecoder)
            .append(",mDecoderSurface:").append(mDecoderSurface).append(",#SKIP set true ts:").append(timestamp).toString());
            skipRenderList.add(timestamp);
        }

        // Until a key frame arrives, non-key frames return -100 without taking an input index.
        // This covers the time after each start, input error, timeout or stall.
        if (mNeedKeyFrame != false) {
            if (isKeyFrame != 0) {
                mNeedKeyFrame = false;
                if (0 == mOutFrameCount) {
                    LogUtils.i(TAG,new StringBuilder("KirinDecoder:")
                    .append(KirinDecoder.this)
                    .append(",image is keyFrame input, use time:")
                    .append(System.currentTimeMillis() - mDecoderInitTime).toString());
                }
            } else {
                if (0 == mOutFrameCount) {
                    LogUtils.i(TAG,new StringBuilder("KirinDecoder:")
                    .append(KirinDecoder.this)
                    .append(",image is not keyFrame input, use time:")
                    .append(System.currentTimeMillis() - mDecoderInitTime).toString());
                }
                LogUtils.e(TAG,new StringBuilder("KirinDecoder:")
                .append(KirinDecoder.this)
                .append(",decoder:")
                .append(mDecoder)
                .append(",mDecoderSurface:").append(mDecoderSurface).append(",onFrame Request i, but not").toString());
                return -100; //need keyframe
            }
        }

        int inBufferIdx = INVALID_INDEX;
        long i = 0;

        // Each pass takes the head of mIndexList under the lock or sleeps 5 ms. A stop during the
        // wait ends it with 0.
        long startTime = System.currentTimeMillis();
        for (i=0; i < DEC_WAIT_COUNT; i++) {
            if (!mStarted) {
                return 0;
            }

            synchronized (mListLock) {
                if (mIndexList.size() != 0) {
                    inBufferIdx = mIndexList.remove().intValue();
                    break;
                }
            }
            try {
                Thread.sleep(DEC_WAIT_TIME_MS);
            } catch (InterruptedException e) {
                LogUtils.e(TAG, "wait inputIndex sleep exception");
            }
        }

        // Logs waits longer than 100 ms even when an index was eventually found.
        if ((System.currentTimeMillis() - startTime)>100) {
            LogUtils.e(TAG,new StringBuilder("KirinDecoder:")
            .append(KirinDecoder.this)
            .append(",decoder:")
            .append(mDecoder)
            .append(",mDecoderSurface:").append(mDecoderSurface).append(",mIndexList is empty for:").append(System.currentTimeMillis() - startTime).append(" ms").toString());
        }

        // No index within the 1000 tries. A key frame is requested, and the 11th consecutive
        // timeout stops and restarts the codec and returns the start result. Any successful
        // dequeue resets the counter.
        if ((i >= DEC_WAIT_COUNT) || (inBufferIdx == INVALID_INDEX)) {
            LogUtils.e(TAG,new StringBuilder("KirinDecoder:")
            .append(KirinDecoder.this)
            .append(",decoder:")
            .append(mDecoder)
            .append(",mDecoderSurface:").append(mDecoderSurface).append(",mIndexList is empty for:").append(i * DEC_WAIT_TIME_MS).toString());
            mNeedKeyFrame = true;

            mOnFrameTimeoutCount++;
            if (mOnFrameTimeoutCount > 10) {
                    LogUtils.e(TAG,new StringBuilder("KirinDecoder:")
                    .append(KirinDecoder.this)
                    .append(",decoder:")
                    .append(mDecoder)
                    .append(",mDecoderSurface:").append(mDecoderSurface).append(", failed 10 count, restart decoder").toString());
                    mOnFrameTimeoutCount = 0;
                    stopDecoder();
                    return startDecoder();
            } else {
                    return -1;
            }
        }
        else
        {
            mOnFrameTimeoutCount = 0;
        }

        // Locks the same monitor as stopDecoder's teardown, so the codec cannot be stopped or
        // released between the mStarted check and queueInputBuffer.
        synchronized (this) {
            if (!mStarted || null == mDecoder) {
                LogUtils.e(TAG,new StringBuilder("KirinDecoder:")
                .append(KirinDecoder.this)
                .append(",decoder:")
                .append(mDecoder)
                .append(",mDecoderSurface:").append(mDecoderSurface).append(",Not start yet2").toString());
                return 0;
            }
            try {
                // A frame longer than the buffer's capacity makes put throw, which the generic
                // catch turns into -1 with a key frame request.
                ByteBuffer inputBuffer = mDecoder.getInputBuffer(inBufferIdx);
                inputBuffer.clear();
                inputBuffer.put(data, 0, dataLength);
                // Flags are always 0, so the key frame flag is not forwarded. The timestamp
                // returns later as BufferInfo.presentationTimeUs, where the skip list and the
                // statistics match it.
                mDecoder.queueInputBuffer(inBufferIdx, 0, dataLength, timestamp, 0);
                if (0 == mOutFrameCount) {
                    LogUtils.i(TAG, "KirinDecoder:" + KirinDecoder.this+ ",no."+mInFrameCount+ " image input finish, use time:"
                                        + (System.currentTimeMillis() - mDecoderInitTime));
                }
            } catch (IllegalStateException e) {
                LogUtils.e(TAG, "KirinDecoder:" + KirinDecoder.this+ ",decoder:" + mDecoder + ",mDecoderSurface:" + mDecoderSurface + ",decode onFrame failed IllegalStateException");
                mNeedKeyFrame = true;
                return -1;
            } catch (Exception e) {
                LogUtils.e(TAG, "KirinDecoder:" + KirinDecoder.this+ ",decoder:" + mDecoder + ",mDecoderSurface:" + mDecoderSurface + ",decode onFrame failed exception = "+ e.getMessage());
                mNeedKeyFrame = true;
                return -1;
            }
        }

        // input keeps being queued without any decoded output
        mInputOnlyCount++;
        // The frame has already been queued. The -1 only reports that 11 inputs went in without
        // any output, and it forces a key frame for the next input.
        if (mInputOnlyCount > 10) {
            LogUtils.e(TAG,new StringBuilder("KirinDecoder:")
            .append(KirinDecoder.this)
            .append(",decoder:")
            .append(mDecoder)
            .append(",mDecoderSurface:").append(mDecoderSurface).append(",No output for long time").toString());
            mInputOnlyCount = 0;
            mNeedKeyFrame = true;
            return -1;
        }

        return 0;
    }

    /**
     * Stops then starts the codec. A call within 500 ms of the previous reset returns 0 and does
     * nothing. A nonzero return comes from the failing stop or start.
     */
    private int resetDecoder(boolean isAbnormalState) {
        int ret = -1;
        LogUtils.i(TAG, "enter handleProcessFunc_ResetDecoder");

        if ((mLastRestTime != 0) && ((System.currentTimeMillis() - mLastRestTime) < 500)) {
            LogUtils.e(TAG, "mLastRestTime is too close lastTime = "+ mLastRestTime + ", now = " + System.currentTimeMillis());
            return 0;
        } else {
            mLastRestTime = System.currentTimeMillis();
        }
        ret = stopDecoder(isAbnormalState);
        if(ret != 0) {
            LogUtils.e(TAG, "resetDecoder failed in stop mDecoder");
            return ret;
        }
        ret = startDecoder();
        if(ret != 0) {
            LogUtils.e(TAG, "resetDecoder failed in start mDecoder");
            return ret;
        }

        return 0;
    }

    // Refresh the surface view after a delay
    private void restartDecoder(long delayTime) {
        // Does not touch the codec. It posts to the main looper after delayTime and toggles the
        // view from GONE to VISIBLE; the codec is started again only through surfaceCreated, which
        // calls startDecoder.
        LogUtils.i(TAG,new StringBuilder("KirinDecoder:")
        .append(KirinDecoder.this)
        .append(",mDecoderSurface:").append(mDecoderSurface).append(",restart Decoder").toString());
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                // uninit clears mMediaFormat, so a refresh still pending after teardown exits
                // here.
                if (mMediaFormat == null) {
                    LogUtils.i(TAG,new StringBuilder("KirinDecoder:")
                    .append(KirinDecoder.this)
                    .append(",mDecoderSurface:").append(mDecoderSurface).append(",stop restart, decoder is uninit").toString());
                    return;
                }

                try {
                    if (null != mDecoderSurfaceView) {
                        LogUtils.i(TAG, "KirinDecoder:" + KirinDecoder.this+ ",mDecoderSurface:" + mDecoderSurface+ ",reset View status");
                        mDecoderSurfaceView.setVisibility(View.GONE);
                        mDecoderSurfaceView.setVisibility(View.VISIBLE);
                    }
                } catch (Exception e) {
                    LogUtils.e(TAG,new StringBuilder("KirinDecoder:")
                    .append(KirinDecoder.this)
                    .append(", setVisibility fail").toString());
                }
            }
        }, delayTime);
    }

    /**
     * Attaches texId to a fresh frame buffer object as the colour attachment and reads w*h RGBA
     * pixels, 4 bytes each, into a heap buffer. It then copies them into outBuffer from position
     * 0. For example, 1280x720 needs 3686400 bytes, which fits only the 4*w*h outBuffer that init
     * allocates in data mode.
     */
    private void saveTexture(int texId, int w, int h) {
        int[] frame = new int[1];
        //1. generate new FBO and bind it,then it is available for offscreen render
        GLES20.glGenFramebuffers(1, frame, 0);
        GlUtil.checkGlError("glGenFramebuffers");
        //2. set new operation frame buffer
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frame[0]);
        GlUtil.checkGlError("glBindFramebuffer");
        //3. bind texture to capture the EGLSurface
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, texId, 0);
        GlUtil.checkGlError("glFramebufferTexture2D");
        ByteBuffer rgbaBuf = ByteBuffer.allocate(w * h * 4);
        //4. Read color data from offscreen (current surface) to RGBA data.RGBA could convert to RGB
        GLES20.glReadPixels(0, 0, w, h, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, rgbaBuf);
        GlUtil.checkGlError("glReadPixels");
        outBuffer.rewind();
        outBuffer.put(rgbaBuf);
    }

    /**
     * Runs uninit when the object is garbage-collected. Exceptions are logged and swallowed.
     */
    @Override
    public void finalize() {
        try {
            LogUtils.i(TAG, "KirinDecoder:" + KirinDecoder.this + ",finalize");
            uninit();
        } catch (Exception e) {
            LogUtils.e(TAG, "uninit failed:" + e.getMessage());
        }
    }

    /**
     * The same buffer object is returned each time, and each decoded frame overwrites it.
     */
    public ByteBuffer getOutBuffer() {
        return outBuffer;
    }

    /**
     * Static setter. Only EglCore instances created after this call use the new context.
     */
    public static void setEglContext(EGLContext eglContext) {
        LogUtils.i(TAG, "Set EGL Context: " + eglContext);
        mEglContext = eglContext;
    }

    private int startDecoder() {
        return startDecoder(true);
    }

    /**
     * Posts codec creation to the mHandler thread and waits for it. The posted task does nothing
     * if the codec is already started. handleFailed is false for the calls from init and from the
     * updateSurface timeout path, so failures there schedule no view refresh. The result is read
     * from mStarted after the wait.
     */
    private int startDecoder(final boolean handleFailed) {
        if (mInFrameCount == 0) {
            LogUtils.i(TAG,new StringBuilder("KirinDecoder:")
            .append(KirinDecoder.this)
            .append(",mDecoderSurface:").append(mDecoderSurface).append(",startDecoder enter, use time:").append(System.currentTimeMillis() - mDecoderInitTime).toString());
        } else {
            LogUtils.i(TAG,new StringBuilder("KirinDecoder:")
            .append(KirinDecoder.this)
            .append(",mDecoderSurface:").append(mDecoderSurface).append(",startDecoder enter").toString());
        }

        if (mHandler == null) {
            LogUtils.e(TAG,new StringBuilder("KirinDecoder:")
            .append(KirinDecoder.this)
            .append(",mDecoderSurface:").append(mDecoderSurface).append(",mHandler is null").toString());
            return -1;
        }

        // A per-call flag, so a notify left over from an earlier call or from getSnapShot cannot
        // end this call's wait.
        final boolean[] done = new boolean[1];
        mHandler.post(new Runnable() {
            public void run() {
                try {
                    long startTime = System.currentTimeMillis();
                    if (mInFrameCount == 0) {
                        LogUtils.i(TAG, "KirinDecoder:" + KirinDecoder.this+ ",mDecoderSurface:" + mDecoderSurface+ ",startDecoder in subThread, use time:"
                                            + (System.currentTimeMillis() - mDecoderInitTime));
                    }
                    if (mStarted) {
                        LogUtils.i(TAG,new StringBuilder("KirinDecoder:")
                        .append(KirinDecoder.this)
                        .append(",mDecoderSurface:").append(mDecoderSurface).append(",started,return").toString());
                        return;
                    }

                    // Indices from the previous codec instance are dropped before a new codec is
                    // created.
                    synchronized (mListLock) {
                        mIndexList.clear();
                    }

                    if (mDecoder != null) {
                        mDecoder.release();
                        mDecoder = null;
                    }
                    // With GL output, EGL is rebuilt on every start, so mGlSurface and mTexture
                    // belong to this codec instance.
                    if (mUseOpenGl) {
                        if (mEglCore != null) {
                            eglUninit();
                        }
                        eglInit();
                    }

                    // A codec type other than 0 or 1 leaves mDecoder null. The configure call then
                    // throws, and the generic catch below handles it.
                    if (mCodecType == 0) {
                        try {
                            mDecoder = MediaCodec.createDecoderByType("video/avc");
                        } catch (IOException e) {
                            LogUtils.e(TAG, "createDecoderByType exception");
                            // Returning inside the try still runs the finally block, so the
                            // waiting caller is released and sees mStarted false.
                            return;
                        }
                    } else if (mCodecType == 1) {
                        try {
                            mDecoder = MediaCodec.createDecoderByType("video/hevc");
                        } catch (IOException e) {
                            LogUtils.e(TAG, "createDecoderByType exception");
                            return;
                        }
                    }
                    if (mInFrameCount == 0) {
                        LogUtils.i(TAG, "KirinDecoder:" + KirinDecoder.this+ ",first decoder createDecoderByType, use time:"
                                            + (System.currentTimeMillis() - mDecoderInitTime));
                    }
                    addAsyncCallback();

                    LogUtils.i(TAG,new StringBuilder("KirinDecoder:")
                    .append(KirinDecoder.this)
                    .append(",mDecoderSurface:").append(mDecoderSurface).append(",isUse[").append(mUseOpenGl).append("] opengl to process image, mQuickOut:")
                    .append(mQuickOut ? "1" : "0").toString());
                    // The target surface must already be valid. For the display path,
                    // updateSurface sets mDecoderSurface before starting the codec.
                    if (mUseOpenGl) {
                        mDecoder.configure(
                         mMediaFormat, mGlSurface, null,
                         mQuickOut ? CONFIGURE_FLAG_DECODE_QUICKOUT : 0);
                    } else {
                        mDecoder.configure(
                         mMediaFormat, mDecoderSurface, null,
                         mQuickOut ? CONFIGURE_FLAG_DECODE_QUICKOUT : 0);
                    }
                    if (mInFrameCount == 0) {
                        LogUtils.i(TAG, "KirinDecoder:" + KirinDecoder.this+ ",first decoder configure, use time:"
                                            + (System.currentTimeMillis() - mDecoderInitTime));
                    }
                    mDecoder.start();

                    // A fresh codec must begin with a key frame. A successful start clears the
                    // failure count.
                    mStarted = true;
                    mNeedKeyFrame = true;
                    mCreateFailCount = 0;
                    if (mInFrameCount == 0) {
                        LogUtils.i(TAG, "KirinDecoder:" + KirinDecoder.this+ ",first decoder start, use time:"+ (System.currentTimeMillis() - mDecoderInitTime));
                    }
                    long endTime = System.currentTimeMillis();
                    // If creation took at least 3000 ms, the codec is stopped and released and
                    // mStarted is cleared, so a later call starts from scratch.
                    if (endTime - startTime >= MAX_WAIT_DEC_CREATE_TIME) {
                        LogUtils.i(TAG,new StringBuilder("KirinDecoder:")
                        .append(KirinDecoder.this)
                        .append(", decode timeout. release").toString());
                        mDecoder.stop();
                        mDecoder.release();
                        mDecoder = null;
                        mStarted = false;
                    }
                } catch (IllegalArgumentException e) {
                    // All three failure types are logged and may schedule a view refresh through
                    // checkRestartDecoderForCreateFail.
                    LogUtils.e(TAG,new StringBuilder("KirinDecoder:")
                    .append(KirinDecoder.this)
                    .append(",start decoder failed:IllegalArgumentException ").append(e.getMessage()).toString());
                    if (handleFailed) {
                        checkRestartDecoderForCreateFail();
                    }
                } catch (IllegalStateException e) {
                    LogUtils.e(TAG,new StringBuilder("KirinDecoder:")
                    .append(KirinDecoder.this)
                    .append(",start decoder failed: IllegalStateException").append(e.getMessage()).toString());
                    if (handleFailed) {
                        checkRestartDecoderForCreateFail();
                    }
                } catch (Exception e) {
                    LogUtils.e(TAG,new StringBuilder("KirinDecoder:")
                    .append(KirinDecoder.this)
                    .append(",start decoder failed:").append(e.getMessage()).toString());
                    if (handleFailed) {
                        checkRestartDecoderForCreateFail();
                    }
                } finally {
                    // The done flag is set in finally, so the caller is released on success,
                    // failure and early return alike.
                    synchronized (mHandlerWaitSec) {
                        done[0] = true;
                        mHandlerWaitSec.notifyAll();
                    }
                }
            } // end run()
        });

        try {
            synchronized (mHandlerWaitSec) {
                long deadline = System.currentTimeMillis() + MAX_WAIT_DEC_CREATE_TIME;
                long left = MAX_WAIT_DEC_CREATE_TIME;
                while (!done[0] && left > 0) {
                    // The caller blocks at most 3000 ms even if the task never ran. The result is
                    // then read from mStarted; a task finishing later only marks its own call.
                    mHandlerWaitSec.wait(left);
                    left = deadline - System.currentTimeMillis();
                }
            }
        } catch (InterruptedException e) {
            LogUtils.e(TAG, "mHandlerWait wait failed!");
        }

        return mStarted ? 0 : -1;
    }

    private int stopDecoder() {
        return stopDecoder(false);
    }

    /**
     * Posts the teardown to the same mHandler thread as startDecoder, so a stop followed by a
     * start runs in that order. The caller then waits up to 1000 ms. It returns 0 only if mDecoder
     * has been cleared, and -1 when there is no handler.
     */
    private int stopDecoder(boolean isAbnormalState) {
        LogUtils.i(TAG,new StringBuilder("KirinDecoder:")
        .append(KirinDecoder.this)
        .append(",mDecoderSurface:").append(mDecoderSurface).append(",stopDecoder enter").toString());

        if (null == mHandler) {
            LogUtils.e(TAG,new StringBuilder("KirinDecoder:")
            .append(KirinDecoder.this)
            .append(",mDecoderSurface:").append(mDecoderSurface).append(",mHandler is null").toString());
            return -1;
        }

        mAbnormalState = isAbnormalState;

        final boolean[] done = new boolean[1];
        mHandler.post(new Runnable() {
            public void run() {
                try {
                    // Nothing to do if neither started nor created. The finally block still
                    // signals the waiter.
                    if (!mStarted && null == mDecoder) {
                        LogUtils.i(TAG, "KirinDecoder:" + KirinDecoder.this+ ",mDecoderSurface:" + mDecoderSurface+ ",Decoder is not started or created");
                        return;
                    }
                    // mStarted is cleared under the monitor used by onFrameInnter's queue step, so
                    // no input is queued into a codec being released.
                    synchronized (KirinDecoder.this) {
                        mStarted = false;

                        // skip stop() when in abnormal state
                        if (!mAbnormalState) {
                            // In the abnormal state, stop() is skipped and the codec is only
                            // released.
                            mDecoder.stop();
                        }
                        LogUtils.i(TAG, "KirinDecoder:" + KirinDecoder.this+ ",mDecoderSurface:" + mDecoderSurface+ ",stopDecoder after stop");
                        mDecoder.release();
                        mDecoder = null;
                    }
                    // EGL objects are released after the codec is gone, so the codec is no longer
                    // rendering into mGlSurface.
                    if (mUseOpenGl) {
                        eglUninit();
                    }
                } catch (java.lang.Exception e) {
                    LogUtils.e(TAG, "stopDecoder exception");
                } finally {
                    synchronized (mHandlerWait) {
                        done[0] = true;
                        mHandlerWait.notifyAll();
                    }
                }
            }
        });

        try {
            synchronized (mHandlerWait) {
                long deadline = System.currentTimeMillis() + 1000;
                long left = 1000;
                while (!done[0] && left > 0) {
                    // Waits at most 1000 ms. The result then comes from whether mDecoder was
                    // cleared; a task finishing later only marks its own call.
                    mHandlerWait.wait(left);
                    left = deadline - System.currentTimeMillis();
                }
            }
        } catch (InterruptedException e) {
            LogUtils.e(TAG, "mHandlerWait wait failed!");
        }

        return (null == mDecoder) ? 0 : -1;
    }


    /**
     * Returns 0 on success and -1 if the output buffer cannot be allocated or the handler threads
     * do not appear in time. Otherwise it returns startDecoder(false), except in display-preview
     * mode, where it returns 0 and leaves the start to updateSurface. It must run before onFrame,
     * updateSurface or any start, because it creates mIndexList, mClientList and both handlers.
     */
    public int init(int type, int width, int height) {
        mDecoderInitTime = System.currentTimeMillis();

        LogUtils.i(TAG,new StringBuilder("KirinDecoder:")
        .append(KirinDecoder.this).append(",Enter init.type ").append(type).append(",width ")
        .append(width).append("  height ").append(height).append(",decoder init start time:")
        .append(mDecoderInitTime).toString());
        if (mOutputFmt == OutputType.OUTPUT_MEMORY || isData) {
            String errMsg = "Allocate buffer failed";
            // For example, at 1280x720 this is 2 * 921600 = 1843200 bytes for memory output, or
            // 3686400 bytes in data mode.
            int bufSize = 2 * width * height;

            try {
                if (isData) {
                    bufSize = 4 * width * height;
                    LogUtils.i(TAG,
                     new StringBuilder("KirinDecoder:")
                      .append(KirinDecoder.this)
                       .append(",data decoder alloc: ")
                        .append(bufSize).toString());
                }
                outBuffer = ByteBuffer.allocateDirect(bufSize);
            } catch (Exception e) {
                LogUtils.e(TAG, errMsg);
                outBuffer = null;
                return -1;
            }

        }

        // A type other than 0 or 1 leaves mMediaFormat null, and the setInteger calls below throw
        // out of init.
        mCodecType = type;
        mIndexList = new LinkedList<Integer>();

        if (mCodecType == 0) {
            mMediaFormat = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height);
        } else if (mCodecType == 1) {
            mMediaFormat = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_HEVC, width, height);
        }
        // The same clamped size is used for both the input and segment buffer settings. For
        // example, 3840x2160 = 8294400 is kept and 4096x4096 = 16777216 is cut to 10485760.
        int inBufSize = width * height;
        if (inBufSize < MIN_DECODER_INPUT_MEMORY_SIZE) {
            inBufSize = MIN_DECODER_INPUT_MEMORY_SIZE;
        } else if (inBufSize > MAX_DECODER_INPUT_MEMORY_SIZE) {
            inBufSize = MAX_DECODER_INPUT_MEMORY_SIZE;
        }

        mMediaFormat.setInteger("vendor.vdec.in-buf-size", inBufSize);
        mMediaFormat.setInteger("vendor.vdec.ext-frm-num", 5);
        mMediaFormat.setInteger("vendor.vdec.seg-buf-size", inBufSize);
        mMediaFormat.setInteger("HISIExt-dec-vtMode",1);
        // These two low-latency keys are set only for codec type 1.
        if (type == 1) {
            mMediaFormat.setInteger("vendor.hisi-ext-low-latency-video-dec.video-scene-for-low-latency-req", 1);
            mMediaFormat.setInteger("vendor.hisi-ext-low-latency-video-dec.video-scene-for-low-latency-rdy", -1);
        }

        mMediaFormat.setString(QUICK_DECODE_MODE, "true");
        mMediaFormat.setString("vendor.vdec.compress-mode", "true");

        // mHandler is assigned on the new thread after Looper.prepare, so init has to poll for it
        // below.
        Thread mAsyncDec = new Thread() {
            public void run() {
                Looper.prepare();

                mHandler = new Handler();
                Looper.loop();
            }
        };
        mAsyncDec.setName("DecOptHandler");
        mAsyncDec.setPriority(Thread.MAX_PRIORITY);
        mAsyncDec.start();
        // Surface output has no output thread. Its output buffers are only released back to the
        // codec by detailOutputBufferAvailable.
        if(mOutputFmt != OutputType.OUTPUT_SURFACE){
            Thread mAsyncDecOutputThread = new Thread() {
                public void run() {
                    Looper.prepare();

                    mHandlerDec = new Handler();
                    Looper.loop();
                }
            };
            mAsyncDecOutputThread.setName("DecOutputHandler");
            mAsyncDecOutputThread.setPriority(Thread.MAX_PRIORITY);
            mAsyncDecOutputThread.start();
        }
        
        
        // here wait for handler init
        for (int i = 0; i < MAX_WAIT_SURFACE_CREATE_COUNT; i++) {
            // Stops as soon as the needed handlers exist. mHandlerDec is only needed for
            // non-surface output.
            try {
                Thread.sleep(2);
            } catch (InterruptedException e) {
                Log.i(TAG, "ERR: Dead loop");
            }

            if (mHandler == null || ( mOutputFmt != OutputType.OUTPUT_SURFACE && mHandlerDec ==null)) {
                continue;
            } else {
                break;
            }
        }

        // On handler failure, outBuffer is dropped and -1 is returned without starting any codec.
        if (mHandler == null) {
            outBuffer = null;
            return -1;
        } else if ((mOutputFmt == OutputType.OUTPUT_SURFACE) || (mHandlerDec != null)) {
            LogUtils.i(TAG,new StringBuilder("mOutputFmt: ")
            .append(mOutputFmt).append(" mHandlerDec: ").append(mHandlerDec).toString());
            // The client list exists only from here, and eglInit adds to it, so no codec can be
            // started before this point.
            mClientList = new ArrayList<EglFrameCallback>();

            // In display-preview mode, non-memory output outside the GL-plus-data case is not
            // started here. updateSurface starts it once a surface view arrives. This is exactly
            // the case updateSurface lets through.
            if (ViERenderer.getRemoteRenderUseMediaCodecPreview()) {
                if ((mOutputFmt != OutputType.OUTPUT_MEMORY) 
                    && (mUseOpenGl == false || isData == false)) {
                    if (mInFrameCount == 0) {
                        LogUtils.i(TAG,new StringBuilder("KirinDecoder:")
                        .append(KirinDecoder.this)
                        .append(",first decoder inited, use time:")
                        .append(System.currentTimeMillis() - mDecoderInitTime).toString());
                    }
                    return 0;
                }
            } else {
                if (mInFrameCount == 0) {
                    LogUtils.i(TAG,new StringBuilder("KirinDecoder:")
                    .append(KirinDecoder.this)
                    .append(",first decoder inited, use time:")
                    .append(System.currentTimeMillis() - mDecoderInitTime).toString());
                }
            }

            return startDecoder(false);
        } else {
            LogUtils.e(TAG, "mHandlerDec is null");
            outBuffer = null;
            return -1;
        }
    }

    /**
     * Stops the codec if it is running, detaches from the view, quits both loopers with quitSafely
     * and clears the format and native handle. EGL is released only through stopDecoder. outBuffer
     * is kept.
     */
    public void uninit() {
        LogUtils.i(TAG, "KirinDecoder:" + KirinDecoder.this+ ",Enter uninit");
        if (mStarted) {
            stopDecoder();
        }
        // Cleared before the loopers quit, so a retry path sees no surface and schedules no
        // further refresh.
        mDecoderSurface = null;
        synchronized (mSurfaceViewLock) {
            if (mDecoderSurfaceView != null) {
                // CHECKSTYLE:OFF
                mDecoderSurfaceView.getHolder().removeCallback(this);
                // CHECKSTYLE:ON
                mDecoderSurfaceView = null;
            }
        }
        if (mHandler != null) {
            mHandler.getLooper().quitSafely();
            mHandler = null;
        }
        if (mHandlerDec != null) {
            mHandlerDec.getLooper().quitSafely();
            mHandlerDec = null;
        }
        // A refresh runnable still pending on the main looper checks mMediaFormat and exits.
        mMediaFormat = null;
        mNativeObject = 0;
        return;
    }

    /**
     * Native callbacks. Each receives mNativeObject as given to the constructor.
     */
    public native void setDecodedSize(long nativeObject, int width, int height);

    public native void provideDecodedYUV(long nativeObject, int width, int height, int size, int stride);

    public native void provideDecodedTexture(long nativeObject, EGLContext eglContext,
                                             int textureId, int width, int height, long currentTime);

    /**
     * Public input entry. While stopped it returns 0 without counting the frame. Otherwise it
     * counts the frame, logs every 300th, and returns onFrameInnter's result.
     */
    public int onFrame(byte[] data, int dataLength, long timestamp,
                        int isKeyFrame, int bIsSkipRenderTS) {
        if (!mStarted) {
            return 0;
        }
        if (0 == mOutFrameCount) {
            LogUtils.i(TAG,new StringBuilder("KirinDecoder:")
            .append(KirinDecoder.this)
            .append(",no.")
            .append(mInFrameCount+1)
            .append(" image input, use time:")
            .append(System.currentTimeMillis() - mDecoderInitTime).toString());
        }
        mInFrameCount++;
        if (mInFrameCount % PRINT_FRAME_INTERVAL == 1) {
            LogUtils.i(TAG,new StringBuilder("KirinDecoder:")
            .append(KirinDecoder.this)
            .append(",mDecoderSurface:").append(mDecoderSurface).append(",onFrame count:").append(mInFrameCount)
            .append(",threadID:").append(Thread.currentThread().getName()).append(",lenth:")
            .append(dataLength).toString());
        }

        return onFrameInnter(data, dataLength, timestamp, isKeyFrame, bIsSkipRenderTS);
    }

    /**
     * Stored only. RenderClient reads it when it draws the next frame.
     */
    public int setDisplayMode(int mode) {
        LogUtils.i(TAG, "setDisplayMode mode = " + mode);
        mAspectMode = mode;

        return 0;
    }

    /**
     * Only the value 1 flips either axis in getMatrixVideoP.
     */
    public int setDisplayMirror(int mirrorX, int mirrorY) {
        LogUtils.i(TAG, "setDisplayMirror mirrorX = "+ mirrorX + ", mirrorY = " + mirrorY);
        mMirrorX = mirrorX;
        mMirrorY = mirrorY;

        return 0;
    }

    /**
     * Rotation in degrees about the screen axis. With 90 or 270, getMatrixVideoP swaps window
     * width and height when fitting.
     */
    public int setDisplayOrientation(int orientation) {
        LogUtils.i(TAG, "setDisplayOrientation orientation = " + orientation);

        mOrientation = orientation;

        return 0;
    }

    /**
     * The scale multiplies both half-extents in getMatrixVideoP. The moves translate in the quad's
     * own units before scaling.
     */
    public int setRenderScaleRate(float scaleRate, float moveX, float moveY) {
        LogUtils.i(TAG, "setRenderScaleRate rate = " + scaleRate+ ", moveX = " + moveX + ", moveY = " + moveY);

        mScaleRatio = scaleRate;
        mMoveWidth = moveX;
        mMoveHeight = moveY;

        return 0;
    }

    /**
     * Size changes need no codec action here. The RenderClient reads the window size for each
     * frame.
     */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width,
                               int height) {
            LogUtils.i(TAG,new StringBuilder("KirinDecoder:")
            .append(KirinDecoder.this)
            .append(",surfaceChanged:,Surface ").append(holder.getSurface()).toString());
    }


    /**
     * Runs on the main thread. Callbacks for any holder other than the current view's are ignored,
     * and startDecoder blocks here for up to 3000 ms while holding mSurfaceViewLock.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        LogUtils.i(TAG,new StringBuilder("KirinDecoder:")
        .append(KirinDecoder.this)
        .append(",surfaceCreated:")
        .append(holder.getSurface()).toString());
        synchronized (mSurfaceViewLock) {
            if (mDecoderSurfaceView == null || holder != mDecoderSurfaceView.getHolder()) {
                return;
            }
            startDecoder();
        }
    }


    /**
     * The codec is stopped while the surface still exists. Otherwise it would keep rendering into
     * a released surface.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        LogUtils.i(TAG,new StringBuilder("KirinDecoder:")
        .append(KirinDecoder.this)
        .append(",surfaceDestroyed:,Surface ")
        .append(holder.getSurface()).toString());
        synchronized (mSurfaceViewLock) {
            if (mDecoderSurfaceView == null || holder != mDecoderSurfaceView.getHolder()) {
                return;
            }
            if (mStarted) {
                stopDecoder(); // early stop before surface destroyed
            }
        }
    }

    /**
     * Returns true if any non-encoder codec lists the MIME type; software decoders count as well.
     * A type other than 0 or 1 returns false straight away.
     */
    public static boolean supportHwDecode(int codecType) {
         int cnt = MediaCodecList.getCodecCount();
         String type = "video/avc";
         if (codecType == 0) {
             type = "video/avc";
         } else if (codecType == 1) {
             type = "video/hevc";
         } else {
             return false;
         }

         for (int c = 0; c < cnt; ++c) {
              MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(c);
              if (codecInfo.isEncoder()) {
                  continue;
              }

              for (String item : codecInfo.getSupportedTypes()) {
                   if (item.equalsIgnoreCase(type)) {
                       return true;
                   }
              }
        }
        return false;
    }

    /**
     * Attaches the codec to a new display view, or detaches it. It returns early unless display
     * preview is on and the output is not memory and not GL-plus-data. A non-view argument, null
     * included, stops the codec and forgets the view. A new surface stops any running codec, waits
     * up to 500 ms for the view to report ready, starts the codec and polls mStarted for up to 500
     * ms.
     */
    public void updateSurface(Object surface) {
        if (!ViERenderer.getRemoteRenderUseMediaCodecPreview()) {
            LogUtils.i(TAG, "KirinDecoder:" + KirinDecoder.this+", update Surface return, not enable use decoder surface display");
            return;
        }
        if ((mUseOpenGl && isData == true) || (mOutputFmt == OutputType.OUTPUT_MEMORY)) {
            LogUtils.i(TAG,new StringBuilder("KirinDecoder:")
            .append(KirinDecoder.this).append(",update Surface return, dataConf use texture or yuv").toString());
            return;
        }
        // null fails instanceof, so passing null takes the detach branch.
        if (surface instanceof ViECustomSurfaceView) {
        } else {
            LogUtils.i(TAG, "KirinDecoder:" + KirinDecoder.this+ ",update Surface is null, stop decoder");
            synchronized (mSurfaceViewLock) {
                if (mDecoderSurfaceView != null) {
                    stopDecoder();
                    mDecoderSurfaceView.getHolder().removeCallback(this);
                    mDecoderSurfaceView = null;
                }
                mDecoderSurface = null;
            }
            return;
        }

        final ViECustomSurfaceView surfaceView = (ViECustomSurfaceView) surface;
        Surface s = surfaceView.getHolder().getSurface();
        if (mOutFrameCount == 0) {
            LogUtils.i(TAG, "KirinDecoder:" + KirinDecoder.this+ ",render add surfaceView, use time:"
                                + (System.currentTimeMillis() - mDecoderInitTime));
        }
        LogUtils.i(TAG, "KirinDecoder:" + KirinDecoder.this+ ", enter updateSurface " + s);
        // Compared by reference. Passing the same Surface again changes nothing.
        if (mDecoderSurface != s) {
            // here should make sure the surface has change

            if (mDecoderSurface != null && mStarted) {
                // The old codec renders into the old surface, so it is stopped before the fields
                // are switched.
                stopDecoder();
            }
            synchronized (mSurfaceViewLock) {
                mDecoderSurface = s;
                mDecoderSurfaceView = surfaceView;
                // Cleared first so that a timeout leaves it false.
                mSfCreatedWithinTime = false;
                final boolean[] sfCreated = new boolean[1];

                // poll the surface status every 1ms until it is created or 500ms pass
                TimerTask waitTask = new TimerTask() 
                {  
					// Each timer tick posts a status check to gloalHandler instead of checking on
					// the timer thread.
					@Override  
					public void run() 
					{
						gloalHandler.post(new Runnable() {
							@Override
							public void run() {
								// The view reporting status 1 ends the wait. Later ticks may post
								// more checks until the timer is cancelled.
								if (surfaceView.getSurfaceStatus() == 1) {
									synchronized (mSfHandlerWaitSec) {
										sfCreated[0] = true;
										mSfHandlerWaitSec.notifyAll();
									}
								}
							}
						});
					}  
                };  
  
                Timer timer = new Timer();  
                timer.schedule(waitTask, 1, 1); 
                
                try {
                    synchronized (mSfHandlerWaitSec) {
                        long deadline = System.currentTimeMillis() + 500;
                        long left = 500;
                        // The remaining time is recomputed after each wake-up, so spurious
                        // wake-ups neither shorten nor extend the 500 ms limit.
                        while (!sfCreated[0] && left > 0) {
                            mSfHandlerWaitSec.wait(left);
                            left = deadline - System.currentTimeMillis();
                        }
                        mSfCreatedWithinTime = sfCreated[0];
                    }
                } catch (InterruptedException e) {
                    LogUtils.e(TAG, "mSfHandlerWait wait failed!");
                } finally {
                    // Cancelled on every path, so no further checks are posted after the wait.
                    timer.cancel();
                }

                // Registered after the wait, so from now on surfaceCreated and surfaceDestroyed
                // drive this codec for this view.
                mDecoderSurfaceView.getHolder().addCallback(this);
                // On timeout, the start is posted to the main thread without failure retries. The
                // method returns without the mStarted polling below.
                if (!mSfCreatedWithinTime) {
                    LogUtils.i(TAG,new StringBuilder("KirinDecoder:")
                    .append(KirinDecoder.this)
                    .append(",wait surface created failed, timeout 0.5 sec, try in mainHandler")
                    .append(mDecoderSurface).toString());

                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            synchronized (mSurfaceViewLock) {
                                startDecoder(false);
                            }
                        }
                    });
                    
                    return;
                }
                mCreateFailCount = 0;
                // avoid the case when surfaceCreated and startDecoder run at the same time
                gloalHandler.post(new Runnable() {
                    // The lock keeps this start from interleaving with surfaceCreated, which also
                    // starts the codec. The gloalHandler thread blocks in startDecoder for up to
                    // 3000 ms.
                    @Override
                    public void run() {
                        synchronized (mSurfaceViewLock) {
                            LogUtils.i(TAG,new StringBuilder("KirinDecoder:")
                            .append(KirinDecoder.this)
                            .append(", created ")
                            .append(mDecoderSurface).toString());
                            startDecoder();
                        }
                    }
                });
            }

            if (mInFrameCount == 0) {
                LogUtils.i(TAG,new StringBuilder("KirinDecoder:")
                .append(KirinDecoder.this)
                .append(",mDecoderSurface:").append(mDecoderSurface).append(",wait decoder create, use time:")
                .append(System.currentTimeMillis() - mDecoderInitTime).toString());
            }
            // Polls up to 100 × 5 ms = 500 ms. The outcome is only logged, since the method
            // returns nothing.
            for (int i = 0; i < MAX_WAIT_DEC_CREATE_COUNT; ++i) {
                if (!mStarted) {
                    try {
                        Thread.sleep(5);
                    } catch (InterruptedException e) {
                        LogUtils.e(TAG, "wait decoder create sleep exception");
                    }
                }
                else
                {
                    break;
                }
            }

            if (mInFrameCount == 0) {
                LogUtils.i(TAG,new StringBuilder("KirinDecoder:")
                .append(KirinDecoder.this)
                .append(",mDecoderSurface:").append(mDecoderSurface).append(",quit updateSurface , use time:")
                .append(System.currentTimeMillis() - mDecoderInitTime).toString());
            } else {
                LogUtils.i(TAG,new StringBuilder("KirinDecoder:")
                .append(KirinDecoder.this)
                .append(",mDecoderSurface:").append(mDecoderSurface).append(",quit updateSurface").toString());
            }
        } else {
            LogUtils.i(TAG, "KirinDecoder:" + KirinDecoder.this
                 + ", quit updateSurface, surface is same: " + s);
        }
    }

    /**
     * Client that draws the decoder's external texture onto a window surface built from the
     * display Surface, scaled and rotated by the current display settings. eglInit creates it on
     * the mHandler thread, and eglUninit destroys it.
     */
    public class RenderClient extends EglFrameCallback {

        private Surface mSurface;
        private WindowSurface mWindowSurface;
        /**
         * Serialises drawing against destroy, so the window surface is not released mid-frame.
         */
        private final Object winSfLock = new Object();

        // dis means display
        private float[] mDisplayProjectionMatrix = new float[16];

        /**
         * Scratch matrices reused for every frame to avoid allocations. getMatrixVideoP overwrites
         * them.
         */
        private float[] pM = new float[16];
        private float[] mvM = new float[16];
        private float[] tmpMatrix = new float[16];
        private float[] moveMatrix = new float[16];

        public RenderClient(Surface surf) {
            mSurface = surf;
        }

        /**
         * Makes the new window surface current on the calling thread, which in eglInit is the
         * mHandler thread.
         */
        public void init(EglCore egl) {
            mWindowSurface = new WindowSurface(egl, mSurface, false);
            mWindowSurface.makeCurrent();
        }

        /**
         * The context-taking overload does nothing. Drawing happens in the no-argument
         * processFrame.
         */
        @Override
        public void processFrame(EGLContext eglContext, boolean setPbuffer) {

        }

        /**
         * Builds resultM as projection × model-view × move. The projection is a pixel-space
         * orthographic box. The model-view translates to the centre, flips about X, applies
         * mirrors and rotation, then scales by display mode. With a zero decoder size it returns
         * before writing resultM, leaving the previous matrix in place.
         */
        private void getMatrixVideoP(float[] resultM, int w, int h){
            float width = (float)w;
            float height = (float)h;

            Matrix.orthoM(pM, 0, 0.0f, width ,0.0f, height, -1.0f, 1.0f);
            Matrix.setIdentityM(mvM,0);

            // move origin to the center
            Matrix.translateM(mvM, 0, width/2, height/2, 0.0f);
            // This rotation about X flips the image vertically. mMirrorX == 1 rotates about X
            // again and cancels the flip, while mMirrorY == 1 rotates about Y and flips
            // horizontally.
            Matrix.rotateM(mvM, 0, 180.0f, 1.0f, 0.0f, 0.0f);
            if (mMirrorY == 1) {
                Matrix.rotateM(mvM, 0, 180.0f, 0.0f, 1.0f, 0.0f);
            }
            if (mMirrorX == 1) {
                Matrix.rotateM(mvM, 0, 180.0f, 1.0f, 0.0f, 0.0f);
            }
            Matrix.rotateM(mvM, 0, mOrientation, 0.0f, 0.0f, 1.0f);

            if (mDecoderWidth == 0 || mDecoderHeight == 0) {
                LogUtils.i(TAG, "getMatrixMultiplyM mDecoderWidth or mDecoderHeight is zero");
                return;
            }
            // scale according to the display mode
            float scaleWidth = width;
            // With 90 or 270 degrees, the quad's width ends up along the window's height, so the
            // fitting dimensions are swapped.
            float scaleHeight = height;
            float tempDecWidth = mDecoderWidth;
            float tempDecHeight = mDecoderHeight;

            if (mOrientation == 90 || mOrientation == 270) {
                scaleWidth = height;
                scaleHeight = width;
            }
            // fitWidth is the width that keeps the video aspect at full height, and fitHeight is
            // the height that keeps it at full width. For example, a 1080x1920 window and 1280x720
            // video give fitWidth = 1920*1280/720 ≈ 3413 and fitHeight = 720*1080/1280 = 607.5.
            float fitWidth = scaleHeight * tempDecWidth / tempDecHeight;
            float fitHeight = tempDecHeight * scaleWidth / tempDecWidth;

            // Mode 2 takes the larger fit, so the window is filled and the overflow is cropped. In
            // the example above, it scales to 3413x1920. Mode 1 takes the smaller fit, 1080x607.5,
            // so the whole frame is shown with bars. The quad is scaled by half-sizes because it
            // is centred on the origin.
            if (mAspectMode == 2) {
                if ((fitWidth - scaleWidth) > 0) {
                    Matrix.scaleM(mvM, 0, mScaleRatio * (fitWidth / 2), mScaleRatio* (scaleHeight / 2), 1.0f);
                } else {
                    Matrix.scaleM(mvM, 0, mScaleRatio * (scaleWidth / 2), mScaleRatio* (fitHeight / 2), 1.0f);
                }
            } else if (mAspectMode == 1) {
                if ((fitWidth - scaleWidth) > 0) {
                    Matrix.scaleM(mvM, 0, mScaleRatio * (scaleWidth / 2), mScaleRatio* (fitHeight / 2), 1.0f);
                } else {
                    Matrix.scaleM(mvM, 0, mScaleRatio * (fitWidth / 2), mScaleRatio* (scaleHeight / 2), 1.0f);
                }
            } else {
                Matrix.scaleM(mvM, 0, mScaleRatio * (scaleWidth / 2), mScaleRatio* (scaleHeight / 2), 1.0f);
            }
            Matrix.multiplyMM(tmpMatrix, 0, pM, 0, mvM, 0);

            // Move translation
            Matrix.setIdentityM(moveMatrix, 0);
            // Multiplied in last, so the offset is applied to the vertices before the model-view
            // scale and is measured in the quad's own units.
            Matrix.translateM(moveMatrix, 0, mMoveWidth, mMoveHeight, 0.0f);

            Matrix.multiplyMM(resultM, 0, tmpMatrix, 0, moveMatrix, 0);

            return;
        }

        /**
         * Recomputes the matrix from the current window size every frame, so resizes and display
         * setting changes take effect on the next frame. It then draws and swaps, and errors are
         * logged without rethrowing.
         */
        @Override
        public void processFrame() {
            synchronized (winSfLock) {
                try {
                    if (mWindowSurface != null) {
                        int width = mWindowSurface.getWidth();
                        int height = mWindowSurface.getHeight();

                        getMatrixVideoP(mDisplayProjectionMatrix, width, height);

                        GLES20.glViewport(0, 0, width, height);
                        mFullFrameBlit.drawFrame(mTextureId, mDisplayProjectionMatrix,
                                GlUtil.getIdentityMatrix());
                        mWindowSurface.swapBuffers();

                        GlUtil.checkGlError("draw done");
                    }
                } catch (Exception e) {
                    LogUtils.e(TAG, "onFrameAvailable : failed message =" + e.getMessage());
                }
            }
        }

        /**
         * Releases the window surface under the same lock as drawing. Afterwards processFrame
         * finds it null and draws nothing.
         */
        public void destroy() {
            synchronized (winSfLock) {
                mWindowSurface.release();
                mWindowSurface = null;
            }
        }

        /**
         * Context changes need no action here. It always returns 0.
         */
        @Override
        public int onEglContextChanged(EGLContext eglContext, boolean isValid) {
            return 0;
        }
    }
}
