/*
 * Drives a one-way screen share over the HRTC engine. requestRtcConfig fetches a signature and
 * expiry time from the server, and RtcConfigCallback then either creates the engine once and joins
 * the room or renews the authorization when the engine reports it expired. A successful join posts
 * MediaProjectionStarter on the main thread. setupScreenCapture then routes a virtual display into
 * an ImageReader whose ImageFrameListener converts each frame to YUV420P and pushes it, sending
 * black instead while protected or for some top apps. The newest frame is kept in lastEncodedFrame
 * so FramePushTask can resend it briefly after a reconnect, and engine and config events reach the
 * main thread through postRtcState.
 */
package com.huawei.hwremotedesktop.rtc;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.drawable.ColorDrawable;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import app.device.TermsUtils;
import app.rtc.capture.MediaProjectionStarter;
import app.rtc.capture.ResolutionNotifier;
import app.rtc.capture.RtcAdapter;
import app.util.DeviceUtils;

import com.huawei.hwremotedesktop.R;
import com.huawei.hwremotedesktop.bean.RtcConfigBean;
import com.huawei.hwremotedesktop.controller.ShareController;
import com.huawei.hwremotedesktop.net.ApiService;
import com.huawei.hwremotedesktop.net.DataInfoResponse;
import com.huawei.hwremotedesktop.net.HttpParams;
import com.huawei.hwremotedesktop.net.OkHttpCallBack;
import com.huawei.hwremotedesktop.net.OkHttpHelper;
import com.huawei.hwremotedesktop.utils.RemoteDesktopException;
import com.huawei.rtc.HRTCEngine;
import com.huawei.rtc.IHRTCEngineEventHandler;
import com.huawei.rtc.models.HRTCEngineConfig;
import com.huawei.rtc.models.HRTCJoinParam;
import com.huawei.rtc.models.HRTCStatsInfo;
import com.huawei.rtc.models.HRTCVideoEncParam;
import com.huawei.rtc.models.HRTCVideoFrame;
import com.huawei.rtc.utils.HRTCEnums;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 音视频引擎操作类
 *
 */
public class RtcAdapterImpl extends RtcAdapter {
    /**
     * Main-looper handler used by every postRtcState call and by the MediaProjectionStarter post.
     */
    public Handler mainHandler = null;
    public Context context;
    public MediaProjection mediaProjection;

    /**
     * MediaProjection (Android 14) refuses a virtual display until a callback is registered.
     */
    public final MediaProjection.Callback projectionCallback = new MediaProjection.Callback() { };
    public ImageReader imageReader;
    /**
     * Created by the first successful RTC_JOIN_ROOM response and reused by later joins; while
     * null, frame pushes and signature renewals do nothing.
     */
    public HRTCEngine rtcEngine;
    public EngineEventHandler eventHandler;
    public VirtualDisplay virtualDisplay;
    /**
     * frameTimer and frameTask are replaced together by restartFramePush and cleared together by
     * stopFrameTimer.
     */
    public Timer frameTimer;
    public FramePushTask frameTask;
    /**
     * Counts FramePushTask runs since the last restart; the task stops the timer once the count
     * passes 60.
     */
    public int frameTickCount = 0;
    public Intent projectionIntent;
    /**
     * 用户id
     */
    public String userId;

    public String sessionId;
    /**
     * 房间id
     */
    public String roomId;
    /**
     * 用户昵称
     */
    public String userName;
    /**
     * Real screen size read in setupScreenCapture; only its aspect ratio and orientation feed the
     * capture size.
     */
    public int screenWidth;
    public int screenHeight;
    /**
     * Even values fitted into a 720x1280 or 1280x720 box; also the size FramePushTask declares for
     * resent frames.
     */
    public int captureWidth;
    public int captureHeight;
    /**
     * Last YUV420P frame, written on the image callback thread and read by the timer thread;
     * setupScreenCapture sets it to null until the next frame arrives.
     */
    public byte[] lastEncodedFrame;
    /**
     * True when the last check found a top app level other than 1, 3 or 6, and such frames are
     * sent black; not refreshed while userProtected is set.
     */
    public boolean topAppVisible;
    /**
     * Set through setMuted; while true, every frame is sent black.
     */
    public boolean userProtected;

    /**
     * 请求rtc配置请求类型，有加入房间和更新令牌
     */
    public enum RtcAction {
        /**
         * 加入房间
         */
        RTC_JOIN_ROOM,
        /**
         * 更新令牌
         */
        RTC_UPDATE_SIGNATURE;
    }

    /**
     * rtc加入房间状态监听类
     *
     */
    public class EngineEventHandler extends IHRTCEngineEventHandler {
        /**
         * Exposes the owning adapter to code that holds only this handler.
         */
        public final RtcAdapterImpl rtcAdapter = RtcAdapterImpl.this;

        @Override
        public void onError(int i, String s) {
            DeviceUtils.logRdError("RtcAdapterImpl", "onError: " + i + s);
            // The states posted by these callbacks are 3 for an error, 1 for join success, 2 for
            // join failure, 4 with reason 1 for leaving the room, and 7 with the engine's reason
            // when a remote user goes offline.
            postRtcState(RtcAdapterImpl.this, 3, -1);
        }

        @Override
        public void onJoinRoomSuccess(String channelId, String uid) {
            DeviceUtils.logRdInfo("RtcAdapterImpl", "onJoinRoomSuccess");
            postRtcState(RtcAdapterImpl.this, 1, -1);
            // Screen capture is started only after the room is joined, and on the main thread.
            mainHandler.post(new MediaProjectionStarter(this));
        }

        @Override
        public void onJoinRoomFailure(int i, String s) {
            DeviceUtils.logRdError("RtcAdapterImpl", "onJoinRoomFailure: " + i + s);
            postRtcState(RtcAdapterImpl.this, 2, -1);
        }

        @Override
        public void onLeaveRoom(HRTCEnums.HRTCLeaveReason hrtcLeaveReason, HRTCStatsInfo hrtcStatsInfo) {
            DeviceUtils.logRdInfo("RtcAdapterImpl", "onLeaveRoom");
            postRtcState(RtcAdapterImpl.this, 4, 1);
        }

        @Override
        public void onConnectionChangedNotify(HRTCEnums.HRTCConnStateTypes state, HRTCEnums.HRTCConnChangeReason reason,
                                              String msg) {
            DeviceUtils.logRdInfo("RtcAdapterImpl", "onConnectionStateChange reason:" + reason + " msg:" + msg);
            if (reason == HRTCEnums.HRTCConnChangeReason.HRTC_CONN_CHANGED_RECONNECT_SUCCESS) {
                // After reconnecting, the timer that re-sends the last frame restarts.
                restartFramePush();
            }
        }

        @Override
        public void onRemoteUserOffline(String channelId, String userId, int reason) {
            DeviceUtils.logRdInfo("RtcAdapterImpl", "onUserOffline reason:" + reason);
            postRtcState(RtcAdapterImpl.this, 7, reason);
        }

        @Override
        public void onAuthorizationExpired() {
            // Fetches a fresh signature for the same room and user; RtcConfigCallback then renews
            // it on the existing engine.
            requestRtcConfig(roomId, userId, RtcAction.RTC_UPDATE_SIGNATURE);
        }
    }

    /**
     * 该类用于屏幕数据帧的监听, 同时执行编码和推流.
     *
     */
    public class ImageFrameListener implements ImageReader.OnImageAvailableListener {
        @Override
        public void onImageAvailable(ImageReader reader) {
            // Images left unacquired here stay queued, and acquireLatestImage on a later callback
            // skips past them.
            if (rtcEngine == null) {
                return;
            }

            if (!userProtected) {
                // The top app level is refreshed on every frame unless the share is already
                // protected, since a protected share is black anyway.
                int topAppRunLevel = ShareController.getInstance().getTopAppLevel();
                topAppVisible = topAppRunLevel != 1 && topAppRunLevel != 3 && topAppRunLevel != 6;
            }

            Image image = null;
            try {
                // acquireLatestImage returns the newest queued image and closes older ones; it
                // throws IllegalStateException when too many images are held, which is logged and
                // handled as no image.
                image = reader.acquireLatestImage();
            } catch (IllegalStateException e) {
                DeviceUtils.logRdError("RtcAdapterImpl", "acquireLatestImage is error.");
            }
            if (image == null) {
                return;
            }

            int imageWidth = image.getWidth();
            int imageHeight = image.getHeight();
            byte[] data = getPixelData(image);
            // An empty result means the image had no planes; the image is still closed so it goes
            // back to the reader.
            if (data.length == 0) {
                image.close();
                return;
            }

            Bitmap bitmap;
            // A black bitmap of the same size replaces the content, so the stream keeps its
            // resolution while hiding the screen.
            if (userProtected || topAppVisible) {
                ColorDrawable drawable = new ColorDrawable(context.getColor(R.color.black));
                bitmap = Bitmap.createBitmap(imageWidth, imageHeight, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                drawable.draw(canvas);
            } else {
                ByteBuffer buffer = ByteBuffer.wrap(data);
                bitmap = Bitmap.createBitmap(imageWidth, imageHeight, Bitmap.Config.ARGB_8888);
                // data holds tightly packed RGBA rows with padding removed, the layout
                // copyPixelsFromBuffer needs for an ARGB_8888 bitmap of this size.
                bitmap.copyPixelsFromBuffer(buffer);
            }

            int[] pixels = new int[imageWidth * imageHeight];
            bitmap.getPixels(pixels, 0, imageWidth, 0, 0, imageWidth, imageHeight);
            try {
                byte[] video = DeviceUtils.argbToYuv420p(pixels, imageWidth, imageHeight);
                // Stored before the empty check, so an empty result also replaces the frame
                // FramePushTask resends, and that task skips empty frames.
                lastEncodedFrame = video;
                if (video.length == 0) {
                    // Each path that ends after the image is acquired closes it, so held images do
                    // not build up toward the reader's limit of 30.
                    releaseFrameResources(RtcAdapterImpl.this, image, bitmap);
                    return;
                }
                HRTCVideoFrame hrtcVideoFrame = new HRTCVideoFrame(
                        HRTCEnums.HRTCVideoFrameFormat.HRTC_VIDEO_FRAME_FORMAT_YUV420P, video, imageWidth, imageHeight);
                rtcEngine.pushExternalVideoFrame(hrtcVideoFrame);
                releaseFrameResources(RtcAdapterImpl.this, image, bitmap);
            } catch (RemoteDesktopException me) {
                releaseFrameResources(RtcAdapterImpl.this, image, bitmap);
                DeviceUtils.logRdError("RtcAdapterImpl", "RemoteDesktopException : encode fail");
            }
        }

        /**
         * Copies plane 0 row by row into rows of width times pixelStride bytes. Example: width
         * 720, pixelStride 4 and rowStride 2944 give 2880-byte rows, so the 64 padding bytes at
         * the end of each row are dropped.
         */
        private byte[] getPixelData(Image image) {
            Image.Plane[] planes = image.getPlanes();
            byte[] data = new byte[0];
            if (planes.length > 0) {
                ByteBuffer buffer = planes[0].getBuffer();
                int pixelStride = planes[0].getPixelStride();
                int rowStride = planes[0].getRowStride();
                int bitmapWidth = image.getWidth();
                int bitmapHeight = image.getHeight();

                byte[] tempData = new byte[buffer.remaining()];
                buffer.get(tempData);
                int rowDataSize = pixelStride * bitmapWidth;
                data = new byte[rowDataSize * bitmapHeight];
                // 逐行拷贝，去掉行尾的填充字节
                for (int i = 0; i < bitmapHeight; i++) {
                    System.arraycopy(tempData, rowStride * i, data, rowDataSize * i, rowDataSize);
                }
            }
            return data;
        }
    }

    /**
     * 定时器任务
     *
     */
    public class FramePushTask extends TimerTask {
        @Override
        public void run() {
            // At 15 ms per tick, 60 ticks end the resend about 900 ms after restartFramePush; the
            // counter is then reset for the next restart.
            if (++frameTickCount > 60) {
                stopFrameTimer();
                frameTickCount = 0;
                return;
            }

            // Read once into a local so the null check and the push see the same array even if the
            // image thread replaces the field.
            byte[] frame = lastEncodedFrame;
            if (rtcEngine == null || frame == null || frame.length == 0) {
                return;
            }

            // The frame is described with captureWidth and captureHeight, the ImageReader's size;
            // setupScreenCapture clears lastEncodedFrame whenever it recomputes them.
            HRTCVideoFrame videoFrame = new HRTCVideoFrame(HRTCEnums.HRTCVideoFrameFormat.HRTC_VIDEO_FRAME_FORMAT_YUV420P,
                    frame, captureWidth, captureHeight);
            rtcEngine.pushExternalVideoFrame(videoFrame);
        }
    }

    /**
     * 请求rtc配置服务端回调类
     *
     */
    public class RtcConfigCallback extends OkHttpCallBack<DataInfoResponse<RtcConfigBean>> {
        /**
         * Chooses between joining the room and renewing the signature once the response arrives.
         */
        public RtcAction action;

        public RtcConfigCallback(RtcAction action) {
            this.action = action;
        }

        @Override
        public void success(DataInfoResponse<RtcConfigBean> data) {
            // A missing body, result or expiry time is reported as state 5, the same state as a
            // failed request.
            if (data == null || data.getData() == null) {
                postRtcState(RtcAdapterImpl.this, 5, -1);
                DeviceUtils.logRdError("RtcAdapterImpl", "get rtc config dataInfo is null");
                return;
            }
            RtcConfigBean configBean = data.getData().getResult();
            if (configBean == null || TextUtils.isEmpty(configBean.getExpiredTime())) {
                postRtcState(RtcAdapterImpl.this, 5, -1);
                DeviceUtils.logRdError("RtcAdapterImpl", "get rtc config is null");
                return;
            }

            switch (action) {
                case RTC_JOIN_ROOM:
                    // The engine is built only on the first join, with local audio off and
                    // external YUV420P video capture, so later joins reuse it.
                    if (rtcEngine == null) {
                        String appId = configBean.getAppId();
                        HRTCEngineConfig config = new HRTCEngineConfig();

                        // RTC 应用 ID
                        config.setAppId(appId);
                        // 应用上下文,Android必需
                        config.setContext(context);
                        // 是否使能日志
                        config.setLogEnable(true);
                        // 设置日志级别
                        config.setLogLevel(HRTCEngineConfig.HRTCLogLevel.HRTC_LOG_LEVEL_ERROR);
                        // 设置日志路径
                        config.setLogPath(Objects.requireNonNull(context.getExternalFilesDir("rtcLog")).getPath());
                        // 是否使能声音路由控制
                        config.setMuteAudioRoute(true);
                        // 国别码
                        config.setCountryCode(TermsUtils.getSystemLocale().getCountry());
                        config.setEnableAudio(false);
                        rtcEngine = HRTCEngine.create(config, eventHandler);
                        // rtc 引擎初始化
                        if (rtcEngine != null) {
                            rtcEngine.enableLocalAudioStream(false);
                            rtcEngine.setExternalAudioFrameOutputEnable(false, false);
                            rtcEngine.setExternalVideoCapture(true,
                                    HRTCEnums.HRTCVideoFrameFormat.HRTC_VIDEO_FRAME_FORMAT_YUV420P);
                            // Exactly one encoder setting is registered, for the FHD stream type.
                            ArrayList<HRTCVideoEncParam> arrayList = new ArrayList<>(1);
                            arrayList.add(new HRTCVideoEncParam(HRTCEnums.HRTCStreamType.HRTC_STREAM_TYPE_FHD, 1280, 720,
                                    24, 15, 4000, 500));
                            rtcEngine.setVideoEncoderConfig(4000, arrayList);
                            rtcEngine.enableStats(false);
                        }
                    }
                    // Also reached when create returned null, which is reported as a join failure,
                    // state 2.
                    if (rtcEngine == null) {
                        DeviceUtils.logRdError("RtcAdapterImpl", "create rtc engine failed");
                        postRtcState(RtcAdapterImpl.this, 2, -1);
                        return;
                    }
                    HRTCJoinParam joinParam = new HRTCJoinParam();
                    joinParam.setUserId(userId);
                    joinParam.setUserName(userName);
                    joinParam.setAuthorization(configBean.getRtcSignature());
                    joinParam.setRole(HRTCJoinParam.HRTCRoleType.HRTC_ROLE_TYPE_JOINER);
                    String ctime = configBean.getExpiredTime();
                    // A non-numeric expiry time is logged and sent as 0 instead of stopping the
                    // join.
                    long time = 0L;
                    try {
                        time = Long.parseLong(ctime);
                    } catch (NumberFormatException e) {
                        DeviceUtils.logRdError("CommonUtils", "parse text fail");
                    }
                    joinParam.setCtime(time);
                    joinParam.setRoomId(roomId);
                    // 加入通话房间
                    rtcEngine.joinRoom(joinParam);
                    break;
                case RTC_UPDATE_SIGNATURE:
                    // Renewal needs an existing engine; without one the response is dropped and no
                    // state is posted.
                    if (rtcEngine == null) {
                        return;
                    }
                    String rtcSignature = configBean.getRtcSignature();
                    String expiredTime = configBean.getExpiredTime();
                    long currTs = 0L;
                    try {
                        currTs = Long.parseLong(expiredTime);
                    } catch (NumberFormatException e) {
                        DeviceUtils.logRdError("CommonUtils", "parse text fail");
                    }
                    rtcEngine.renewAuthorization(rtcSignature, currTs);
                    break;
                default:
                    break;
            }
        }

        @Override
        public void failure(int statusCode, Exception e) {
            // A network or server failure for either action is reported as state 5.
            postRtcState(RtcAdapterImpl.this, 5, -1);
            DeviceUtils.logRdError("RtcAdapterImpl", "get rtc config failed.");
        }
    }

    /**
     * 构造函数
     *
     * @param context 上下文
     */
    public RtcAdapterImpl(Context context) {
        // The handler and the event handler are created only when a package manager is available.
        this.context = context;
        PackageManager packageManager = context.getPackageManager();
        if (packageManager == null) {
            DeviceUtils.logRdError("RtcAdapterImpl", "packageManager is null");
            return;
        }
        mainHandler = new Handler(Looper.getMainLooper());
        eventHandler = new EngineEventHandler();
    }

    /**
     * 开始屏幕共享
     */
    public final void setupScreenCapture() {
        // Needs mediaProjection to be set first; without it nothing changes, not even the current
        // reader.
        if (mediaProjection == null) {
            DeviceUtils.logRdError("RtcAdapterImpl", "mMediaProjection is null");
            return;
        }
        if (imageReader != null) {
            // Detaching the old listener first stops frames from the old reader from reaching the
            // pipeline during the rebuild.
            imageReader.setOnImageAvailableListener(null, null);
        }
        // The last frame may not match the new capture size.
        lastEncodedFrame = null;

        screenWidth = app.device.DeviceUtils.getRealScreenWidth(context);
        screenHeight = app.device.DeviceUtils.getRealScreenHeight(context);
        int captureMaxWidth;
        int captureMaxHeight;
        // Example for a 1080x2340 portrait screen: the box is 720x1280, and height 1280 gives
        // width 1280*1080/2340 = 590, which fits, so capture is 590x1280. For a 2340x1080
        // landscape screen, 720*2340/1080 = 1560 is over 1280, so width becomes 1280 and height
        // 1280*1080/2340 = 590.
        if (screenWidth > 0 && screenHeight > 0) {
            if (screenHeight > screenWidth) {
                captureMaxWidth = 720;
                captureMaxHeight = 1280;
            } else {
                captureMaxWidth = 1280;
                captureMaxHeight = 720;
            }
            captureHeight = captureMaxHeight;
            captureWidth = captureHeight * screenWidth / screenHeight;
            if (captureWidth > captureMaxWidth) {
                captureWidth = captureMaxWidth;
                captureHeight = captureWidth * screenHeight / screenWidth;
            }
            // 对齐到偶数
            captureWidth = captureWidth % 2 != 0 ? captureWidth + 1 : captureWidth;
            // Both box limits are even, so rounding an odd value up never leaves the box.
            captureHeight = captureHeight % 2 != 0 ? captureHeight + 1 : captureHeight;
        } else {
            // The capture size then keeps its earlier values, which are zero before any successful
            // computation, and the check below decides whether a display is built.
            DeviceUtils.logRdError("RtcAdapterImpl", "screen size is invalid");
        }

        if (captureWidth > 0 && captureHeight > 0) {
            // The new reader exists before the old display is released, and the display is
            // released before the old reader is closed, so no display is left rendering into a
            // closed surface.
            ImageReader oldReader = imageReader;
            imageReader = ImageReader.newInstance(captureWidth, captureHeight, PixelFormat.RGBA_8888, 30);
            DisplayMetrics metrics = app.device.DeviceUtils.getDisplayMetrics(context);
            if (virtualDisplay != null) {
                virtualDisplay.release();
                virtualDisplay = null;
            }
            if (oldReader != null) {
                oldReader.close();
            }
            mediaProjection.registerCallback(projectionCallback, null);
            virtualDisplay = mediaProjection.createVirtualDisplay("rtcName", captureWidth, captureHeight, metrics.densityDpi,
                    DisplayManager.VIRTUAL_DISPLAY_FLAG_PUBLIC, imageReader.getSurface(), null, null);
            // With a null handler, frames are delivered on the calling thread's looper.
            imageReader.setOnImageAvailableListener(new ImageFrameListener(), null);
        }
    }

    @Override
    public void setMuted(boolean muted) {
        // Both the controller's flag and the local flag are set; the image callback reads the
        // local one.
        ShareController.getInstance().setIsUserProtected(muted);
        this.userProtected = muted;
    }

    /**
     * 重新启动定时推帧任务
     */
    @Override
    public void restartFramePush() {
        // Any running timer is cancelled first, so a restart replaces the timer instead of adding
        // another.
        stopFrameTimer();
        frameTickCount = 0;
        // A daemon timer thread does not keep the process alive; the task runs at once and then
        // every 15 ms.
        frameTimer = new Timer(true);
        frameTask = new FramePushTask();
        frameTimer.schedule(frameTask, 0L, 15L);
    }

    /**
     * 请求rtc配置
     */
    public final void requestRtcConfig(String roomId, String userId, RtcAction action) {
        HttpParams params = new HttpParams();
        params.add("roomId", roomId);
        params.add("userId", userId);
        params.add("timeout", "300");

        String url = ApiService.getInstance().getRtcConfigUrl();
        OkHttpHelper okHttpHelper = OkHttpHelper.getInstance();

        // The response goes to a new RtcConfigCallback carrying the requested action.
        okHttpHelper.doPost("RtcAdapterImpl", url, params, new RtcConfigCallback(action));
    }

    /**
     * Cancels and clears both and does nothing when neither is set; FramePushTask calls it from
     * inside its own run, and the run still finishes.
     */
    public final void stopFrameTimer() {
        if (frameTask != null) {
            frameTask.cancel();
            frameTask = null;
        }
        if (frameTimer != null) {
            frameTimer.cancel();
            frameTimer = null;
        }
    }

    public static void releaseFrameResources(RtcAdapterImpl rtcAdapter, Image image, Bitmap bitmap) {
        // Closing the image returns its buffer to the reader, and recycling frees the bitmap's
        // pixels at once instead of waiting for garbage collection.
        image.close();
        bitmap.recycle();
    }

    public static void postRtcState(RtcAdapterImpl rtcAdapter, int state, int reason) {
        // Engine, timer and network callbacks arrive on other threads, so ResolutionNotifier is
        // posted to run on the main looper.
        rtcAdapter.mainHandler.post(new ResolutionNotifier(rtcAdapter, state, reason));
    }
}
