/*
 * Captures the device screen through a MediaProjection and pushes RGBA frames to native code.
 * start() posts a permission request, and setMediaProjection takes the resulting projection.
 * startMediaShare then builds a handler thread, an ImageReader behind a VirtualDisplay, and a
 * fixed-rate timer. The timer thread pulls the newest image and pushes it, re-sending the last one
 * when nothing new has arrived. Meanwhile the reader's listener watches device rotation and
 * resizes the display and reader. Reader, image and display state is shared between those threads
 * and guarded by the singleton's monitor.
 */
package com.huawei.allplatform.screencapture;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.huawei.allplatform.HRTCPlatFormAndroid;
import com.huawei.allplatform.HRTCVideoOrientation;
import com.huawei.allplatform.audioshare.AudioShareManager;
import com.huawei.allplatform.utils.logger.Logger;
import com.huawei.rtc.utils.HRTCEnums;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Locale;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import screen.share.permission.request.RequestPermissionTask;

/***
 * @Description: 屏幕共享管理对象
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class HRTCScreenShareManager {
    private static final String TAG = "RTC_SDK_ScreenShareManager";

    /**
     * Single eagerly built instance with a private constructor, so every caller and the static
     * start and stop entry points share one capture state.
     */
    private static final HRTCScreenShareManager INSTANCE = new HRTCScreenShareManager();

    // 最小编码约束单位
    private static final int MIN_SHARE_RESOLUTION_UNIT = 4;

    /**
     * Pixel-count cap of 1280*1280 = 1,638,400. A computed size above it has both sides halved
     * once, so 1080x2400 (2,592,000 pixels) becomes 540x1200.
     */
    private static final int RTC_SHARE_MAX_MOBILE_FORMATE = 1280 * 1280;

    // 每秒的毫秒数, 用于计算抓帧间隔
    private static final int AT_LEAST_ON_FRAME_IN_MS = 1000;

    /**
     * Set only by setMediaProjection and cleared by closeMediaProjection. While it is non-null,
     * later setMediaProjection calls return early.
     */
    private volatile MediaProjection mMediaProjection;

    /**
     * Replaced on every start and every rotation change while the timer thread reads it, so it is
     * only swapped inside synchronized methods.
     */
    private volatile ImageReader mImageReader;

    /**
     * Size and density currently applied to the reader and virtual display. clearScreenInfo zeroes
     * them so the next start always counts as a change.
     */
    private volatile int mScreenWidth = 0;
    private volatile int mScreenHeight = 0;
    /**
     * Output of setScreenCaptureParamters, read right after the call by getNewestDisplayMetrics.
     */
    private volatile int mAdaptScreenWidth = 0;
    private volatile int mAdaptScreenHeight = 0;
    /**
     * Size set through setScreenSize. While both are zero the real display size is used instead.
     */
    private volatile int mExternScreenWidth = 0;
    private volatile int mExternScreenHeight = 0;
    private volatile int mScreenDensity = 0;

    private volatile VirtualDisplay mVirtualDisplay = null;
    private HandlerThread mHandlerThread = null;
    private Handler mHandler = null;
    private long mLastFrameTimeMs = 0;

    /**
     * Most recently acquired image, kept open so timer ticks with no new image can re-send it. It
     * is closed when replaced or when the reader closes.
     */
    private Image mLastImage = null;

    /**
     * Counts pushed frames; only used to log every 30th push.
     */
    private int mFrameCount = 0;
    /**
     * Configuration orientation the current display size was built for, compared with the device
     * rotation on each available image.
     */
    private int mOrientation = 0;

    /**
     * True from start() or startTag() until startCaptureError, or until stopMediaShare with
     * keepShareProperty false. setMediaProjection and startScreenShareInner do nothing while it is
     * false.
     */
    private volatile boolean mInMediaShare = false;

    /**
     * Selects the 720x1280 limits instead of 1080x1920 in setScreenCaptureParamters, and lets a
     * source smaller than them keep its size.
     */
    private boolean isSmoonth = false;
    /**
     * When true, the capped size is refitted to the limits computed by setScreenCaptureParamters.
     */
    private boolean auxAdaptScreen = true;
    
    /**
     * Encode size from setScreenCapEncodeConfigs; a zero in either field means no encode limit is
     * applied.
     */
    private int mEncodeWidth = 0;
    private int mEncodeHeight = 0;
    /**
     * Rate used to derive the timer period; only a positive value from setScreenCapEncodeConfigs
     * changes it.
     */
    private int mFrameRate = 30;

    // 录屏总开关, 默认为true(开启, 跟随通话共享开关)
    private volatile boolean mScreenShareEnable = true;

    /**
     * Single-thread timer driving onImageAvailable. Non-null means capture is running, which
     * setScreenCapEncodeConfigs uses to decide whether to restart.
     */
    private ScheduledExecutorService mScheduledExecutorService = null;

    /**
     * Runs on the handler thread whenever the reader has a frame, but only to check rotation;
     * frames themselves are pulled by the timer.
     */
    private final ImageReader.OnImageAvailableListener mImageAvailableListener;

    private HRTCScreenShareManager() {
        mImageAvailableListener = reader -> checkOrientation();
    }

    public static HRTCScreenShareManager getInstance() {
        return INSTANCE;
    }

    public void setMediaProjection(MediaProjection projection) {
        setMediaProjection(projection, false);
    }

    public void setMediaProjection(MediaProjection mediaProjection, boolean isBuildService) {
        // Accepted only while a share is pending and no projection is held yet. A null projection
        // goes through startCaptureError, which picks the error code from isBuildService and
        // clears mInMediaShare, and then permission denial is reported.
        if (!mInMediaShare) {
            Logger.e(TAG, "capture already stop");
            return;
        }
        if (mMediaProjection != null) {
            Logger.e(TAG, "capture already start");
            return;
        }

        if (mediaProjection == null) {
            Logger.e(TAG, "mediaProjection is null");
            startCaptureError(false, isBuildService, "screen capture operate failed, try again later!");
            HRTCPlatFormAndroid.onSharePermissionsResult(false);
            return;
        }

        HRTCPlatFormAndroid.onSharePermissionsResult(true);
        // From Android 14 (target 34) createVirtualDisplay throws unless a callback is registered.
        mediaProjection.registerCallback(new MediaProjection.Callback() { }, null);
        // startScreenShareInner returns -1 until this field is set.
        mMediaProjection = mediaProjection;
        HRTCPlatFormAndroid.startScreenShareNative();
        Logger.i(TAG, "startScreenShare");
    }

    /**
     * 检查const抓图Image是否旋转, 用于动态生成旋转显示上下文
     */
    private synchronized void checkOrientation() {
        // Nothing happens until a virtual display exists, or while the device rotation still maps
        // to the recorded orientation.
        if (mVirtualDisplay == null) {
            return;
        }
        int newOrientation = getOrientationByDeviceRotation();
        if (newOrientation == mOrientation) {
            return;
        }

        Logger.i(TAG, "orientation: " + newOrientation);
        try {
            // Unchanged metrics return here without updating mOrientation, so the same comparison
            // repeats on the next frame.
            if (!getNewestDisplayMetrics(newOrientation)) {
                return;
            }
            Logger.i(TAG, "resize size: " + mScreenWidth +
                    "x" + mScreenHeight + ", density: " + mScreenDensity);
            // The old reader is closed first, which also releases the cached image belonging to
            // it. A new two-image reader is then attached to the resized display, so the timer
            // pulls frames at the new size.
            closeImageReader();

            mImageReader = ImageReader.newInstance(mScreenWidth,
                    mScreenHeight, PixelFormat.RGBA_8888, 2);
            mImageReader.setOnImageAvailableListener(mImageAvailableListener, mHandler);
            mVirtualDisplay.resize(mScreenWidth, mScreenHeight, mScreenDensity);
            mVirtualDisplay.setSurface(mImageReader.getSurface());

            // Recorded only after the resize succeeded. On an exception the share is stopped
            // through startCaptureError and the old value stays.
            mOrientation = newOrientation;
            Logger.i(TAG, "resize ok");
        } catch (Exception e) {
            Logger.e(TAG, "checkOrientation failed: " + e.toString());
            startCaptureError(true, "screen capture excaption, try again later!");
        }
    }

    /**
     * 清理屏幕信息
     */
    private void clearScreenInfo() {
        // Zeroing the size makes getNewestDisplayMetrics treat any real size as a change, which
        // startImageReader needs in order to proceed on the next start.
        mOrientation = 0;
        mScreenWidth = 0;
        mScreenHeight = 0;
        mScreenDensity = 0;
    }

    /**
     * 关闭HandlerThread
     */
    private void closeHandlerThread() {
        if (mHandlerThread != null) {
            // quit stops the looper and join waits for the thread to end, so no reader or display
            // callback runs after this returns. An interrupted join is only logged, and the
            // references are dropped anyway.
            mHandlerThread.quit();
            try {
                mHandlerThread.join();
            } catch (InterruptedException intexp) {
                Logger.i(TAG, "mHandlerThread quit, exception: " + intexp.getMessage());
            }
            Logger.i(TAG, "mHandlerThread quit, alive: " + mHandlerThread.isAlive());

            mHandlerThread = null;
        }

        if (mHandler != null) {
            mHandler = null;
        }
    }

    /**
     * 关闭ImageReader
     */
    private synchronized void closeImageReader() {
        // 及时清理掉缓存
        if (mLastImage != null) {
            // The cached image belongs to the reader about to close, so it is released first and
            // can no longer be re-pushed.
            mLastImage.close();
            Logger.i(TAG, "mLastImage close");
            mLastImage = null;
        }

        if (mImageReader != null) {
            mImageReader.close();
            Logger.i(TAG, "mImageReader close");
            mImageReader = null;
        }
    }

    /**
     * 关闭MediaProjection
     */
    private void closeMediaProjection() {
        if (mMediaProjection == null) {
            return;
        }

        // The foreground service is stopped afterwards only on Q or newer, and only when the app
        // also targets Q or newer.
        mMediaProjection.stop();
        mMediaProjection = null;
        Logger.i(TAG, "mMediaProjection stop");

        // 关闭服务
        Context context = HRTCPlatFormAndroid.getContext().getApplicationContext();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
                context.getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.Q) {
            Intent intent = new Intent(context, HRTCScreenShareService.class);
            context.stopService(intent);
            Logger.i(TAG, "screen capture service stop");
        }
    }

    /**
     * 获取最新方向对应的屏幕分辨率和密度
     *
     * @param newOrientation 新获取到的方向值
     */
    private boolean getNewestDisplayMetrics(int newOrientation) {
        // Stores and returns true only when width, height or density differ from the stored
        // values. Example with auxAdaptScreen on, isSmoonth off and no encode size: portrait
        // 1080x2400 exceeds the cap and becomes 540x1200. It is then fitted to a 1920 height,
        // giving 864x1920, which is already a multiple of four.
        int newDensity = getScreenDensity();
        int newWidth = 0;
        int newHeight = 0;
        // Only both values being zero selects the real display; a single non-zero external value
        // still replaces the real size.
        if (mExternScreenWidth == 0 && mExternScreenHeight == 0) {
            Point screenRealSize = new Point();
            try {
                WindowManager windowManager = (WindowManager) HRTCPlatFormAndroid.getContext().
                        getSystemService(Context.WINDOW_SERVICE);
                windowManager.getDefaultDisplay().getRealSize(screenRealSize);

            } catch (Exception e) {
                // Fallback size when the display can't be queried; correctionResolution turns it
                // into 1080x1920 for portrait.
                screenRealSize.x = 1920;
                screenRealSize.y = 1080;
                Logger.e(TAG, "getRealSize failed");
            }
            int[] resolution = correctionResolution(screenRealSize.x, screenRealSize.y, newOrientation);
            newWidth = resolution[0];
            newHeight = resolution[1];
        } else {
            newWidth = mExternScreenWidth;
            newHeight = mExternScreenHeight;
        }

        // 分辨率不能过大，需要降低分辨率
        if (newWidth * newHeight > RTC_SHARE_MAX_MOBILE_FORMATE) {
            newWidth /= 2;
            newHeight /= 2;
        }
        
        if(auxAdaptScreen) {
            setScreenCaptureParamters(newWidth, newHeight);
            newWidth = mAdaptScreenWidth;
            newHeight = mAdaptScreenHeight;
        }

        // Integer division truncates to a multiple of four, e.g. 1083 becomes 1080.
        newWidth = newWidth / MIN_SHARE_RESOLUTION_UNIT * MIN_SHARE_RESOLUTION_UNIT;
        newHeight = newHeight / MIN_SHARE_RESOLUTION_UNIT * MIN_SHARE_RESOLUTION_UNIT;

        if (newWidth != mScreenWidth || newHeight != mScreenHeight || newDensity != mScreenDensity) {
            
            mScreenWidth = newWidth;
            mScreenHeight = newHeight;
            mScreenDensity = newDensity;
            Logger.i(TAG, "setScreenCapture width : " + mScreenWidth + "  height: " + mScreenHeight);
        } else {
            Logger.i(TAG, "metrics not changed");
            return false;
        }
        return true;
    }

    /**
     * 通过手机旋转角度获取录屏方向
     *
     * @return 录屏方向
     */
    private int getOrientationByDeviceRotation() {
        HRTCVideoOrientation videoOrientation = HRTCVideoOrientation.getInstance();
        // 转换成录屏方向: 0/2 为竖屏, 1/3 为横屏
        int orientation = Configuration.ORIENTATION_UNDEFINED;
        // Any rotation outside 0..3 yields ORIENTATION_UNDEFINED, for which correctionResolution
        // leaves the size as is.
        switch (videoOrientation.getCurrentRotation()) {
            case 0:
            case 2:
                orientation = Configuration.ORIENTATION_PORTRAIT;
                break;
            case 1:
            case 3:
                orientation = Configuration.ORIENTATION_LANDSCAPE;
                break;
            default:
                break;
        }
        return orientation;
    }

    /**
     * 获取当前屏幕密度
     *
     * @return 当前屏幕密度
     */
    private int getScreenDensity() {
        int density;
        try {
            WindowManager windowManager = (WindowManager) HRTCPlatFormAndroid.getContext().
                    getSystemService(Context.WINDOW_SERVICE);
            DisplayMetrics metrics = new DisplayMetrics();
            windowManager.getDefaultDisplay().getMetrics(metrics);
            density = metrics.densityDpi;
        } catch (Exception e) {
            // Density used when the display query throws.
            density = DisplayMetrics.DENSITY_XXHIGH;
            Logger.e(TAG, "getMetrics failed");
        }

        return density;
    }

    /**
     * 定时抓取最新视频帧并推送
     */
    private synchronized void onImageAvailable() {
        // close后实例设置为null
        if (mImageReader == null) {
            return;
        }
        try {
            // acquireNextImage returns null when no new frame has arrived, and the previous image
            // is then pushed again so a static screen still yields frames at the timer rate.
            // Holding at most one image open keeps the reader below its limit of two acquired
            // images.
            Image image = mImageReader.acquireNextImage();
            if (image != null) {
                if (mLastImage != null) {
                    mLastImage.close();
                }
                mLastImage = image;
            }
            if (mLastImage != null) {
                pushExternalDataFrame(mLastImage);
            }
        } catch (Exception e) {
            Logger.e(TAG, "onImageAvailable error: " + e.toString());
        }
    }

    /**
     * 推送视频帧到Native
     *
     * @param image 视频帧图像
     */
    private void pushExternalDataFrame(Image image) {
        if (image == null) {
            return;
        }

        // always get the plane 0, because both I420 and RGBA are the same
        Image.Plane plane = image.getPlanes()[0];
        ByteBuffer buffer = plane.getBuffer();
        ((Buffer) buffer).position(0);

        // Strides are in bytes, so width here is the row's pixel bytes: 864 pixels * 4 = 3456, and
        // a rowStride of 3520 leaves 64 padding bytes per row.
        int pixelStride = plane.getPixelStride();
        int rowStride = plane.getRowStride();
        int width = image.getWidth() * pixelStride;
        int paddingWidth = rowStride - width;
        byte[] byteArray = null;
        // 行存在填充或内存非直接内存时, 需要拷贝到byte[]再推送

        int format = HRTCEnums.HRTCVideoFrameFormat.HRTC_VIDEO_FRAME_FORMAT_RGBA.getNumVal();

        // line padding, must use memcpy
        if (paddingWidth != 0) {
            // Rows are packed into an array of exactly width*height bytes by copying each row and
            // then skipping its padding.
            byteArray = new byte[width * image.getHeight()];
            int offset = 0;
            for (int i = 0; i < image.getHeight(); ++i) {
                buffer.get(byteArray, offset, width);
                ((Buffer) buffer).position(Math.min(buffer.position() + paddingWidth, buffer.limit()));
                offset += width;
            }
        } else if (buffer.isDirect()) {
            // Without padding, a direct buffer is handed over as is and byteArray stays null, so
            // no second push follows.
            HRTCPlatFormAndroid.pushExternalDataFrame(format, buffer, image.getWidth(), image.getHeight());
        } else {
            // A heap buffer without padding is copied whole.
            byteArray = new byte[buffer.remaining()];
            buffer.get(byteArray);
        }

        // 推送byte[]数据帧，刚好等于width
        if (byteArray != null) {
            HRTCPlatFormAndroid.pushAuxExternalVideoFrame(format, byteArray, image.getWidth(), image.getHeight());
        }

        mLastFrameTimeMs = System.currentTimeMillis();
        // Post-increment makes the first push and every 30th after it log.
        if (mFrameCount++ % 30 == 0) {
            Logger.i(TAG, String.format(Locale.ROOT, "pushExternalDataFrame: %dx%d, size: %d, stride: [%d/%d], direct: %b",
                    image.getWidth(), image.getHeight(), byteArray == null ? buffer.remaining() : byteArray.length,
                    width, rowStride, buffer.isDirect()));
        }

    }
    
    
    /**
     * Picks limits of 1920x1080 for landscape or 1080x1920 otherwise, or 1280x720 and 720x1280
     * with isSmoonth. A non-zero encode size can lower those limits. The source is then scaled by
     * its own ratio, so its longer side meets the limit, which can enlarge a small source. Results
     * go to the adapt fields.
     */
    private void setScreenCaptureParamters(int width, int height) {
        final int NTSC_FORMAT_HORIZONTAL_WIDTH = 1080;
        final int NTSC_FORMAT_HORIZONTAL_HIGH = 1920;
        final int NTSC_FORMAT_VERTICAL_WIDTH = 1080;
        final int NTSC_FORMAT_VERTICAL_HIGH = 1920;
        final int NTSC_FORMAT_HORIZONTAL_WIDTH_SMOOTH = 720;
        final int NTSC_FORMAT_HORIZONTAL_HIGH_SMOOTH = 1280;
        final int NTSC_FORMAT_VERTICAL_WIDTH_SMOOTH = 720;
        final int NTSC_FORMAT_VERTICAL_HIGH_SMOOTH = 1280;
        // 与需求相关的属性 max_width 、max_height 、max_fps 以及对应的值
        int max_width;
        int max_height;
        if (width > height){
            max_width = isSmoonth ? NTSC_FORMAT_HORIZONTAL_HIGH_SMOOTH : NTSC_FORMAT_HORIZONTAL_HIGH;
            max_height = isSmoonth ? NTSC_FORMAT_HORIZONTAL_WIDTH_SMOOTH : NTSC_FORMAT_HORIZONTAL_WIDTH;
        }else {
            max_width = isSmoonth ? NTSC_FORMAT_VERTICAL_WIDTH_SMOOTH : NTSC_FORMAT_VERTICAL_WIDTH;
            max_height = isSmoonth ? NTSC_FORMAT_VERTICAL_HIGH_SMOOTH : NTSC_FORMAT_VERTICAL_HIGH;
        }
        // With isSmoonth, 540x1200 lies inside 720x1280 and becomes its own limit, so it comes out
        // as 540x1200.
        if(isSmoonth && width < max_width && height < max_height){
            max_width = width;
            max_height = height;
        }
        // 配置下比例是否一致, 保证缩放后的比例一致
        if(mEncodeWidth != 0 && mEncodeHeight != 0) {
            boolean isShareSameDir = (mEncodeWidth > mEncodeHeight && width > height) ||
                    (mEncodeWidth < mEncodeHeight && width < height);
            if(isShareSameDir){
                max_width = mEncodeWidth <= max_width ? mEncodeWidth : max_width;
                max_height = mEncodeHeight <= max_height ? mEncodeHeight : max_height;
            }else{
                max_width = mEncodeHeight <= max_width ? mEncodeHeight : max_width;
                max_height = mEncodeWidth <= max_height ? mEncodeWidth : max_height;
            }
        }
        
        // 按原始宽高比缩放到最大宽(横屏)或最大高(竖屏)
        if (width > height) {
            // Landscape example: 2400x1080 with a 1920 width limit gives 1920x864.
            mAdaptScreenWidth = max_width;
            mAdaptScreenHeight = max_width * height / width;
        } else if (width < height) {
            mAdaptScreenWidth = width * max_height / height;
            mAdaptScreenHeight = max_height;
        }
    }

    private int startAudioShareInner() {
        // Hands the current projection, which may be null, to the audio share manager; 0 is always
        // returned.
        AudioShareManager.getInstance().setMediaProjection(mMediaProjection);
        return 0;
    }

    /**
     * 启动录屏抓帧定时任务
     */
    private void startCaptureTimerTask() {
        // Any previous timer is shut down first, so only one capture loop runs.
        if (mScheduledExecutorService != null) {
            mScheduledExecutorService.shutdown();
            mScheduledExecutorService = null;
        }

        mScheduledExecutorService = new ScheduledThreadPoolExecutor(1,
                new ThreadFactory() {
                    @Override
                    public Thread newThread(Runnable r) {
                        Thread th = new Thread(r);
                        th.setName("rtc-share-capture-task");
                        return th;
                    }
                });

        // The period is 1000 / mFrameRate in whole milliseconds: 30 fps gives 33 ms and 60 fps
        // gives 16 ms. A rate above 1000 gives 0, which scheduleAtFixedRate rejects with an
        // exception that startScreenShareInner catches.
        mScheduledExecutorService.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                // Exceptions are caught inside the task, because an uncaught one would cancel
                // every later run of a fixed-rate task.
                try {
                    onImageAvailable();
                } catch (Exception e) {
                    Logger.e(TAG, "startCaptureTimerTask fail");
                }
            }
        }, 0, AT_LEAST_ON_FRAME_IN_MS / mFrameRate, TimeUnit.MILLISECONDS);

        Logger.i(TAG, "startCaptureTimerTask");
    }

    private synchronized void startImageReader() {
        // Needs mMediaProjection and mHandler to be set. If the metrics match the stored ones it
        // returns without building anything, which is why stopping clears them.
        int newOrientation = getOrientationByDeviceRotation();
        if (!getNewestDisplayMetrics(newOrientation)) {
            return;
        }

        Logger.i(TAG, "startImageReader size: " + mScreenWidth +
                "x" + mScreenHeight + ", density: " + mScreenDensity +
                ", newOrientation:" + newOrientation);
        stopImageReader(); // 释放可能存在的上一次显示上下文
        closeImageReader(); // 关闭可能存在的上一次缓存
        mImageReader = ImageReader.newInstance(mScreenWidth,
                mScreenHeight, PixelFormat.RGBA_8888, 2);
        mImageReader.setOnImageAvailableListener(mImageAvailableListener, mHandler);
        // 创建显示上下文
        mVirtualDisplay = mMediaProjection.createVirtualDisplay("ScreenShare",
                mScreenWidth,
                mScreenHeight,
                mScreenDensity,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_PUBLIC | DisplayManager.VIRTUAL_DISPLAY_FLAG_OWN_CONTENT_ONLY,
                mImageReader.getSurface(),
                null,
                mHandler);

        Logger.i(TAG, "startImageReader ok");
    }

    public static int startMediaShare() {

        // Audio receives the projection before screen capture starts. Both inner results are
        // ignored and 0 is returned.
        HRTCScreenShareManager.getInstance().startAudioShareInner();
        HRTCScreenShareManager.getInstance().startScreenShareInner();
        return 0;
    }

    /**
     * 开始录屏
     */
    private int startScreenShareInner() {
        // Returns -1 without side effects when no share is pending, no projection is held or the
        // switch is off.
        if (!mInMediaShare || mMediaProjection == null) {
            return -1;
        }

        if (!mScreenShareEnable) {
            return -1;
        }

        try {
            // Created once and reused across restarts until closeHandlerThread clears it.
            if (mHandlerThread == null) {
                mHandlerThread = new HandlerThread("HRTCScreenShare");
                mHandlerThread.start();
                mHandler = new Handler(mHandlerThread.getLooper());
            }
            // Stored before the reader starts, so the first listener callback sees no rotation
            // change and doesn't resize right away.
            mOrientation = getOrientationByDeviceRotation();

            // 获取录屏抓取视频帧
            startImageReader();

            // 启动录屏数据抓取
            startCaptureTimerTask();
            Logger.i(TAG, "startScreenShare ok");
        } catch (Exception e) {
            Logger.i(TAG, "startScreenShare failed: " + e.getMessage());
            // Any failure here stops native sharing and clears the pending flag.
            startCaptureError(true, "screen capture exception, try again later!");
            return -1;
        }
        return 0;
    }

    /// <param name="keepShareProperty">是否需要保留屏幕共享申请权限属性,为false时,将释放掉所有屏幕共享申请的资源</param>
    public static int stopMediaShare(boolean keepShareProperty) {
        // With keepShareProperty true, the projection and pending flag survive, so startMediaShare
        // can restart capture without a new permission grant.
        HRTCScreenShareManager.getInstance().stopAudioShareInner();
        HRTCScreenShareManager.getInstance().stopScreenShareInner();
        if (!keepShareProperty) {
            HRTCScreenShareManager.getInstance().stopMediaShareInner();
        }
        return 0;
    }

    private int stopAudioShareInner() {
        AudioShareManager.getInstance().setMediaProjection(null);
        return 0;
    }

    /**
     * 停止录屏计时器任务
     */
    private void stopCaptureTimerTask() {
        if (mScheduledExecutorService == null) {
            return;
        }

        Logger.i(TAG, "Enter: stop Capture Executor");
        // shutdown cancels later runs without waiting. A tick already running finishes, and the
        // reader close that follows waits for the monitor that tick holds.
        mScheduledExecutorService.shutdown();
        mScheduledExecutorService = null;
        Logger.i(TAG, "Leave: stop Capture Executor");
    }

    /**
     * 释放媒体录制服务
     */
    private synchronized void stopImageReader() {
        if (mVirtualDisplay == null) {
            return;
        }

        Logger.i(TAG, "Enter: mVirtualDisplay release");

        // Releasing the display stops it drawing into the reader's surface; the reader itself is
        // closed separately.
        mVirtualDisplay.release();
        Logger.i(TAG, "mVirtualDisplay release success");
        mVirtualDisplay = null;

        Logger.i(TAG, "Leave: mVirtualDisplay release");
    }

    private int stopMediaShareInner() {
        // 释放MediaProjection
        closeMediaProjection();
        mInMediaShare = false;
        // 释放的时候，把客户的录屏开关置为true（默认是打开的）
        mScreenShareEnable = true;
        return 0;
    }

    private int stopScreenShareInner() {
        // The timer stops first so no tick pushes from a reader being torn down. The display is
        // released before its target reader closes, and the screen info is cleared last so the
        // next start rebuilds everything.
        stopCaptureTimerTask();
        stopImageReader();
        closeImageReader();
        closeHandlerThread();
        clearScreenInfo();
        Logger.i(TAG, "stopScreenShare success ");
        return 0;
    }

    /**
     * 修正分辨率和方向信息
     *
     * @param width       分辨率宽
     * @param height      分辨率高
     * @param orientation 方向
     * @return 配置好的分辨率
     */
    public int[] correctionResolution(int width, int height, int orientation) {
        // Swaps sides to agree with the orientation, e.g. 2400x1080 with portrait becomes
        // 1080x2400. Sizes that already agree, and an undefined orientation, pass through
        // unchanged.
        if ((orientation == Configuration.ORIENTATION_PORTRAIT) && (width > height)) {
            // orientation is portrait, but width > height
            int tmpWidth = width;
            width = height;
            height = tmpWidth;
        } else if ((orientation == Configuration.ORIENTATION_LANDSCAPE) && (width < height)) {
            // orientation is landscape, but width < height
            int tmpHeight = height;
            height = width;
            width = tmpHeight;
        }
        return new int[]{width, height};
    }

    public int enableAudioShare(boolean enabled) {
        return AudioShareManager.getInstance().enableAudioShare(enabled);
    }

    /**
     * 设置录屏开关, 开启时启动录屏, 关闭时停止录屏
     *
     * @param enable true 开启录屏，false 停止录屏
     */
    public void enableScreenShare(boolean enable) {
        // The switch is kept even when the start that follows returns -1, so it still applies to
        // later starts.
        mScreenShareEnable = enable;
        // 通话中有效
        if (mScreenShareEnable) {
            startScreenShareInner();
        } else {
            stopScreenShareInner();
        }
    }

    public void setAuxAdaptScreen(boolean aux) {
        Logger.i(TAG,"setAuxAdaptScreen : " +aux);
        auxAdaptScreen = aux;
    }

    /**
     * 设置外部指定的屏幕分辨率
     *
     * @param width  屏幕宽
     * @param height 屏幕高
     */
    public void setScreenSize(int width, int height) {
        // Takes effect on the next metrics computation, which happens at start or on a rotation
        // change.
        mExternScreenWidth = width;
        mExternScreenHeight = height;
    }

    /**
     * 开始录屏请求权限
     */
    public int start() {
        Logger.i(TAG, "startRequestPermission");
        // A second call while a share is pending returns the error code without posting another
        // request.
        if (mInMediaShare) {
            Logger.e(TAG, "capture already start");
            return 90000027;
        }
        // Set before posting, so the projection later delivered to setMediaProjection is accepted.
        mInMediaShare = true;

        // 切换到主线程执行权限请求
        Handler handler = new Handler(Looper.getMainLooper());
        // The permission task runs on the main looper, so this returns before the user answers.
        handler.post(new RequestPermissionTask(this));

        return 0;
    }

    public void startCaptureError(boolean needStopCapture, String error) {
        startCaptureError(needStopCapture, false, error);
    }

    public void startCaptureError(boolean needStopCapture, boolean isBuildService, String error) {
        // The error code depends on isBuildService. Clearing mInMediaShare afterwards lets start()
        // be called again.
        HRTCPlatFormAndroid.onError(isBuildService ? 90000055 : 90000027, error);
        Logger.e(TAG, "startCaptureError: " + error);
        if (needStopCapture) {
            HRTCPlatFormAndroid.stopScreenShareNative();
        }
        mInMediaShare = false;
    }

    public int startTag() {
        // Marks a share as pending without requesting permission, so setMediaProjection will
        // accept a projection obtained by other means.
        mInMediaShare = true;
        return 0;
    }

    /**
     * setScreenCaptureEncodeConfig
     *
     * @param width     width
     * @param height    height
     * @param frameRate frameRate
     */
    public void setScreenCapEncodeConfigs(int width, int height, int frameRate) {
        Logger.i(TAG, "setScreenCapEncodeConfigs width: " + width +
                "  height: " + height + "  frameRate: " + frameRate);
        // The encode size is only read at the next metrics computation; a running capture is not
        // resized.
        mEncodeWidth = width;
        mEncodeHeight = height;
        // 帧率变化且正在抓帧时, 重启屏幕共享以应用新帧率
        if (frameRate > 0) {
            if (mFrameRate != frameRate && mScheduledExecutorService != null) {
                Logger.i(TAG, "need to change framerate, old:" + mFrameRate + ", new:" + frameRate);
                mFrameRate = frameRate;
                stopScreenShareInner();
                startScreenShareInner();
            } else {
                mFrameRate = frameRate;
            }
        }
    }

    /**
     * setScreenCapIsSmoonth
     *
     * @param isSmoonth isSmoonth
     */
    public void setScreenCapIsSmoonth(boolean isSmoonth) {
        Logger.i(TAG,"setScreenCapIsSmoonth : " +isSmoonth);
        // Read at the next metrics computation.
        this.isSmoonth = isSmoonth;
    }


}
