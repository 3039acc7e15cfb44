/*
 * Drives an Android MediaCodec H.264 or H.265 encoder and passes each encoded frame to native code
 * through procEncodedStream, with the saved codec-config bytes placed before key frames. In GL
 * mode, processFrame draws the producer's texture onto the codec's input surface on the mHandler
 * looper thread, which owns all EGL state, encoder rebuilds and GL-mode parameter changes. In
 * buffer mode, onFrame copies Y and UV bytes into input buffers whose indices the codec callbacks
 * queue. Callbacks run on a second looper and buffer-mode output on a third. init must precede
 * frames, started gates input and output, and uninit tears everything down.
 */
package com.huawei.media.video.codec;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.opengl.EGLContext;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Surface;
import android.view.WindowManager;

import com.huawei.media.video.LogUtils;
import com.huawei.media.video.gles.EglCore;
import com.huawei.media.video.gles.EglFrameBuffer;
import com.huawei.media.video.gles.EglFrameCallback;
import com.huawei.media.video.gles.FullFrameRect;
import com.huawei.media.video.gles.GlUtil;
import com.huawei.media.video.gles.OffscreenSurface;
import com.huawei.media.video.gles.Texture2dProgram;
import com.huawei.media.video.gles.WindowSurface;

import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.LinkedList;
import java.util.concurrent.locks.ReentrantLock;

/**
 * This class is for Kirin chips' hardware encoder.
 */
public class KirinEncoder extends EglFrameCallback {

    private static final String CODEC_ENC_KEY_FRAME = "vendor.venc.example-ext-is-force-key-frame";

    /**
     * Vendor format keys that startEncoder sets to 1 for every device except B2;
     * CODEC_ENC_AUX_PAGEDETECT is added only when mIsData is true.
     */
    private static final String CODEC_ENC_SVC_RC = "vendor.venc.example-ext-svc-rc";
    private static final String CODEC_ENC_TRIPLE_SVC = "vendor.venc.example-ext-triple-svc";
    private static final String CODEC_ENC_RATECTRL = "vendor.venc.example-ext-extern-rc";
    private static final String CODEC_ENC_AUX_PAGEDETECT = "vendor.venc.example-ext-is-aux-pagedetect";

    /**
     * Vendor keys passed either to MediaFormat at configure time or to MediaCodec.setParameters at
     * run time; several have an older string used instead below Android P, chosen by
     * Build.VERSION.SDK_INT in startEncoder, markoruseLTRFrameInner and setRateInner.
     */
    private static final String VENDOR_KEY_LOWBITRATE = "vendor.hisi.LowBitrate";
    private static final String VENDOR_KEY_FPS = "vendor.hisi.FrameRate";
    private static final String VENDOR_KEY_LTRPARAMS = "vendor.hisi.LTRParams";
    private static final String VENDOR_KEY_VTMODE = "vendor.hisi.SceneMode";
    private static final String VENDOR_KEY_SETMAXLTRFFRAMENUM = "vendor.hisi.SetLTRFrameNum";
    private static final String VENDOR_KEY_SETLOWBITRATE = "vendor.hisi.SetLowBitrate";
    private static final String VENDOR_SUPPORT_MORELTRF = "vendor.hisi.SupportMoreLTRF";
    private static final String VENDOR_USE_MORELTRF = "vendor.hisi.UseMoreLTRF";
    private static final String VENDOR_KEY_NON_REF_P_FRAMES_SUPPORTED =
            "vendor.hisi.hisi-ext-codec-non-ref-p-frames-supported";
    private static final String VENDOR_KEY_EXT_CODEC_CONFIGURE = "vendor.hisi.hisi-ext-codec-vendor-configure";

    /**
     * Codec-name prefixes matched with startsWith against every entry of MediaCodecList by
     * isMtkCodec, isHisiCodec, isExynosCodec and vendorCodecCheck.
     */
    private static final String PREFIX_HISI = "OMX.hisi.video";
    private static final String PREFIX_MTK = "OMX.MTK.VIDEO";
    private static final String PREFIX_EXYNOS = "OMX.Exynos";
    private static final String PREFIX_QCOM = "OMX.qcom.video";

    private static final String TAG = "HmeKirinEncoder";
    /**
     * Counters log when count % 300 == 1, that is at the 1st, 301st, 601st event and so on, which
     * keeps per-frame logging sparse.
     */
    private static final int PRINT_FRAME_INTERVAL = 300;
    /**
     * Values returned by getDeviceType and cached in mDeviceType; DEVICE_TYPE_UNKOWN is the value
     * that marks the cache as not yet filled.
     */
    public static final int DEVICE_TYPE_IDEAHUB = 1;
    public static final int DEVICE_TYPE_B2 = 2;
    public static final int DEVICE_TYPE_MOBILE = 0;
    public static final int DEVICE_TYPE_UNKOWN = -1;
    /**
     * Capacity in bytes of the direct buffer that collects one encoded frame plus any codec-config
     * prefix before its length goes to native code; a frame that does not fit makes ByteBuffer.put
     * throw, which the output handlers catch, discarding that frame.
     */
    private static final int ENC_OUT_BUFFER_SIZE = 4147200;

    /**
     * Capacity of mSpsBuffer, which keeps the last codec-config output; config data longer than
     * this makes the copy throw inside the output handler's try block.
     */
    private static final int SPS_BUFFER_SIZE = 300;
    // 高通编码器时重新生成时间戳的参数
    private static final int TIMESTAMP_CREATE_BASE = 1000000;
    /**
     * Start value of the regenerated timestamp series in onFrame; TIMESTAMP_CREATE_BASE is the
     * per-second step that is divided by mFps.
     */
    private static final int TIMESTAMP_CREATE_INIT = 132;
    /**
     * Written only by supportLowBitRateFeature from the probe codec's output format; being static,
     * it is shared by every instance.
     */
    private static int mSupportMoreLTRF;
    /**
     * The live codec: replaced by startEncoder and set to null by stopEncoder, and most paths test
     * it for null before using it.
     */
    private MediaCodec encoder = null;
    private MediaFormat mediaFormat = null;
    /**
     * Assembly buffer for one output frame, written from position 0 and cleared after each
     * hand-off, so a non-zero position when a sync frame arrives means codec-config bytes are
     * already waiting in it.
     */
    private ByteBuffer streamBuffer = null;
    private ByteBuffer mSpsBuffer = null;
    private boolean started = false;
    /**
     * 0 selects H.264 and 1 selects H.265 in startEncoder.
     */
    private int mType;
    /**
     * Kept in kilobits per second: startEncoder multiplies it by 1000 for KEY_BIT_RATE (2000
     * becomes 2,000,000 bps), and the output handlers derive the oversize-frame limit from it.
     */
    private int mBitrate;
    private int mFps;
    /**
     * Requested encode size, rounded up to a multiple of 4 on B2 and possibly swapped by
     * updateEncoder to follow the texture's orientation; mTargetWidth and mTargetHeight hold the
     * size the running codec was configured with, and updateEncoder rebuilds when the two pairs
     * differ.
     */
    private int mWidthIn;
    private int mHeightIn;
    private int mTargetWidth;
    private int mTargetHeight;
    /**
     * Native peer handle: uninit clears it to 0 from its caller's thread while output threads read
     * it before each procEncodedStream call, which is skipped once it is 0.
     */
    private volatile long mNativeObject = 0;
    private int mProfile;
    /**
     * A non-zero value turns on temporal layering in startEncoder (2 asks for three layers, other
     * values for two) and is also sent as the vendor non-reference-frame count.
     */
    private int mCodecPframeNum;
    /**
     * The values 1 and 2 each add a different vendor low-bitrate key in startEncoder; other values
     * add none.
     */
    private int mEnableLowBr;
    private boolean mEnableLtrf;
    /**
     * FIFO of input buffer indices reported by the codec in buffer mode, filled by
     * onInputBufferAvailable and drained by onFrame; every access holds listLock because those run
     * on different threads.
     */
    private LinkedList<Integer> indexList = null;
    private final ReentrantLock listLock = new ReentrantLock();
    /**
     * Replaced in init: VBR when isData is true, CBR otherwise.
     */
    private int mBitrateMode = MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CBR;
    // EGL
    private EglCore mEglCore = null;
    private WindowSurface mWindowSurface = null;
    private OffscreenSurface mOffScreenSurface = null;
    /**
     * Surface created by the codec in GL mode; eglUpdateSurface wraps it in mWindowSurface so that
     * swapBuffers feeds frames to the encoder.
     */
    private Surface mInputSurface = null;
    private FullFrameRect mFullFrameBlit = null;
    /**
     * Scratch matrices reused by getMatrixVideoP on every frame instead of allocating new arrays.
     */
    private float[] mDisplayProjectionMatrix = new float[16];
    private float[] mProjectionM = new float[16];
    private float[] mModelViewM = new float[16];
    /**
     * Looper thread that owns the EGL context: all GL drawing, EGL setup and teardown, and in GL
     * mode every encoder rebuild and parameter change run here, so none of them overlaps a draw.
     */
    private Handler mHandler = null;
    /**
     * Looper thread passed to MediaCodec.setCallback, so all codec callbacks arrive on it.
     */
    private Handler mEncCallbackHandler = null;
    /**
     * Handshake between a caller and a task posted to mHandler: the caller clears
     * mHandlerWaitNotified, the task sets it and calls notifyAll in finally, and the caller waits
     * on this monitor.
     */
    private final Object mHandlerWait = new Object();
    private boolean mHandlerWaitNotified = false;
    /**
     * Created only in buffer mode; output buffers are then copied and delivered on this thread
     * instead of the callback thread.
     */
    private Handler mEncodeHandler = null;
    /**
     * With 2, getMatrixVideoP scales the texture to cover the whole target and crops the overflow;
     * any other value fits the texture inside the target and leaves borders.
     */
    private int mAspectMode = 2;
    /**
     * mUseOpenGl is the mode the running codec was built for, and mUseOpenGlIn is the requested
     * one; startEncoder copies the latter into the former, and updateEncoder rebuilds when they
     * differ.
     */
    private boolean mUseOpenGl = false;
    /**
     * Frame time in 1/90 ms units (the fallback is System.currentTimeMillis() * 90); mLastTime
     * holds the value last sent as presentation time.
     */
    private long mCurrentTime = 0;
    private long mLastTime = 0;
    /**
     * EGL context of the frame producer; the encoder's own EglCore shares it so that textures
     * handed to processFrame can be sampled.
     */
    private EGLContext mSharedEglContext = null;
    /**
     * Guards started around encoder rebuilds and in processFrame's entry check.
     */
    private final Object mEglStreamLock = new Object();
    /**
     * Event counters used only to throttle and annotate log lines.
     */
    private int mInCount = 0;
    private int mInputBufferCount = 0;
    private int mBeforeProcCount = 0;
    private int mProcCount = 0;
    private int mOutCount = 0;
    private int mOutAvilibeCount = 0;
    private int mcReleaseCount = 0;
    private int mcReleaseFailCount = 0;
    /**
     * Created at 960x540 and 480x270 in eglInit and destroyed together in eglUninit.
     */
    private EglFrameBuffer mFrameBufferHalf = null;
    private EglFrameBuffer mFrameBufferQuarter = null;
    /**
     * When true, multiScaleTimes returns 1 whatever the sizes.
     */
    private boolean mEnableMipmap = false;
    private boolean mUseOpenGlIn;
    private static int mDeviceType = -1;// -1未初始化， 0， MOBILE， 1， IDEAHUB， 2， B2
    /**
     * Sent as the vendor scene-mode key in startEncoder; the constructor keeps the caller's value
     * only when it is 7, otherwise the value is 1.
     */
    private int mSenceMode = 1;
    /**
     * Last frame rate given to setRateInner, 30 by default; markoruseLTRFrameInner resends it with
     * every long-term-reference change.
     */
    private int lastFrameRate = 30;
    /**
     * mUseMoreLtr is the value requested through reinit; mInitUseMoreLtr records the value the
     * running codec was built with, and updateEncoder compares the two.
     */
    private boolean mUseMoreLtr = false;
    private boolean mInitUseMoreLtr = false;
    /**
     * Set once the first processFrame task has built EGL; reset by uninit and by the buffer-mode
     * reinit teardown, so the next frame builds EGL again.
     */
    private boolean isEGLCreated = false;
    /**
     * Texture kind of the latest frame; it picks the shader in eglInit and the vertical flip in
     * getMatrixVideoP.
     */
    private boolean mIsOes = false;
    private boolean mIsData = false;// 标识该流为数据直播（与会场直接内容的流），码率控制策略不同
    /**
     * Set when a sync-frame output is processed; a throttled key-frame request within 1000 ms of
     * it is ignored.
     */
    private long mLastKeyFrameTimeStamp = 0; // ms
    private long mLastKeyFrameRequestTimeStamp = 0; // ms
    private boolean mIsQComCodec = false;// 高通编码器标识
    private long generateIndex = 0;// 时间戳生成索引

    /**
     * Result of vendorCodecCheck; only VENDOR_QC changes behaviour, by setting mIsQComCodec.
     */
    public enum VENDOR {
        VENDOR_NONE, VENDOR_HISI, VENDOR_QC, VENDOR_EXYNOS
    }

    private VENDOR mCodecVendor = VENDOR.VENDOR_NONE;

    /**
     * Reports the mode of the running codec, which reinit and onEglContextChanged can change after
     * init.
     */
    public boolean isUsingGl() {
        return mUseOpenGl;
    }

    /**
     * Creates the encoder bound to a native object.
     * @param nativeObject is the C++ address of this object
     * @param sceneMode is scene mode
     */
    public KirinEncoder(long nativeObject, int sceneMode) {
        mNativeObject = nativeObject;
        // Any scene mode other than 7 collapses to 1; for example, 3 becomes 1.
        mSenceMode = sceneMode == 7 ? sceneMode : 1;
        LogUtils.i(TAG, "Enter KirinMediaCodecEncode:" + nativeObject);
    }

    /**
     * Builds the encoder's EGL state on the mHandler thread: an EglCore sharing mSharedEglContext,
     * a 180x180 offscreen surface made current so GL objects can be created before any window
     * surface exists, the blit program and two frame buffers. It must run before eglUpdateSurface
     * and is paired with eglUninit.
     */
    private void eglInit() {
        LogUtils.i(TAG, "kirinEncoder:" + this + ",Enter eglInit");
        mEglCore = new EglCore(mSharedEglContext, 1);
        mOffScreenSurface = new OffscreenSurface(mEglCore, 180, 180);
        mOffScreenSurface.makeCurrent();

        // The shader must match the producer's texture kind, TEXTURE_EXT for OES external textures
        // and TEXTURE_2D otherwise; processFrame sets mIsOes before this runs.
        if (mIsOes) {
            mFullFrameBlit = new FullFrameRect(new Texture2dProgram(Texture2dProgram.ProgramType.TEXTURE_EXT));
        } else {
            mFullFrameBlit = new FullFrameRect(new Texture2dProgram(Texture2dProgram.ProgramType.TEXTURE_2D));
        }

        mFrameBufferHalf = new EglFrameBuffer(960, 540, false);
        mFrameBufferQuarter = new EglFrameBuffer(480, 270, false);
        LogUtils.i(TAG, "kirinEncoder:" + this + ",leave eglInit");
    }

    /**
     * Releases in reverse order: GL objects first while the context is still current, then
     * detaches the context, then the offscreen surface and finally the EglCore; the null checks
     * make a second call do nothing.
     */
    private void eglUninit() {
        LogUtils.i(TAG, "kirinEncoder:" + this + ",Enter eglUninit");
        if (mFullFrameBlit != null) {
            mFullFrameBlit.release(true);
            mFullFrameBlit = null;
        }
        if (mFrameBufferHalf != null) {
            // Both frame buffers are created together in eglInit, so the quarter buffer is
            // released under the half buffer's check.
            mFrameBufferHalf.destroy();
            mFrameBufferQuarter.destroy();
            mFrameBufferHalf = null;
            mFrameBufferQuarter = null;
        }

        if (mEglCore != null) {
            mEglCore.makeNothingCurrent();
        }

        if (mOffScreenSurface != null) {
            mOffScreenSurface.release();
            mOffScreenSurface = null;
        }

        if (mEglCore != null) {
            mEglCore.release();
            mEglCore = null;
        }
        LogUtils.i(TAG, "kirinEncoder:" + this + ",leave elgUinit");
    }

    /**
     * Given the codec input surface, wraps it in a new WindowSurface and makes that current, so
     * draws go to the encoder. Given null, it makes the offscreen surface current before releasing
     * the window surface, so the context is never left current on a released surface; this branch
     * expects mWindowSurface to exist and must run before the codec that owns the surface is
     * stopped.
     */
    private void eglUpdateSurface(Surface window) {
        LogUtils.i(TAG, "kirinEncoder:" + this + ",eglUpdateSurface " + window);
        if (window != null) {
            mWindowSurface = new WindowSurface(mEglCore, window, false);
            mWindowSurface.makeCurrent();
        } else if (mOffScreenSurface != null) {
            mOffScreenSurface.makeCurrent();
            mWindowSurface.release();
            mWindowSurface = null;
        }
    }

    /**
     * write encoded buffer to native space
     * @param nativeObject      instance id
     * @param width             stream width
     * @param height            stream height
     * @param length            stream length
     * @param isIframe          stream is i frame
     * @param timestamp         stream timestamp
     */
    public native void procEncodedStream(long nativeObject, int width, int height, int length, boolean isIframe,
            long timestamp);

    /**
     * instance callback
     */
    @Override
    public void processFrame() {

    }

    /**
     * instance callback
     * @param context EGL context handler
     * @param isOes   texture type
     */
    @Override
    public void processFrame(final EGLContext context, final boolean isOes) {
        // Taken from the producer's mTimeStamp when that is non-zero, else from wall-clock
        // milliseconds times 90, so the unit is 1/90 ms; the posted task reads this field when it
        // runs.
        mCurrentTime = mTimeStamp != 0 ? mTimeStamp : System.currentTimeMillis() * 90;
        // Frames are dropped while started is false, which covers the time before init finishes
        // and every encoder rebuild.
        synchronized (mEglStreamLock) {
            if (!started) {
                return;
            }
        }

        // Cleared before posting, so the wait below is ended by this frame's task rather than by
        // an earlier one.
        synchronized (mHandlerWait) {
            mHandlerWaitNotified = false;
        }
        mBeforeProcCount++;
        if (mBeforeProcCount % PRINT_FRAME_INTERVAL == 1) {
            LogUtils.i(TAG, "kirinEncoder:" + this + ",encoder:" + encoder
                    + ",processTexture start inputFrame Count:" + mBeforeProcCount);
        }
        if (mHandler == null) {
            LogUtils.e(TAG, "kirinEncoder:" + this + ",encoder:" + encoder
                    + ",processTexture failed,mHandler is null");
            return;
        }
        // All GL work runs on the mHandler thread, which owns the EGL context; the calling thread
        // only waits for it.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                long startTime = 0;
                if (++mProcCount % PRINT_FRAME_INTERVAL == 1) {
                    startTime = System.currentTimeMillis();
                }
                // The first non-null producer context is adopted; a different one later triggers
                // the EGL rebuild below.
                if (mSharedEglContext == null) {
                    mSharedEglContext = context;
                }
                if (mSharedEglContext == null) {
                    LogUtils.e(TAG, "kirinEncoder:" + KirinEncoder.this + ",encoder:" + encoder
                            + ",processTexture mSharedEglContext is null");
                    return;
                }
                mIsOes = isOes;

                try {
                    // On the first frame: build EGL, attach the codec input surface, then let
                    // updateEncoder resize or reorient the codec to match the texture. On later
                    // frames: either rebuild EGL for a new producer context or only check for size
                    // changes.
                    if (!isEGLCreated) {
                        eglInit();
                        eglUpdateSurface(mInputSurface);
                        isEGLCreated = true;
                        updateEncoder();
                    } else {
                        if (mSharedEglContext != context) {
                            mSharedEglContext = context;
                            onEglContextChanged(context);
                        } else {
                            updateEncoder();
                        }
                    }
                    // 两帧时间戳相同时，后一帧时间戳加90，避免时间戳重复
                    if (mLastTime == mCurrentTime) {
                        // For example, two frames stamped 9000 are sent as 9000 and 9090.
                        mLastTime = mCurrentTime + 90;
                    } else {
                        mLastTime = mCurrentTime;
                    }

                    int texture = mTextureId;
                    // The window surface wraps the codec input surface, so its size is the codec's
                    // configured size; a zero side means the frame cannot be drawn and it is
                    // skipped.
                    mWindowSurface.makeCurrent();
                    int codecWidth = mWindowSurface.getWidth();
                    int codecHeight = mWindowSurface.getHeight();
                    if (codecWidth == 0 || codecHeight == 0) {
                        LogUtils.e(TAG, "kirinEncoder:" + KirinEncoder.this + ",encoder:" + encoder
                                + ",processFrame params error,targetWidth:" + codecWidth + ",targetHeight:"
                                + codecHeight);
                        return;
                    }
                    long swapTime = System.currentTimeMillis();
                    // The projection maps the texture's orientation and aspect onto the codec
                    // size; see getMatrixVideoP.
                    getMatrixVideoP(mDisplayProjectionMatrix, codecWidth, codecHeight);
                    GLES20.glViewport(0, 0, codecWidth, codecHeight);
                    mFullFrameBlit.drawFrame(texture, mDisplayProjectionMatrix, GlUtil.getIdentityMatrix());
                    // EGL presentation time is in nanoseconds. The mIsQComCodec path converts 1/90
                    // ms units exactly: 900 becomes 900 * 1000 / 9 * 100 = 10,000,000 ns (10 ms).
                    // The other path multiplies by 1000, giving 900,000.
                    if (mIsQComCodec) {
                        mWindowSurface.setPresentationTime(mLastTime * 1000 / 9 * 100);
                    } else {
                        mWindowSurface.setPresentationTime(mLastTime * 1000);
                    }

                    // swapBuffers submits the drawn frame to the encoder's input surface; the swap
                    // time is logged when it exceeds 30 ms.
                    mWindowSurface.swapBuffers();

                    GlUtil.checkGlError("draw done");
                    long swapCost = System.currentTimeMillis() - swapTime;
                    if (swapCost > 30) {
                        LogUtils.i(TAG, "kirinEncoder:" + KirinEncoder.this + ", swap time is too long, time is "
                                + swapCost);
                    }
                    if (mProcCount % PRINT_FRAME_INTERVAL == 1) {
                        LogUtils.i(TAG, "kirinEncoder:" + KirinEncoder.this + ",encoder:" + encoder
                                + ",processTexture inputFrame Count:" + mProcCount + ",use time:"
                                + (System.currentTimeMillis() - startTime));
                    }

                } catch (Exception e) {
                    LogUtils.e(TAG, "kirinEncoder:" + KirinEncoder.this + ",encoder:" + encoder
                            + ",processFrame post : failed message =" + e.getMessage());
                } finally {
                    // Always signals the waiting caller, even after an early return or an
                    // exception, so processFrame never waits past its timeout.
                    synchronized (mHandlerWait) {
                        mHandlerWaitNotified = true;
                        mHandlerWait.notifyAll();
                    }
                }
            }
        });

        // Waits at most one 100 ms slice: the loop sets the flag itself after the first wait, so a
        // slow render task cannot hold the producer longer.
        try {
            synchronized (mHandlerWait) {
                while (!mHandlerWaitNotified) {
                    mHandlerWait.wait(100);
                    mHandlerWaitNotified = true;
                }
            }
        } catch (InterruptedException e) {
            LogUtils.e(TAG, "kirinEncoder:" + this + ",encoder:" + encoder + ",processFrame wait interrupted");
        }
    }

    /**
     * Builds and starts a new codec from the current fields. It creates the format for mType, adds
     * profile, vendor and rate keys, registers the async callback, configures, creates the input
     * surface in GL mode and starts. Returns 0 on success, -1 or -2 when the H.264 or H.265 codec
     * cannot be created, and -3 when configure or start fails. Callers stop the previous codec
     * first and, in GL mode, rebind mWindowSurface to the new mInputSurface afterwards.
     */
    private int startEncoder() {
        LogUtils.i(TAG,
                "kirinEncoder:" + this + ",Enter startEncoder,deviceType:" + getDeviceType() + ",type:" + mType);
        // Applies the requested mode, so updateEncoder's mUseOpenGl == mUseOpenGlIn check passes
        // after a rebuild.
        mUseOpenGl = mUseOpenGlIn;
        // H.264
        if (mType == 0) {
            mediaFormat = MediaFormat.createVideoFormat("video/avc", mWidthIn, mHeightIn);

            // 设置profile
            if (mIsQComCodec || getDeviceType() == DEVICE_TYPE_B2) {
                LogUtils.i(TAG, "kirinEncoder:" + this + ",B2 only support AVCProfileBaseline");
                mediaFormat.setInteger(MediaFormat.KEY_PROFILE, MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline);
            } else {

                // mProfile uses the H.264 profile_idc numbers (66 Baseline, 77 Main, 100 High);
                // any other value leaves the profile to the codec. The mIsQComCodec path and B2
                // devices skip this switch and always get Baseline.
                switch (mProfile) {
                    case 66:
                        mediaFormat.setInteger(MediaFormat.KEY_PROFILE, MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline);
                        break;
                    case 77:
                        mediaFormat.setInteger(MediaFormat.KEY_PROFILE, MediaCodecInfo.CodecProfileLevel.AVCProfileMain);
                        break;
                    case 100:
                        mediaFormat.setInteger(MediaFormat.KEY_PROFILE, MediaCodecInfo.CodecProfileLevel.AVCProfileHigh);
                        break;
                    default:
                        break;
                }
            }
            // 设置level
            mediaFormat.setInteger(MediaFormat.KEY_LEVEL, MediaCodecInfo.CodecProfileLevel.AVCLevel3);

            // Vendor key added for every H.264 codec, whatever the device type.
            mediaFormat.setInteger("vendor.hisi.EnablePowerControlPerFrame", 1);

            try {
                encoder = MediaCodec.createEncoderByType("video/avc");
            } catch (IOException e) {
                LogUtils.e(TAG, "kirinEncoder:" + this + ",startEncoder. createEncoderByType failed");
                return -1;
            } catch (IllegalArgumentException e) {
                LogUtils.e(TAG, "kirinEncoder:" + this + ",startEncoder. invalid para");
                return -1;
            } catch (Exception e) {
                LogUtils.e(TAG, "kirinEncoder:" + this + ",startEncoder failed:" + e.getMessage());
                return -1;
            }
        }
        // H.265
        else if (mType == 1) {
            mediaFormat = MediaFormat.createVideoFormat("video/hevc", mWidthIn, mHeightIn);
            mediaFormat.setInteger(MediaFormat.KEY_PROFILE, MediaCodecInfo.CodecProfileLevel.HEVCProfileMain);
            mediaFormat.setInteger(MediaFormat.KEY_LEVEL, MediaCodecInfo.CodecProfileLevel.HEVCMainTierLevel1);
            // With LTR enabled, H.265 asks for 10 long-term reference frames.
            if (mEnableLtrf) {
                mediaFormat.setInteger("vendor.hisi.SetLTRFrameNum", 10);
            }
            try {
                encoder = MediaCodec.createEncoderByType("video/hevc");
            } catch (IOException e) {
                LogUtils.e(TAG, "kirinEncoder:" + this + ",startEncoder. createEncoderByType failed");
                return -2;
            } catch (IllegalArgumentException e) {
                LogUtils.e(TAG, "kirinEncoder:" + this + ",startEncoder, invalid para2");
                return -2;
            } catch (Exception e) {
                LogUtils.e(TAG, "kirinEncoder:" + this + ",startEncoder failed:" + e.getMessage());
                return -2;
            }
        }
        // VBR for data streams and CBR otherwise, as chosen in init.
        mediaFormat.setInteger(MediaFormat.KEY_BITRATE_MODE, mBitrateMode);

        if (getDeviceType() != DEVICE_TYPE_B2) {
            // Vendor key names differ by platform version: from Android P on, or whenever LTR is
            // enabled, the vendor.hisi names and mSenceMode are used; otherwise the older HISIExt
            // names are used, with the scene mode fixed at 1.
            if (mEnableLtrf || Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                mediaFormat.setInteger(VENDOR_KEY_VTMODE, mSenceMode);
                mediaFormat.setInteger("vendor.hisi.NoneRefFrameNum", mCodecPframeNum);
            } else {
                mediaFormat.setInteger("HISIExt-enc-vtMode", 1);
                mediaFormat.setInteger("HISIExt-IpPmode", mCodecPframeNum);
            }
            LogUtils.i(TAG, "kirinEncoder:" + this + ",startEncoder mEnableLowBr=" + mEnableLowBr);
            // 1 and 2 choose between two different low-bitrate keys; other values add neither key.
            if (mEnableLowBr == 1) {
                mediaFormat.setInteger(VENDOR_KEY_LOWBITRATE, 0);
            } else if (mEnableLowBr == 2) {
                LogUtils.i(TAG, "HME_setLowBitRate Feature 2. ");
                mediaFormat.setInteger(VENDOR_KEY_SETLOWBITRATE, 0);
            }

            // 三路SVC RC
            mediaFormat.setInteger(CODEC_ENC_SVC_RC, 1);
            // Set together with CODEC_ENC_SVC_RC for every non-B2 device.
            mediaFormat.setInteger(CODEC_ENC_TRIPLE_SVC, 1);
            mediaFormat.setInteger(CODEC_ENC_RATECTRL, 1);

            // 麒麟流媒体业务专用参数，仅在流媒体场景下打开
            if (mIsData) {
                LogUtils.i(TAG, "kirinEncoder:" + this + ",open CODEC_ENC_AUX_PAGEDETECT");
                mediaFormat.setInteger(CODEC_ENC_AUX_PAGEDETECT, 1);
            }
        }

        // Uses Android's generic temporal-layering schema: pNum 2 asks for three layers
        // (android.generic.3), and any other non-zero value asks for two.
        if (mCodecPframeNum != 0) {
            mediaFormat.setString(MediaFormat.KEY_TEMPORAL_LAYERING,
                    mCodecPframeNum == 2 ? "android.generic.3" : "android.generic.2");
        }
        // mBitrate is in kbps, so 2000 becomes 2,000,000 bps. The I-frame interval is 1800
        // seconds, so key frames come almost only from explicit requests.
        mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, mBitrate * 1000);
        mediaFormat.setInteger(MediaFormat.KEY_FRAME_RATE, mFps);
        mediaFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 60 * 30);
        if (mUseOpenGl) {
            mediaFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT,
                    MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        } else {
            mediaFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT,
                    MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible);
        }

        // setCallback must precede configure to put MediaCodec into asynchronous mode, and
        // addAsyncCallback uses encoder, so it must also follow codec creation.
        addAsyncCallback();

        try {
            // More-LTR is used only on mobile devices: the flag goes into the format, and a
            // maximum LTR frame count of 10 is set right after configure.
            if (mUseMoreLtr && getDeviceType() == DEVICE_TYPE_MOBILE) {
                mediaFormat.setInteger(VENDOR_USE_MORELTRF, 1);
                LogUtils.i(TAG, "mediacodec:encoder configure：" + mediaFormat.toString());
                encoder.configure(mediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);

                Bundle bundle = new Bundle();
                bundle.putInt(VENDOR_KEY_SETMAXLTRFFRAMENUM, 10);
                Log.i(TAG, "setUseMoreLTR.");
                LogUtils.i(TAG, "mediacodec:encoder Parameters：" + bundle.toString());
                encoder.setParameters(bundle);
            } else {
                encoder.configure(mediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            }

            // createInputSurface is only valid between configure and start; any previous surface
            // is released first because it belonged to the old codec.
            if (mUseOpenGl) {
                if (mInputSurface != null) {
                    mInputSurface.release();
                }
                mInputSurface = encoder.createInputSurface();
            }
            // Reads back what the codec accepted; a result other than the requested layer count
            // with '+0' (no bidirectional layers) is only logged and not treated as a failure.
            if (mCodecPframeNum != 0) {
                MediaFormat thisMediaFormat = encoder.getOutputFormat();
                String temporalLayers = thisMediaFormat.getString(MediaFormat.KEY_TEMPORAL_LAYERING);
                if (temporalLayers == null) {
                    LogUtils.w(TAG, "kirinEncoder:" + KirinEncoder.this
                            + ",startEncoder. Encoder does not support temporal layering");
                } else {
                    String value2 = (mCodecPframeNum == 2) ? "android.generic.3+0" : "android.generic.2+0";
                    if (!temporalLayers.contentEquals(value2)) {
                        LogUtils.w(TAG, "kirinEncoder:" + KirinEncoder.this
                                + ",startEncoder. KEY_TEMPORAL_LAYERING doesn't equal"
                                + ((mCodecPframeNum == 2) ? "android.generic.3+0" : "android.generic.2+0"));
                    }
                }
            }
            encoder.start();
        } catch (Exception e) {
            LogUtils.e(TAG, "kirinEncoder:" + this + ",startEncoder. configure|start failed");
            return -3;
        }
        LogUtils.i(TAG, "kirinEncoder:" + this + ",encoder:" + encoder + ",startEncoder success");
        return 0;
    }

    /**
     * Stops and releases the codec and drops the queued input indices, which belonged to that
     * codec. Any failure, including a null encoder, is only logged, and the result is always 0.
     */
    private int stopEncoder() {
        LogUtils.i(TAG, "kirinEncoder:" + this + ",Enter stopEncoder:" + encoder);
        // release encoder
        try {
            encoder.stop();
            encoder.release();
            encoder = null;
            listLock.lock();
            try {
                indexList.clear();
            } finally {
                listLock.unlock();
            }
        } catch (Exception e) {
            LogUtils.e(TAG, "kirinEncoder:" + this + ",stopEncoder failed");
        }

        LogUtils.i(TAG, "kirinEncoder:" + this + ",stopEncoder finish");
        return 0;
    }

    /**
     * init encoder instance
     * @param codecType          encoder type
     * @param widthIn            frame width
     * @param heightIn           frame height
     * @param bitrate            encoder bitrate
     * @param fpsIn              encoder frame rate
     * @param pProfile           encoder profile
     * @param pNum               encoder pNum
     * @param enableLTRF         isEnableLTRF or not
     * @param enableLowBr        isLowBitRate or not
     * @param useOpenGl          is useOpenGL mode
     * @param isData             is data capture
     * @return init successs or failed result
     */
    public int init(final int codecType, final int widthIn, final int heightIn, final int bitrate, final int fpsIn,
            final int pProfile, final int pNum, final boolean enableLTRF, int enableLowBr, final boolean useOpenGl,
            boolean isData) {
        // Stores the parameters, starts the looper threads, waits for their handlers and starts
        // the codec. Returns 0 on success or when already started, -10 if the buffers cannot be
        // allocated, -11 if the handlers are not ready within about 1 s, or startEncoder's error
        // code; started becomes true only on full success.
        mUseOpenGl = useOpenGl;
        mUseOpenGlIn = useOpenGl;
        mIsData = isData;
        // These three fields change even when the call then returns early because the encoder is
        // already started.
        mBitrateMode = mIsData ? MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_VBR
                : MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CBR;

        int width = widthIn;
        int height = heightIn;
        // B2 sizes are rounded up to a multiple of 4: 1366 becomes ceil(341.5) * 4 = 1368.
        if (getDeviceType() == DEVICE_TYPE_B2) {
            width = (int) Math.ceil(width * 1.0 / 4) * 4;
            height = (int) Math.ceil(height * 1.0 / 4) * 4;
        }

        LogUtils.i(TAG, "kirinEncoder:" + this + ",Enter init. width:" + width + ", height:" + height + ", bitrate:"
                + bitrate + ", fps:" + fpsIn + ", profile:" + pProfile + ", pNum:" + pNum + ", enableLTRF:"
                + enableLTRF
                + ", lowBR:" + enableLowBr + ", useOpenGl:" + useOpenGl + ",isData:" + isData);

        if (started) {
            return 0;
        }
        // Sets mIsQComCodec, which changes the presentation-time conversion in processFrame and
        // the timestamp rewrite in onFrame.
        getVendorCodec();
        try {
            streamBuffer = ByteBuffer.allocateDirect(ENC_OUT_BUFFER_SIZE);
            mSpsBuffer = ByteBuffer.allocateDirect(SPS_BUFFER_SIZE);
            mSpsBuffer.rewind();
        } catch (IllegalArgumentException e) {
            LogUtils.e(TAG, "Allocate buffer failed");
            mSpsBuffer = null;

            // allocate spsBuffer failed，return -10
            return -10;
        }
        indexList = new LinkedList<Integer>();
        streamBuffer.rewind();
        mType = codecType;
        mWidthIn = width;
        mHeightIn = height;
        mBitrate = bitrate;
        mFps = fpsIn;
        mProfile = pProfile;
        mCodecPframeNum = pNum;
        mEnableLtrf = enableLTRF;
        mEnableLowBr = enableLowBr;
        mTargetWidth = width;
        mTargetHeight = height;

        // Each looper thread publishes its Handler from its own run method; the polling loop below
        // waits for those assignments.
        Thread thread = new Thread() {
            @Override
            public void run() {
                Looper.prepare();
                mHandler = new Handler();
                Looper.loop();
            }
        };
        thread.setName("EncInputHandler");
        thread.setPriority(Thread.MAX_PRIORITY);
        thread.start();

        Thread thread1 = new Thread() {
            @Override
            public void run() {
                Looper.prepare();
                mEncCallbackHandler = new Handler();
                Looper.loop();
            }
        };
        thread1.setName("EncCallbackHandler");
        thread1.setPriority(Thread.MAX_PRIORITY);
        thread1.start();

        // Only buffer mode gets an output thread; in GL mode output buffers are handled on the
        // callback thread.
        if (!mUseOpenGl) {
            Thread thread2 = new Thread() {
                @Override
                public void run() {
                    Looper.prepare();
                    mEncodeHandler = new Handler();
                    Looper.loop();
                }
            };
            thread2.setName("EncOutPutHandler");
            thread2.setPriority(Thread.MAX_PRIORITY);
            thread2.start();
        }

        // 等待子线程的handler创建完成，未创建则不继续运行
        final int threadMaxLoopTime = 100;
        // Polls every 10 ms, up to 100 times (about 1 s), for the input and callback handlers.
        int count = 0;
        while (count < threadMaxLoopTime) {
            if (mHandler != null && mEncCallbackHandler != null) {
                break;
            }
            try {
                // sleep 10 ms
                Thread.sleep(10);
            } catch (InterruptedException e) {
                LogUtils.e(TAG, "sleep message =" + e.getMessage());
            }
            count++;
        }
        if (mHandler == null || mEncCallbackHandler == null) {
            LogUtils.e(TAG, "Create handler failed");
            return -11;
        }
        if (!mUseOpenGl) {
            int count1 = 0;
            while (count1 < threadMaxLoopTime) {
                if (mEncodeHandler != null) {
                    break;
                }
                try {
                    // sleep 10 ms
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    LogUtils.e(TAG, "sleep message =" + e.getMessage());
                }
                count1++;
            }

            if (mEncodeHandler == null) {
                LogUtils.i(TAG, "kirinEncoder:" + this + ",Create mEncodeHandler failed");
                return -11;
            }
        }
        // The codec is started only once the callback handler exists, because addAsyncCallback
        // passes that handler to setCallback.
        int result = startEncoder();
        if (result != 0) {
            return result;
        }

        started = true;
        return 0;
    }

    /**
     * add meidacodec aynchronus callback
     */
    private void addAsyncCallback() {
        LogUtils.i(TAG, "kirinEncoder:" + this + ",Enter addAsyncCallback.");
        // Every callback below is delivered on mEncCallbackHandler's thread.
        encoder.setCallback(new MediaCodec.Callback() {
            @Override
            public void onInputBufferAvailable(MediaCodec mediaCodec, int index) {
                // In GL mode input comes through the surface, so indices are ignored; in buffer
                // mode they queue for onFrame. The encoder check under listLock keeps late indices
                // from a stopped codec out of the list that stopEncoder has just cleared.
                mInputBufferCount++;
                if (mInputBufferCount % PRINT_FRAME_INTERVAL == 1) {
                    LogUtils.i(TAG, "kirinEncoder:" + KirinEncoder.this + ",encoder:" + encoder
                            + ",onInputBufferAvailable, input frame Count:" + mInputBufferCount);
                }
                if (!mUseOpenGl) {
                    listLock.lock();
                    try {
                        if (encoder != null) {
                            indexList.add(index);
                        }
                    } finally {
                        listLock.unlock();
                    }
                }
            }

            @Override
            public void onOutputBufferAvailable(MediaCodec mc, final int index, final MediaCodec.BufferInfo info) {
                mOutAvilibeCount++;
                if (mOutAvilibeCount % PRINT_FRAME_INTERVAL == 1) {
                    LogUtils.i(TAG, "kirinEncoder:" + KirinEncoder.this + ",encoder:" + encoder + "w:" + mTargetWidth
                            + ",h:" + mTargetHeight + ",onOutputBufferAvailable count:" + mOutAvilibeCount);
                }
                // Buffer mode hands the work to mEncodeHandler; GL mode processes the buffer right
                // here on the callback thread.
                if (!mUseOpenGl) {
                    detailOutputBufferAvailable(mc, index, info);
                } else {
                    detailOutputBufferAvailableSync(mc, index, info);
                }
            }

            @Override
            public void onError(MediaCodec codec, MediaCodec.CodecException ex) {
                LogUtils.e(TAG, "kirinEncoder:" + KirinEncoder.this + ",encoder:" + encoder + ", callback error:"
                        + ex.getMessage());
                // Only this one error code triggers a rebuild; every other error is only logged.
                final int intervalOfError = -2147479543;
                if (ex.getErrorCode() == intervalOfError) {
                    restartEncoder();
                }
            }

            @Override
            public void onOutputFormatChanged(MediaCodec codec, MediaFormat format) {

            }
        }, mEncCallbackHandler);
    }

    /**
     * Output path for buffer mode. It bails out, still returning the buffer to the codec, when the
     * encoder is gone or the output thread is missing. Otherwise it posts a task that appends the
     * buffer to streamBuffer and releases it; for media frames the task then passes the assembled
     * length, the key-frame flag and the timestamp to procEncodedStream.
     */
    private void detailOutputBufferAvailable(final MediaCodec mc, final int index,
            MediaCodec.BufferInfo info) {
        if (encoder == null) {
            LogUtils.e(TAG, "kirinEncoder:" + this + ",encoder is null");
            // Every output buffer must go back to the codec through releaseOutputBuffer, even when
            // it is dropped, or the codec runs out of output buffers.
            if (mc != null) {
                try {
                    mc.releaseOutputBuffer(index, false);
                } catch (Exception e) {
                    LogUtils.e(TAG, "detailOutputBufferAvailable: " + e.getMessage());
                }
                mcReleaseCount++;
                if (mcReleaseCount % PRINT_FRAME_INTERVAL == 1) {
                    LogUtils.i(TAG, "kirinEncoder:" + KirinEncoder.this + ",encoder:" + encoder
                            + ",releaseOutputBuffer success count:" + mcReleaseCount + ",failed count:"
                            + mcReleaseFailCount);
                }
            } else {
                LogUtils.i(TAG, "kirinEncoder:" + KirinEncoder.this + ",encoder:" + encoder
                        + ",releaseOutputBuffer failed,mc is null,failed count:" + ++mcReleaseFailCount);
            }
            return;
        }
        if (mEncodeHandler == null) {
            LogUtils.e(TAG, "kirinEncoder:" + this + ",encoder:" + encoder
                    + ",detailOutputBufferAvailable failed,mEncodeHandler is null");
            if (mc != null) {
                try {
                    mc.releaseOutputBuffer(index, false);
                } catch (Exception e) {
                    LogUtils.e(TAG, "detailOutputBufferAvailable: " + e.getMessage());
                }
                mcReleaseCount++;
                if (mcReleaseCount % PRINT_FRAME_INTERVAL == 1) {
                    LogUtils.i(TAG, "kirinEncoder:" + KirinEncoder.this + ",encoder:" + encoder
                            + ",releaseOutputBuffer success count:" + mcReleaseCount + ",failed count:"
                            + mcReleaseFailCount);
                }
            } else {
                LogUtils.i(TAG, "kirinEncoder:" + KirinEncoder.this + ",encoder:" + encoder
                        + ",releaseOutputBuffer failed,mc is null,failed count:" + ++mcReleaseFailCount);
            }
            return;
        }
        mEncodeHandler.post(new Runnable() {
            @Override
            public void run() {
                boolean keyFrameFlag = false;

                try {
                    // Checked again on the output thread, because stopEncoder or uninit may have
                    // run between posting and running.
                    if (encoder == null || mc == null) {
                        LogUtils.e(TAG, "kirinEncoder:" + KirinEncoder.this + ",encoder is null");
                        return;
                    }
                    if (!started) {
                        LogUtils.e(TAG, "kirinEncoder:" + KirinEncoder.this + ",encoder is not started");
                        return;
                    }

                    ByteBuffer outBuffer = mc.getOutputBuffer(index);
                    // Flags are compared for equality, so a buffer carrying more than one flag
                    // takes the last branch. After the put, outBuffer's position sits at its
                    // limit; flip rewinds it, so the same config bytes can be copied into
                    // mSpsBuffer as well.
                    if (info.flags == MediaCodec.BUFFER_FLAG_CODEC_CONFIG) {
                        // 配置数据保留在streamBuffer中，随下一帧一起送出
                        streamBuffer.put(outBuffer);
                        mSpsBuffer.clear();
                        outBuffer.flip();
                        mSpsBuffer.put(outBuffer);
                        return;
                    } else if (info.flags == MediaCodec.BUFFER_FLAG_SYNC_FRAME) {
                        keyFrameFlag = true;
                        mLastKeyFrameTimeStamp = System.currentTimeMillis();
                        if (streamBuffer.position() == 0) {
                            mSpsBuffer.flip();
                            streamBuffer.put(mSpsBuffer);
                        }
                        streamBuffer.put(outBuffer);
                    } else {
                        streamBuffer.put(outBuffer);
                    }
                } catch (Exception e) {
                    LogUtils.e(TAG, "kirinEncoder:" + KirinEncoder.this + ",onOutputBufferAvailable failed");
                    streamBuffer.clear();
                    return;
                } finally {
                    if (mc != null) {
                        try {
                            mc.releaseOutputBuffer(index, false);
                        } catch (Exception e) {
                            LogUtils.e(TAG, "post: " + e.getMessage());
                        }
                        mcReleaseCount++;
                        if (mcReleaseCount % PRINT_FRAME_INTERVAL == 1) {
                            LogUtils.i(TAG, "kirinEncoder:" + KirinEncoder.this + ",encoder:" + encoder
                                    + ",releaseOutputBuffer success count:" + mcReleaseCount + ",failed count:"
                                    + mcReleaseFailCount + ",diff:" + (mProcCount - mcReleaseCount));
                        }
                    } else {
                        LogUtils.i(TAG, "kirinEncoder:" + KirinEncoder.this + ",encoder:" + encoder
                                + ",releaseOutputBuffer failed,mc is null,failed count:" + ++mcReleaseFailCount);
                    }
                }

                //*  p帧比i帧还大，则丢弃这一帧，请求一个关键帧，以期优化此问题
                if (mIsData && !keyFrameFlag && streamBuffer.position() >= mBitrate * 1024 / 8 && mBitrate > 0) {
                    LogUtils.i(TAG, "kirinEncoder:" + KirinEncoder.this + ",encoder:" + encoder
                            + ",p frame is too large:" + streamBuffer.position() + ",bitRate:" + mBitrate
                            + ", drop it and request a Key frame");
                    streamBuffer.clear();
                    requestKeyFrame(false);
                    return;
                }


                int validLength = 0;
                try {
                    // flip turns the written bytes into the readable range starting at 0, so
                    // validLength is the frame size, including any config prefix.
                    streamBuffer.flip();
                    validLength = streamBuffer.limit() - streamBuffer.position();
                } catch (Exception e) {
                    LogUtils.e(TAG, "kirinEncoder:" + KirinEncoder.this + ",encoder:" + encoder + ", flip exception");
                }

                // Skipped once uninit has cleared mNativeObject or while the encoder is stopped;
                // the clear below still resets the buffer for the next frame.
                if (mNativeObject != 0 && started) {
                    procEncodedStream(mNativeObject, mTargetWidth, mTargetHeight, validLength, keyFrameFlag,
                            info.presentationTimeUs);
                }

                streamBuffer.clear();
            }
        });
    }

    /**
     * GL-mode twin of detailOutputBufferAvailable, run directly on the callback thread. Unlike the
     * buffer-mode path, it lets codec-config buffers through while started is false, so config
     * emitted by a rebuild, before updateEncoder or restartEncoder sets started again, is still
     * captured.
     */
    private void detailOutputBufferAvailableSync(final MediaCodec mc, final int index,
            final MediaCodec.BufferInfo info) {
        if (encoder == null) {
            LogUtils.e(TAG, "kirinEncoder:" + this + ",encoder is null");
            if (mc != null) {
                try {
                    mc.releaseOutputBuffer(index, false);
                } catch (Exception e) {
                    LogUtils.e(TAG, "detailOutputBufferAvailableSync: " + e.getMessage());
                }
                mcReleaseCount++;
                if (mcReleaseCount % PRINT_FRAME_INTERVAL == 1) {
                    LogUtils.i(TAG, "kirinEncoder:" + KirinEncoder.this + ",encoder:" + encoder
                            + ",releaseOutputBuffer success count:" + mcReleaseCount + ",failed count:"
                            + mcReleaseFailCount);
                }
            } else {
                LogUtils.i(TAG, "kirinEncoder:" + KirinEncoder.this + ",encoder:" + encoder
                        + ",releaseOutputBuffer failed,mc is null,failed count:" + mcReleaseFailCount);
            }
            return;
        }
        boolean keyFrameFlag = false;

        try {
            if (mc == null) {
                LogUtils.e(TAG, "kirinEncoder:" + KirinEncoder.this + ",encoder is null");
                return;
            }
            if (!started && info.flags != MediaCodec.BUFFER_FLAG_CODEC_CONFIG) {
                LogUtils.e(TAG, "kirinEncoder:" + KirinEncoder.this + ",encoder is not started");
                return;
            }

            ByteBuffer outBuffer = mc.getOutputBuffer(index);
            if (info.flags == MediaCodec.BUFFER_FLAG_CODEC_CONFIG) {
                // 配置数据保留在streamBuffer中，随下一帧一起送出
                streamBuffer.put(outBuffer);
                mSpsBuffer.clear();
                outBuffer.flip();
                mSpsBuffer.put(outBuffer);
                return;
            } else if (info.flags == MediaCodec.BUFFER_FLAG_SYNC_FRAME) {
                keyFrameFlag = true;
                mLastKeyFrameTimeStamp = System.currentTimeMillis();
                if (streamBuffer.position() == 0) {
                    mSpsBuffer.flip();
                    streamBuffer.put(mSpsBuffer);
                }
                streamBuffer.put(outBuffer);
            } else {
                streamBuffer.put(outBuffer);
            }
        } catch (Exception e) {
            LogUtils.e(TAG, "kirinEncoder:" + KirinEncoder.this + ",onOutputBufferAvailable failed");
            streamBuffer.clear();
            return;
        } finally {
            if (mc != null) {
                try {
                    mc.releaseOutputBuffer(index, false);
                } catch (Exception e) {
                    LogUtils.e(TAG, "detailOutputBufferAvailableSync: " + e.getMessage());
                }
                mcReleaseCount++;
                if (mcReleaseCount % PRINT_FRAME_INTERVAL == 1) {
                    LogUtils.i(TAG, "kirinEncoder:" + KirinEncoder.this + ",encoder:" + encoder
                            + ",releaseOutputBuffer success count:" + mcReleaseCount + ",failed count:"
                            + mcReleaseFailCount + ",diff:" + (mProcCount - mcReleaseCount));
                }
            } else {
                LogUtils.i(TAG, "kirinEncoder:" + KirinEncoder.this + ",encoder:" + encoder
                        + ",releaseOutputBuffer failed,mc is null,failed count:" + ++mcReleaseFailCount);
            }
        }

        //*  p帧比i帧还大，则丢弃这一帧，请求一个关键帧，以期优化此问题

        if (mIsData && !keyFrameFlag && streamBuffer.position() >= mBitrate * 1024 / 8 && mBitrate > 0) {
            LogUtils.i(TAG, "kirinEncoder:" + KirinEncoder.this + ",encoder:" + encoder + ",p frame is too large:"
                    + streamBuffer.position() + ",bitRate:" + mBitrate + ", drop it and request a Key frame");
            streamBuffer.clear();
            requestKeyFrame(false);
            return;
        }


        int validLength = 0;
        try {
            streamBuffer.flip();
            validLength = streamBuffer.limit() - streamBuffer.position();
        } catch (Exception e) {
            LogUtils.e(TAG, "kirinEncoder:" + KirinEncoder.this + ",encoder:" + encoder + ", flip exception");
        }

        if (mNativeObject != 0 && started) {
            procEncodedStream(mNativeObject, mTargetWidth, mTargetHeight, validLength, keyFrameFlag,
                    info.presentationTimeUs);
        }

        streamBuffer.clear();
    }

    /**
     * Rebuilds the codec on the mHandler thread so that it cannot overlap a draw: detach the
     * window surface from the old input surface, stop, start, reattach to the new input surface,
     * then publish started under mEglStreamLock. The current size and mode fields are reused
     * unchanged.
     */
    private void restartEncoder() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                eglUpdateSurface(null);
                stopEncoder();
                int result = startEncoder();
                eglUpdateSurface(mInputSurface);
                synchronized (mEglStreamLock) {
                    started = (result == 0);
                }
            }
        });
    }

    @Override
    public int onEglContextChanged(EGLContext context, boolean enableMipmap) {
        // Switches to a new producer context. For the same context it does nothing and returns 0;
        // for null it returns -1. Otherwise it stops frames, then either tears down EGL on
        // mHandler (GL mode) or rebuilds the codec in GL mode on the calling thread (buffer mode),
        // and finally posts an EGL rebuild. Both posts go to the same looper, so teardown runs
        // before the rebuild.
        LogUtils.i(TAG, "kirinEncoder:" + this + ",enter onEglContextChanged");

        if (mSharedEglContext == context) {
            return 0;
        }
        if (context == null) {
            LogUtils.e(TAG, "kirinEncoder:" + this + ",context is null!");
            return -1;
        }
        started = false;
        mSharedEglContext = context;
        mEnableMipmap = enableMipmap;

        if (mUseOpenGl) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        eglUpdateSurface(null);
                        eglUninit();
                    } catch (Exception e) {
                        LogUtils.e(TAG, "kirinEncoder:" + KirinEncoder.this
                                + ",processFrame post : failed message =" + e.getMessage());
                    }
                }
            });
        } else {
            // A buffer-mode encoder has no input surface, so it is restarted in GL mode to get one
            // before EGL is built on it.
            mUseOpenGl = true;
            mUseOpenGlIn = true;
            stopEncoder();
            startEncoder();
        }

        if (mSharedEglContext != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        eglInit();
                        eglUpdateSurface(mInputSurface);
                        isEGLCreated = true;
                        // started becomes true only after the window surface is bound, so no frame
                        // is drawn against half-built EGL state.
                        started = true;
                    } catch (Exception e) {
                        LogUtils.e(TAG, "kirinEncoder:" + KirinEncoder.this
                                + ",processFrame post : failed message =" + e.getMessage());
                    }
                }
            });
        }
        return 0;
    }

    /**
     * rebuild the EGL environment on the current thread for a new shared context
     * @param context new shared EGL context
     */
    private void onEglContextChanged(EGLContext context) {
        // Runs inside a processFrame task, already on the mHandler thread, so the EGL rebuild
        // happens inline; any failure is only logged.
        LogUtils.i(TAG, "kirinEncoder:" + this + ",enter onEglContextChanged");
        try {
            eglUpdateSurface(null);
            eglUninit();
            eglInit();
            eglUpdateSurface(mInputSurface);
        } catch (Exception e) {
            LogUtils.e(TAG, "kirinEncoder:" + this + ",processFrame post : failed message =" + e.getMessage());
        }
    }

    /**
     * Builds the MVP matrix for drawing the texture into a targetWidth x targetHeight viewport: an
     * orthographic projection in pixels, and a model-view that centres, flips, rotates by
     * mOrientation and scales to resX by resY. With mAspectMode 2 the texture covers the viewport:
     * 1280x720 into 640x480 gives 1280*480 > 640*720, so resX = 1280*480/720 ≈ 853 and resY = 480,
     * and the sides are cropped. Other modes fit it instead: resX = 640 and resY = 360, leaving
     * bands.
     */
    private void getMatrixVideoP(float[] matrix, int targetWidth, int targetHeight) {
        int initWidth = targetWidth;
        int initHeight = targetHeight;
        float resX;
        float resY;

        // At 90 or 270 degrees the texture's width lies along the target's height, so these
        // comparisons use initWidth and initHeight swapped.
        if ((mOrientation % 180) != 0) {
            // 由于横竖屏的问题，导致texture的尺寸需要调整
            if (mAspectMode == 2) {
                if ((mTextureWidth * initWidth) > (initHeight * mTextureHeight)) {
                    resX = (float) (mTextureWidth * initWidth) / mTextureHeight;
                    resY = initWidth;
                } else {
                    resX = initHeight;
                    resY = (float) (mTextureHeight * initHeight) / mTextureWidth;
                }
            } else {
                if ((mTextureWidth * initWidth) <= (initHeight * mTextureHeight)) {
                    resX = (float) (mTextureWidth * initWidth) / mTextureHeight;
                    resY = initWidth;
                } else {
                    resX = initHeight;
                    resY = (float) (mTextureHeight * initHeight) / mTextureWidth;
                }
            }
        } else {
            if (mAspectMode == 2) {
                if ((mTextureWidth * initHeight) > (initWidth * mTextureHeight)) {
                    resX = (float) (mTextureWidth * initHeight) / mTextureHeight;
                    resY = initHeight;
                } else {
                    resX = initWidth;
                    resY = (float) (mTextureHeight * initWidth) / mTextureWidth;
                }
            } else {
                if ((mTextureWidth * initHeight) <= (initWidth * mTextureHeight)) {
                    resX = (float) (mTextureWidth * initHeight) / mTextureHeight;
                    resY = initHeight;
                } else {
                    resX = initWidth;
                    resY = (float) (mTextureHeight * initWidth) / mTextureWidth;
                }
            }
        }

        // Pixel-space projection with the origin at the lower left; the quad is then moved to the
        // viewport centre before rotation and scaling.
        Matrix.orthoM(mProjectionM, 0, 0, initWidth, 0, initHeight, -1.0f, 1.0f);
        Matrix.setIdentityM(mModelViewM, 0);
        Matrix.translateM(mModelViewM, 0, initWidth / 2.0f, initHeight / 2.0f, 0f);

        // Mobile devices drawing 2D textures draw unflipped; every other case rotates 180 degrees
        // about X, which flips the image vertically.
        if (getDeviceType() == DEVICE_TYPE_MOBILE && !mIsOes) {
            Matrix.rotateM(mModelViewM, 0, 0, 1.f, 0f, 0f);
        } else {
            Matrix.rotateM(mModelViewM, 0, 180, 1.f, 0f, 0f);
        }

        Matrix.rotateM(mModelViewM, 0, mOrientation, 0f, 0f, 1.f);
        // Scaling by half of resX and resY makes a quad spanning -1 to 1 cover resX by resY
        // pixels.
        Matrix.scaleM(mModelViewM, 0, resX / 2.0f, resY / 2.0f, 1.0f);
        Matrix.multiplyMM(matrix, 0, mProjectionM, 0, mModelViewM, 0);
    }

    /**
     * number of downscale steps needed from the source size to the target size
     */
    private int multiScaleTimes(int srcWidth, int srcHeight, int dstWidth, int dstHeight) {
        // With mipmapping on, no extra downscale steps are used, so the result is 1.
        if (mEnableMipmap) {
            return 1;
        }
        // Both sizes are put in landscape order so that portrait and landscape compare alike.
        if (srcWidth < srcHeight) {
            int temp = srcHeight;
            srcHeight = srcWidth;
            srcWidth = temp;
        }
        if (dstWidth < dstHeight) {
            int temp = dstHeight;
            dstHeight = dstWidth;
            dstWidth = temp;
        }
        // Only sources of at least 1280x720 get extra steps, and the smaller rounded-up ratio
        // decides. 1920x1080 to 480x270 gives ratios 4 and 4, so 2 steps; 1920x1080 to 320x180
        // gives 6 and 6, so 3 steps.
        if (srcWidth >= 1280 && srcHeight >= 720) {
            int scaleX = (srcWidth + dstWidth - 1) / dstWidth;
            int scaleY = (srcHeight + dstHeight - 1) / dstHeight;
            if (scaleX >= scaleY) {
                scaleX = scaleY;
            }
            if (scaleX > 4) {
                return 3;
            }
            if (scaleX > 2) {
                return 2;
            }
        }
        return 1;
    }

    /**
     * Called for each GL frame on the mHandler thread to match the codec to the texture. It
     * orients mWidthIn and mHeightIn like the texture, then rebuilds only if the size or the
     * requested mode changed, or if more-LTR was switched from off to on. Returns 0 when nothing
     * changes, else startEncoder's result.
     */
    private int updateEncoder() {
        int targetWidth = mTextureWidth;
        int targetHeight = mTextureHeight;

        // A rotated texture is compared with its width and height swapped.
        if ((mOrientation % 180) != 0) {
            int temp = targetWidth;
            targetWidth = targetHeight;
            targetHeight = temp;
        }
        boolean textureLongger = targetWidth >= targetHeight;
        boolean streamLonger = mWidthIn >= mHeightIn;
        // Swaps the stream to the texture's orientation. Texture 720x1280 with stream 1280x720:
        // both checks differ, so the stream becomes 720x1280. With a square texture such as
        // 720x720, both texture flags are true and at most one check can disagree with the stream,
        // so there is no swap; the same holds for a square stream.
        if (textureLongger != streamLonger) {
            boolean textureLongger2 = targetWidth <= targetHeight;
            boolean streamLonger2 = mWidthIn <= mHeightIn;
            if (textureLongger2 != streamLonger2) {
                int temp = mWidthIn;
                mWidthIn = mHeightIn;
                mHeightIn = temp;
            }
        }
        // Turning more-LTR off on its own never rebuilds: when only mUseMoreLtr differs and
        // mInitUseMoreLtr is true, this returns 0.
        if (mTargetWidth == mWidthIn && mTargetHeight == mHeightIn && mUseOpenGl == mUseOpenGlIn) {
            if (mInitUseMoreLtr == mUseMoreLtr) {
                return 0;
            }
            if (mInitUseMoreLtr) {
                return 0;
            }
        }

        // Frames are refused while the codec is rebuilt; the steps mirror restartEncoder: detach,
        // stop, start, reattach.
        synchronized (mEglStreamLock) {
            started = false;
        }
        mTargetWidth = mWidthIn;
        mTargetHeight = mHeightIn;

        mInitUseMoreLtr = mUseMoreLtr;
        LogUtils.i(TAG, "updateEncoder to " + mTargetWidth + " x " + mTargetHeight);

        eglUpdateSurface(null);
        stopEncoder();

        int result = startEncoder();
        eglUpdateSurface(mInputSurface);
        synchronized (mEglStreamLock) {
            started = (result == 0);
        }
        return result;
    }

    /**
     * Returns the display's full pixel width or height from getRealMetrics, which includes areas
     * covered by system bars.
     */
    static public int getDisplay(Context context, boolean isWidth) {
        Log.i(TAG, "getDisplay in");
        int width;
        int height;
        DisplayMetrics dm = new DisplayMetrics();
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay()
                .getRealMetrics(dm);
        width = dm.widthPixels;
        height = dm.heightPixels;
        int result = (isWidth ? width : height);
        Log.i(TAG, "getDisplay out: res :" + result);
        return result;
    }

    /**
     *  获取设备类型
     * @return 0， MOBILE， 1， IDEAHUB， 2， B2
     */
    public static int getDeviceType() {
        // Cached after the first call. Two platform names map to IDEAHUB and one to B2; anything
        // else, including 'unknown' from a failed property read, counts as MOBILE.
        if (mDeviceType != -1) {
            return mDeviceType;
        }

        String platform = getPlatform();
        if (platform.equalsIgnoreCase("honghu900") || platform.equalsIgnoreCase("tianqiong")) {
            mDeviceType = DEVICE_TYPE_IDEAHUB;
        } else if (platform.equalsIgnoreCase("bigfish")) {
            mDeviceType = DEVICE_TYPE_B2;
        } else {
            mDeviceType = DEVICE_TYPE_MOBILE;
        }

        return mDeviceType;
    }

    private static String getPlatform() {
        String platform = "unknown";
        try {
            // SystemProperties is a hidden class, so it is reached through reflection; any failure
            // keeps the default 'unknown'.
            Class<?> spClass = Class.forName("android.os.SystemProperties");
            Method method = spClass.getDeclaredMethod("get", String.class);
            platform = (String) method.invoke(spClass, "ro.board.platform");
        } catch (Exception e) {
            LogUtils.e(TAG, "getPlatform failed");
        }
        return platform;
    }

    /**
     * request Key frame
     */
    public void requestKeyFrame() {
        requestKeyFrame(true);
    }

    /**
     * request key frame, will drop repeted request
     * @param dropEnable is need drop repeted request
     */
    public void requestKeyFrame(final boolean dropEnable) {
        // In GL mode the request runs on mHandler, so it cannot reach a codec that is being
        // rebuilt there; in buffer mode it runs on the caller's thread. dropEnable true applies
        // the 1 s throttle.
        if (mUseOpenGl) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    requestKeyFrameInner(dropEnable);
                }
            });
        } else {
            requestKeyFrameInner(dropEnable);
        }
    }

    private void requestKeyFrameInner(final boolean dropEnable) {
        LogUtils.i(TAG, "kirinEncoder:" + this + ",encoder:" + encoder + ",requestKeyFrameInner");
        // Throttling compares wall-clock milliseconds. With a key frame output at 10,000 and a
        // request at 10,600, the request is ignored; at 11,000 it goes through, unless another
        // request was accepted within the last second.
        long timestamp = System.currentTimeMillis();
        if (dropEnable) {
            // 时间差值小于1s重复请求，不响应
            if (timestamp - mLastKeyFrameRequestTimeStamp < 1000) {
                LogUtils.i(TAG, "kirinEncoder:" + this + ",encoder:" + encoder
                        + ",requestKeyFrame quest is too repeated, less than one sec,return");
                return;
            }
            // 距上一个关键帧小于1s不响应
            if (timestamp - mLastKeyFrameTimeStamp < 1000) {
                LogUtils.i(TAG, "kirinEncoder:" + this + ",encoder:" + encoder
                        + ",requestKeyFrame quest ,From the last iFrame less than one sec,return");
                return;
            }
        }

        // The request time is recorded only when the parameter is actually sent, so refused or
        // failed requests do not extend the throttle.
        if (encoder != null && started) {
            try {
                Bundle changes = new Bundle();
                changes.putInt(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME, 0);
                encoder.setParameters(changes);
                mLastKeyFrameRequestTimeStamp = timestamp;
            } catch (Exception e) {
                LogUtils.e(TAG, "kirinEncoder:" + KirinEncoder.this + ",requestKeyFrameInner exception");
            }
        }
    }

    public void markoruseLTRFrame(final boolean isLTRF, final boolean useLTRF, final int mLTRFramePoc) {
        // In GL mode the change runs on mHandler, the same way requestKeyFrame does; in buffer
        // mode it runs on the caller's thread.
        if (mUseOpenGl) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    markoruseLTRFrameInner(isLTRF, useLTRF, mLTRFramePoc);
                }
            });
        } else {
            markoruseLTRFrameInner(isLTRF, useLTRF, mLTRFramePoc);
        }
    }

    private void markoruseLTRFrameInner(final boolean isLTRF, final boolean useLTRF, final int mLTRFramePoc) {
        // Packs the LTR command into one int: marking adds 0x1000000, and using adds 0x10000 plus
        // the POC. Marking and using with POC 5 gives 0x1010005 (16,842,757). The fields stay
        // apart only while mLTRFramePoc is below 0x10000.
        int LTRFrmaeValue = 0;
        if (isLTRF) {
            LTRFrmaeValue += 0x1000000;
        }
        if (useLTRF) {
            LTRFrmaeValue += 0x10000 + mLTRFramePoc;
        }

        Bundle bundle = new Bundle();
        bundle.putInt(VENDOR_KEY_LTRPARAMS, LTRFrmaeValue);
        LogUtils.i(TAG, "mediacodec:encoder Parameters：" + bundle.toString());
        // The frame rate from the last setRate call is resent with the command, under the key name
        // for the running Android version.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            bundle.putInt(VENDOR_KEY_FPS, lastFrameRate);
        } else {
            bundle.putInt("HISIExt-video-fps", lastFrameRate);
        }

        try {
            if (encoder != null && started) {
                LogUtils.i(TAG, "mediacodec:encoder Parameters：" + bundle.toString());
                encoder.setParameters(bundle);
            }
        } catch (Exception e) {
            LogUtils.e(TAG, "markoruseLTRFrame exception");
        }
    }

    public static boolean supportHwEncode(int codecType) {
        // Returns false on any device that lists a codec with PREFIX_EXYNOS or PREFIX_MTK, and for
        // codec types other than 0 and 1; otherwise returns true if any encoder advertises the
        // matching MIME type.
        if (isExynosCodec() || isMtkCodec()) {
            return false;
        }

        String codecKey;
        if (codecType == 0) {
            codecKey = "video/avc";
        } else if (codecType == 1) {
            codecKey = "video/hevc";
        } else {
            return false;
        }
        for (int i = 0; i < MediaCodecList.getCodecCount(); i++) {
            MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);
            // is support encoder
            if (codecInfo.isEncoder()) {
                String[] types = codecInfo.getSupportedTypes();
                for (int j = 0; j < types.length; j++) {
                    if (types[j].equalsIgnoreCase(codecKey)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public static boolean isMtkCodec() {
        // True if any codec name on the device begins with PREFIX_MTK; isHisiCodec and
        // isExynosCodec run the same scan with their own prefixes.
        for (int i = 0; i < MediaCodecList.getCodecCount(); i++) {
            String codecName = MediaCodecList.getCodecInfoAt(i).getName();
            if (codecName != null) {
                if (codecName.startsWith(PREFIX_MTK)) {
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean isHisiCodec() {
        for (int i = 0; i < MediaCodecList.getCodecCount(); i++) {
            String codecName = MediaCodecList.getCodecInfoAt(i).getName();
            if (codecName != null) {
                if (codecName.startsWith(PREFIX_HISI)) {
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean isExynosCodec() {
        for (int i = 0; i < MediaCodecList.getCodecCount(); i++) {
            String codecName = MediaCodecList.getCodecInfoAt(i).getName();
            if (codecName != null) {
                if (codecName.startsWith(PREFIX_EXYNOS)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * uninitialize encoder instance
     */
    public void uninit() {
        // Tears down in order: stop accepting frames and native delivery, release EGL on mHandler
        // and wait up to about 1 s, quit the three looper threads, then stop and release the
        // codec. mHandler's looper quits at once and drops its pending tasks; the other two use
        // quitSafely, which still runs messages already due.
        LogUtils.i(TAG, "kirinEncoder:" + this + ",Enter uninit");

        started = false;
        // With mNativeObject at 0, output still in flight is no longer passed to
        // procEncodedStream.
        mNativeObject = 0;
        LogUtils.i(TAG, "kirinEncoder:" + this + " mNativeObject is" + mNativeObject);
        if (mHandler != null) {
            synchronized (mHandlerWait) {
                mHandlerWaitNotified = false;
            }
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        eglUpdateSurface(null);
                        eglUninit();
                        isEGLCreated = false;
                    } finally {
                        synchronized (mHandlerWait) {
                            mHandlerWaitNotified = true;
                            mHandlerWait.notifyAll();
                        }
                    }
                }
            });
            try {
                synchronized (mHandlerWait) {
                    // As in processFrame, the wait ends after a single 1000 ms slice even if the
                    // teardown has not signalled.
                    while (!mHandlerWaitNotified) {
                        mHandlerWait.wait(1000);
                        mHandlerWaitNotified = true;
                    }
                }
            } catch (InterruptedException e) {
                LogUtils.e(TAG, "uninit wait exception");
            }
            mHandler.removeMessages(0, null);
            mHandler.removeCallbacks(null);
            mHandler.getLooper().quit();
        }
        if (mEncodeHandler != null) {
            mEncodeHandler.removeMessages(0, null);
            mEncodeHandler.removeCallbacks(null);
            mEncodeHandler.getLooper().quitSafely();
            mEncodeHandler = null;
        }

        if (mEncCallbackHandler != null) {
            mEncCallbackHandler.removeMessages(0, null);
            mEncCallbackHandler.removeCallbacks(null);
            mEncCallbackHandler.getLooper().quitSafely();
            mEncCallbackHandler = null;
        }
        stopEncoder();
    }

    /**
     * set encoder bit rate
     * @param bitRate  video bit rate
     * @param fpsIn    video frame rate
     */
    public void setRate(final int bitRate, final int fpsIn) {
        // bitRate is in kbps, as in init; GL mode applies the change on mHandler, and buffer mode
        // applies it on the caller's thread.
        LogUtils.i(TAG, "setRate start:" + bitRate + ",fps:" + fpsIn + ",isopenGL:" + (mUseOpenGl ? "1" : "0"));
        if (mUseOpenGl) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    setRateInner(bitRate, fpsIn);
                }
            });
        } else {
            setRateInner(bitRate, fpsIn);
        }
    }

    /**
     * query vendor codec
     */
    private void getVendorCodec() {
        // Only VENDOR_QC changes behaviour here; any other result leaves mIsQComCodec as it was.
        mCodecVendor = vendorCodecCheck();
        if (mCodecVendor == VENDOR.VENDOR_QC) {
            mIsQComCodec = true;
            LogUtils.i(TAG, "it is Qcom codec.");
        }
    }

    private VENDOR vendorCodecCheck() {
        // The first codec in MediaCodecList order whose name has a known prefix decides, so a
        // device listing codecs from several prefixes reports whichever comes first.
        VENDOR vendorName = VENDOR.VENDOR_NONE;
        for (int i = 0; i < MediaCodecList.getCodecCount(); i++) {
            String codecName = MediaCodecList.getCodecInfoAt(i).getName();
            if (codecName.startsWith(PREFIX_HISI)) {
                vendorName = VENDOR.VENDOR_HISI;
                break;
            } else if (codecName.startsWith(PREFIX_QCOM)) {
                vendorName = VENDOR.VENDOR_QC;
                break;
            } else {
                if (codecName.startsWith(PREFIX_EXYNOS)) {
                    vendorName = VENDOR.VENDOR_EXYNOS;
                    break;
                }
            }
        }
        if (vendorName == VENDOR.VENDOR_NONE) {
            LogUtils.i(TAG, "can not match vendor.");
        }
        return vendorName;
    }

    private void setRateInner(int bitRate, int fpsIn) {
        LogUtils.i(TAG, "setRateInner");
        // lastFrameRate is updated even while the encoder is stopped, so later LTR commands resend
        // the newest rate.
        Bundle changes = new Bundle();
        changes.putInt(MediaCodec.PARAMETER_KEY_VIDEO_BITRATE, bitRate * 1000);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            changes.putInt(VENDOR_KEY_FPS, fpsIn);
            LogUtils.i(TAG, "HME_setRate:sdk bitrate:" + bitRate + ", fps:" + fpsIn);
        } else {
            changes.putInt("HISIExt-video-fps", fpsIn);
            LogUtils.i(TAG, "HME_setRate: bitrate:" + bitRate + ", fps:" + fpsIn);
        }
        try {
            if (encoder != null && started) {
                encoder.setParameters(changes);
            }
        } catch (Exception e) {
            Log.e(TAG, "setRate exception");
        }
        lastFrameRate = fpsIn;
    }

    /**
     * reinit encoder with new intance
     * @param codecType         encoder type
     * @param widthIn           frame width
     * @param heightIn          frame height
     * @param bitrate           encoder bitrate
     * @param fpsIn             encoder frame rate
     * @param pProfile          encoder profile
     * @param pNum              encoder pNum
     * @param enableLTRF        isEnableLTRF or not
     * @param enableLowBr       isLowBitRate or not
     * @param useOpenGl         is useOpenGL mode or OnFrame function input mode
     * @param useMoreLTR        is use more LTR Frame or not
     * @return result           is reinit success or failed
     */
    public int reinit(final int codecType, final int widthIn, final int heightIn, final int bitrate, final int fpsIn,
            final int pProfile, final int pNum, final boolean enableLTRF, final int enableLowBr, boolean useOpenGl,
            boolean useMoreLTR) {
        // In GL mode (useOpenGl true) this only queues the new size, bitrate, fps and more-LTR
        // setting on mHandler and returns 0. The next frame's updateEncoder rebuilds the codec
        // when the size or more-LTR setting changed, and bitrate and fps take effect then; the
        // other parameters are not applied on that path. Buffer mode updates every field, tears
        // down EGL if it was in use, and rebuilds the codec at once in buffer mode, returning
        // startEncoder's result.
        LogUtils.i(TAG, "kirinEncoder:" + this + ",Enter reinit. width " + widthIn + "  height " + heightIn
                + " bitrate " + bitrate + " fps " + fpsIn + " profile " + pProfile + " pNum " + pNum
                + " enableLTRF " + enableLTRF
                + " lowBr " + enableLowBr + " useOpenGl " + useOpenGl + " useMoreLtr " + useMoreLTR);
        int width = widthIn;
        int height = heightIn;
        if (useOpenGl) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    int w = widthIn;
                    int h = heightIn;
                    if (getDeviceType() == DEVICE_TYPE_B2) {
                        w = (int) Math.ceil(w * 1.0 / 4) * 4;
                        h = (int) Math.ceil(h * 1.0 / 4) * 4;
                    }
                    mWidthIn = w;
                    mHeightIn = h;
                    // Setting the requested mode to GL keeps the rebuilt encoder in GL mode.
                    mUseOpenGlIn = true;
                    mBitrate = bitrate;
                    mFps = fpsIn;
                    mUseMoreLtr = useMoreLTR;
                    mUseMoreLtr = useMoreLTR;
                }
            });
            return 0;
        }
        mType = codecType;
        if (getDeviceType() == DEVICE_TYPE_B2) {
            width = (int) Math.ceil(width * 1.0 / 4) * 4;
            height = (int) Math.ceil(height * 1.0 / 4) * 4;
        }
        mWidthIn = width;
        mHeightIn = height;
        mBitrate = bitrate;
        mFps = fpsIn;
        mProfile = pProfile;
        mCodecPframeNum = pNum;
        mEnableLtrf = enableLTRF;
        mEnableLowBr = enableLowBr;
        mTargetWidth = width;
        mTargetHeight = height;
        mUseMoreLtr = useMoreLTR;

        // EGL release is posted so that it runs on the thread that owns the context; isEGLCreated
        // false makes the next processFrame build EGL again.
        if (mUseOpenGl) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    eglUpdateSurface(null);
                    eglUninit();
                    isEGLCreated = false;
                }
            });
        }

        stopEncoder();
        int result;
        // The codec is rebuilt in buffer mode; started is set only on success and is not cleared
        // on failure.
        mUseOpenGlIn = false;
        mUseOpenGl = mUseOpenGlIn;
        result = startEncoder();
        synchronized (mEglStreamLock) {
            if (result == 0) {
                started = true;
            }
        }
        return result;
    }

    public void setLTRFFrameNum(final int mLTRFramenum) {
        // Runs on mHandler in GL mode, the same way requestKeyFrame does, and on the caller's
        // thread in buffer mode.
        if (mUseOpenGl) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    setLTRFFrameNumInner(mLTRFramenum);
                }
            });
        } else {
            setLTRFFrameNumInner(mLTRFramenum);
        }
    }

    private void setLTRFFrameNumInner(int mLTRFramenum) {
        Log.i(TAG, "setLTRFFrameNumInner " + mLTRFramenum);
        try {
            if (encoder != null && started) {
                Bundle bundle = new Bundle();
                bundle.putInt(VENDOR_KEY_SETMAXLTRFFRAMENUM, mLTRFramenum);
                encoder.setParameters(bundle);
            }
        } catch (Exception e) {
            Log.e(TAG, "setLTRFFrameNum exception");
        }
    }

    /**
     * set encoder max and min QP
     * @param maxQp max QP
     * @param minQp min QP
     */
    public void setQp(int maxQp, int minQp) {
        // Sent whenever a codec exists, without the started check the other setters use, and on
        // the caller's thread in both modes.
        Bundle bundle = new Bundle();
        bundle.putInt("vendor.hisi.MaxQP", maxQp);
        bundle.putInt("vendor.hisi.MinQP", minQp);
        try {
            if (encoder != null) {
                Log.e(TAG, "setQp vendor.hisi.MaxQP" + maxQp + "setQp vendor.hisi.MinQP" + minQp);
                LogUtils.i(TAG, "mediacodec:encoder Parameters：" + bundle.toString());
                encoder.setParameters(bundle);
            }
        } catch (Exception e) {
            Log.e(TAG, "setQp exception");
        }
    }

    /**
     * Query is device support low bitrate pframe or not
     * @param codecType codec type
     * @return low bitrate value reported by the codec; 0 if not found or not a hisi codec; -1 on invalid parameter
     */
    public static int supportLowBitRateFeature(int codecType) {
        // Probes a throwaway 640x480 encoder configured with the low-bitrate and more-LTR keys and
        // reads back what the codec reports. As a side effect, it stores the reported more-LTR
        // support in mSupportMoreLTRF. Any codecType other than 0 probes H.265.
        int flag = 0;
        Log.i(TAG, "#LOWBITRATE coming");
        if (isHisiCodec()) {
            MediaCodec codec;
            String codecKey;
            if (codecType == 0) {
                codecKey = "video/avc";
            } else {
                codecKey = "video/hevc";
            }
            try {
                codec = MediaCodec.createEncoderByType(codecKey);
            } catch (IOException e) {
                Log.i(TAG, "codec cannot be created");
                return 0;
            } catch (IllegalArgumentException e) {
                Log.i(TAG, "supportLowBR, invalid para2");
                return -1;
            } catch (Exception e) {
                Log.i(TAG, "lowBR unsupport!");
                return 0;
            }
            MediaFormat format = MediaFormat.createVideoFormat(codecKey, 640, 480);
            // Set some properties
            format.setInteger(MediaFormat.KEY_PROFILE, MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline);
            if (codecType == 0) {
                format.setInteger(MediaFormat.KEY_LEVEL, MediaCodecInfo.CodecProfileLevel.AVCLevel3);
            } else {
                format.setInteger(MediaFormat.KEY_LEVEL, MediaCodecInfo.CodecProfileLevel.HEVCMainTierLevel1);
            }
            format.setInteger(VENDOR_KEY_VTMODE, 1);
            format.setInteger(MediaFormat.KEY_BITRATE_MODE, MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CBR);
            format.setInteger(MediaFormat.KEY_BIT_RATE, 500000);
            format.setInteger(MediaFormat.KEY_FRAME_RATE, 30);
            format.setInteger(MediaFormat.KEY_COLOR_FORMAT,
                    MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible);
            format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 100);
            format.setInteger(VENDOR_KEY_LOWBITRATE, 0);
            try {
                format.setInteger(VENDOR_USE_MORELTRF, 1);
                LogUtils.i(TAG, "mediacodec:encoder configure：" + format.toString());

                codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
                MediaFormat outFormat = codec.getOutputFormat();
                // 查询多 ltrf 特性是否支持
                try {
                    mSupportMoreLTRF = outFormat.getInteger(VENDOR_SUPPORT_MORELTRF);
                    Log.i(TAG, "#Is supportMoreLTRF:" + mSupportMoreLTRF);
                } catch (Exception e) {
                    Log.e(TAG, "getMoreLTR exception");
                }
                // 查询低码率特性是否支持
                Log.i(TAG, "#LowBitRateFeature outFormat.tostring:" + outFormat.toString());
                // getInteger throws when the key is absent, and the catch then leaves flag at 0.
                flag = outFormat.getInteger(VENDOR_KEY_LOWBITRATE);
                Log.i(TAG, "#LowBitRateFeature find:" + flag);
            } catch (Exception e) {
                Log.e(TAG, "#LowBitRateFeature no find");
            } finally {
                // finally releases the probe codec on every exit from the try, including
                // exceptions.
                codec.release();
            }
        } else {
            Log.i(TAG, "#LOWBITRATE is not hisi codec");
            return 0;
        }
        return flag;
    }

    /**
     * Query is device support non-reference P frames or not
     * @param codecType codec type
     * @return true support; false not support
     */
    public static boolean supportNonRefPframes(int codecType) {
        // Probes a throwaway encoder configured with the vendor configure key. Returns true only
        // when the output format reports the non-reference-P-frame key equal to 1; an absent key,
        // any other value or a configure failure gives false.
        boolean isSupported = false;
        String codecKey;
        if (codecType == 0) {
            codecKey = "video/avc";
        } else if (codecType == 1) {
            codecKey = "video/hevc";
        } else {
            return false;
        }
        MediaCodec codec;
        try {
            codec = MediaCodec.createEncoderByType(codecKey);
        } catch (IOException e) {
            Log.i(TAG, "codec cannot be created");
            return false;
        } catch (IllegalArgumentException e) {
            Log.i(TAG, "support non-ref-p-frames, invalid para2");
            return false;
        }
        MediaFormat format = MediaFormat.createVideoFormat(codecKey, 640, 480);
        // Set some properties
        format.setInteger(MediaFormat.KEY_PROFILE, MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline);
        if (codecType == 0) {
            format.setInteger(MediaFormat.KEY_LEVEL, MediaCodecInfo.CodecProfileLevel.AVCLevel3);
        } else {
            format.setInteger(MediaFormat.KEY_LEVEL, MediaCodecInfo.CodecProfileLevel.HEVCMainTierLevel1);
        }
        format.setInteger(VENDOR_KEY_VTMODE, 1);
        format.setInteger(MediaFormat.KEY_BITRATE_MODE, MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CBR);
        format.setInteger(MediaFormat.KEY_BIT_RATE, 500000);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, 30);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT,
                MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 100);
        try {
            format.setInteger(VENDOR_KEY_EXT_CODEC_CONFIGURE, 1);
            LogUtils.i(TAG, "mediacodec:encoder configure：" + format.toString());
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            MediaFormat outFormat = codec.getOutputFormat();
            if (outFormat != null) {
                if (outFormat.containsKey(VENDOR_KEY_NON_REF_P_FRAMES_SUPPORTED)
                        && outFormat.getInteger(VENDOR_KEY_NON_REF_P_FRAMES_SUPPORTED) == 1) {
                    isSupported = true;
                }
            } else {
                Log.i(TAG, VENDOR_KEY_NON_REF_P_FRAMES_SUPPORTED + " no find");
            }
        } catch (Exception e) {
            Log.e(TAG, "not support non-ref-p-frames");
        } finally {
            codec.release();
        }
        return isSupported;
    }

    /**
     * cannot query accuracy
     * @param useCodecType codec type
     * @return true part of support; false not support
     */
    public static boolean supportTemporalLayering(int useCodecType) {
        // Requests three temporal layers on a throwaway encoder and returns true only if the codec
        // reports exactly 'android.generic.3+0'; a codec that grants fewer layers or ignores the
        // key gives false. The finally block releases the codec even after the returns inside the
        // try.
        String codecKey;
        if (useCodecType == 0) {
            codecKey = "video/avc";
        } else if (useCodecType == 1) {
            codecKey = "video/hevc";
        } else {
            return false;
        }
        MediaCodec codec;
        try {
            codec = MediaCodec.createEncoderByType(codecKey);
        } catch (IOException e) {
            Log.i(TAG, "codec cannot be created");
            return false;
        } catch (IllegalArgumentException e) {
            Log.i(TAG, "support non-ref-p-frames, invalid para2");
            return false;
        } catch (Exception e) {
            Log.e(TAG, "create Encoder failed:" + e.toString());
            return false;
        }
        MediaFormat format = MediaFormat.createVideoFormat(codecKey, 640, 480);
        // Set some properties
        format.setInteger(MediaFormat.KEY_PROFILE, MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline);
        if (useCodecType == 0) {
            format.setInteger(MediaFormat.KEY_LEVEL, MediaCodecInfo.CodecProfileLevel.AVCLevel3);
        } else {
            format.setInteger(MediaFormat.KEY_LEVEL, MediaCodecInfo.CodecProfileLevel.HEVCMainTierLevel1);
        }
        format.setInteger(MediaFormat.KEY_BITRATE_MODE, MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CBR);
        format.setInteger(MediaFormat.KEY_BIT_RATE, 500000);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, 30);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT,
                MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 100);
        format.setString(MediaFormat.KEY_TEMPORAL_LAYERING, "android.generic.3");
        try {
            LogUtils.i(TAG, "mediacodec:encoder configure：" + format.toString());
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            MediaFormat outFormat = codec.getOutputFormat();
            String temporalLayers = outFormat.getString(MediaFormat.KEY_TEMPORAL_LAYERING);
            if (temporalLayers == null) {
                Log.i(TAG, "Encoder does not support temporal layering");
                return false;
            } else {
                if (temporalLayers.contentEquals("android.generic.3+0")) {
                    return true;
                } else {
                    return false;
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "not support temporal layering");
            return false;
        } finally {
            codec.release();
        }

    }

    /**
     * camera2/3 use buffer to encode
     *
     * @param yBuffer   frame y buffer
     * @param uvBuffer  frame uv buffer
     * @param dataSize  frame data size
     * @param timestamp frame timestamp
     * @param requestKey force request key frame
     * @return return encoder process result
     */
    public int onFrame(byte[] yBuffer, byte[] uvBuffer, int dataSize, long timestamp, int requestKey) {
        // Buffer-mode input: takes the oldest input index reported by the codec, optionally forces
        // a key frame, copies Y then UV into the codec buffer and queues dataSize bytes. Returns 0
        // when not started (the frame is ignored), -1 when the codec has no free input buffer, and
        // 0 otherwise, including when an exception was logged.
        int result = 0;

        if (!started) {
            LogUtils.i(TAG,
                    "kirinEncoder:" + KirinEncoder.this + ",encoder" + encoder + ",onFrame not start yet");
            return result;
        }
        // 编码输入帧日志，每300帧输出一次
        mInCount++;
        if (mInCount % PRINT_FRAME_INTERVAL == 1) {
            LogUtils.i(TAG, "kirinEncoder:" + KirinEncoder.this + ",encoder:" + encoder
                    + ",onFrame, input frame Count:" + mInCount);
        }
        listLock.lock();
        int index;
        try {
            // 获取编码输入buffer index
            if (indexList.size() == 0) {
                LogUtils.e(TAG, "kirinEncoder:" + KirinEncoder.this + ",encoder:" + encoder
                        + ",onFrame indexList size = 0");
                return -1;
            }
            index = indexList.remove();
        } finally {
            listLock.unlock();
        }

        try {
            // A key frame requested here bypasses requestKeyFrame's throttle, but still records
            // the request time that the throttle checks.
            if (requestKey != 0) {
                LogUtils.i(TAG, "kirinEncoder:" + KirinEncoder.this + ",encoder:" + encoder
                        + ",onFrame enc key frame");
                Bundle params = new Bundle();
                params.putInt(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME, 0);
                encoder.setParameters(params);
                mLastKeyFrameRequestTimeStamp = System.currentTimeMillis();
            }

            // 根据buffer index获取对应编码buffer对象进行赋值，完成后调用queueInputBuffer方法给编码器
            ByteBuffer buffer = encoder.getInputBuffer(index);
            // clear resets the position to 0, so the Y data starts at offset 0 and the UV data
            // follows it directly.
            buffer.clear();

            // buffer中填充的数据为Y,UV格式数据大小，位置需与配置编码器参数一致
            buffer.put(yBuffer);
            buffer.put(uvBuffer);

            // On the mIsQComCodec path, the caller's timestamp is replaced by an evenly spaced
            // series in microseconds: at 30 fps, index 0 gives 132 and index 1 gives 132 +
            // 1,000,000 / 30 = 33,465.
            if (mIsQComCodec) {
                timestamp = TIMESTAMP_CREATE_INIT + (generateIndex * TIMESTAMP_CREATE_BASE) / mFps;
                ++generateIndex;
            }

            // Flags 0 marks an ordinary frame; the codec reads dataSize bytes starting at offset
            // 0.
            encoder.queueInputBuffer(index, 0, dataSize, timestamp, 0);
        } catch (Exception e) {
            LogUtils.e(TAG, "kirinEncoder:" + KirinEncoder.this + ",onFrame exception");
        }
        return result;
    }
}
