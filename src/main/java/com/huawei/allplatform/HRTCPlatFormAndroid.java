/*
 * Bridges the native RTC engine and the Android platform through static methods and static state.
 * Native methods declared here push battery, phone call, app foreground, audio route, network and
 * error events, plus audio and video frames, into the engine. The public methods configure audio
 * routing, camera orientation, screen share, logging, GRS configuration files and renderer
 * surfaces. setContext must run before most of them, because mContext is read directly by several
 * methods. Audio scenario and route values are stored first and only applied when
 * enableAudioRouteInCall joins the first room. The rtcRegister and rtcUnregister pairs use boolean
 * flags so that a repeated call is a no-op.
 */
package com.huawei.allplatform;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.SurfaceView;
import android.view.WindowManager;

import com.huawei.allplatform.audiorouter.AudioRouterChangeReceiver;
import com.huawei.allplatform.audiorouter.RoomAudioManager;
import com.huawei.allplatform.audioshare.AudioShareManager;
import com.huawei.allplatform.grs.GRSUtil;
import com.huawei.allplatform.grs.GrsPathConfig;
import com.huawei.allplatform.network.NetworkChangeManager;
import com.huawei.allplatform.network.NetworkChangeReceiver;
import com.huawei.allplatform.network.NetworkUtils;
import com.huawei.allplatform.permission.PermissionHelper;
import com.huawei.allplatform.screencapture.HRTCScreenShareManager;
import com.huawei.allplatform.utils.logger.HmeLogger;
import com.huawei.allplatform.utils.logger.Logger;
import com.huawei.media.audio.AudioLogUtils;
import com.huawei.media.video.LogUtils;
import com.huawei.media.video.ViERenderer;
import com.huawei.media.video.codec.KirinEncoder;
import com.huawei.rtc.hianalytics.qoe.HwRtcTaskManager;
import com.huawei.rtc.models.HRTCBatteryStatus;
import com.huawei.rtc.models.HRTCLogInfo;
import com.huawei.rtc.models.HRTCOnStats;
import com.huawei.rtc.models.HRTCVideoFrame;
import com.huawei.rtc.utils.HRTCEnums;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class HRTCPlatFormAndroid {
    /**
     * Log tag for most messages here; the orientation and surface methods near the end log under
     * "HRTCEngine" instead.
     */
    private static final String TAG = "RTC_SDK_PlatFormAndroid";

    /**
     * Upper bound for the shorter side of a JPEG in decodeJpegImage; it is compared with Math.min
     * of width and height, so both a 1920x1200 and a 1200x1920 image pass.
     */
    private static final int RTCV_CAPTURE_HEIGHT_MAX = 1200;

    /**
     * Upper bound for the longer side in decodeJpegImage; a 2000x1000 image is rejected because
     * its long side is over 1920.
     */
    private static final int RTCV_CAPTURE_WIDTH_MAX = 1920;

    /**
     * Character count of a canonical UUID string such as the one writeUUID stores, and the number
     * of bytes readUUID reads back.
     */
    private static final int UUID_LENGTH = 36;

    /**
     * Number of renderer index slots tracked in surfaceViewIndex; indexes at or above it are never
     * marked.
     */
    private static final int SURFACE_SIZE = 28;

    /**
     * Lower bound for the shorter side in decodeJpegImage; a 100x80 image fails on its 80-pixel
     * side.
     */
    private static final int RTCV_CAPTURE_MIN = 96;

    /**
     * Marks the renderer indexes handed out by surfaceToIndex, so setSurfaceNullFromIndex clears
     * only surfaces recorded here. Slot 0 is never marked, because 0 is what surfaceToIndex
     * returns when there is no surface.
     */
    private static boolean[] surfaceViewIndex = new boolean[SURFACE_SIZE];

    private static BroadcastReceiver batteryReceiver = null;

    private static BroadcastReceiver callStateReceiver = null;

    private static Application.ActivityLifecycleCallbacks appStateChangeCallbacks = null;

    /**
     * Camera direction applied by setCurCameraIndexFront; it starts at 1 and setDefaultCameraIndex
     * replaces it.
     */
    private static int defaultCameraDirect = 1;

    /**
     * Written only by setContext. getAuxDisplayResolutionConfig, getSystemStatsInfo,
     * initAudioRoute, initLog, initWirelessNetQosTask and getDeviceUniqueId use it without a null
     * check, so setContext must run first. The register and unregister methods and
     * reportMicPermission return early when it is null.
     */
    private static Context mContext = null;

    /**
     * Route handed to RoomAudioManager.joinRoom. setDefaultSpeakerModel sets it to 1 for speaker
     * model 0 and to 0 otherwise; until then it is 0.
     */
    private static int audioRoute;

    private static AudioRouterChangeReceiver audioRouterChangeReceiver;

    /**
     * Audio scenario passed to RoomAudioManager. initAudioRoute and setAudioConfig write it, and
     * it is read again when the first room is joined.
     */
    private static int scenario;

    /**
     * Reference count for enableAudioRouteInCall: the audio manager joins on the step from 0 to 1
     * and leaves when the count is back at 0.
     */
    private static int joinedRoomCount = 0;

    /**
     * Observer created by rtcRegisterNetworkChange; rtcUnregisterNetworkChange removes whichever
     * instance was created last.
     */
    private static NetworkChangeManager networkManager = null;

    /**
     * Path copied from GRSUtil by initGrsPath and returned by initHaPath; it stays empty until
     * initGrsPath runs.
     */
    private static String haFilePath = "";

    private static String aiModelFilePath = "";

    /**
     * Result of the last GRSUtil init in initGrsPath. When it is false, initHaPath and
     * initAiModelPath only log an error and still return their paths.
     */
    private static boolean isHaFileCopyComplete = false;

    /**
     * Lets rtcRegisterBatteryChange and rtcUnregisterBatteryChange return early when the receiver
     * is already in the requested state.
     */
    private static boolean isBatteryReceiverRegister = false;

    /**
     * Set only after activity lifecycle callbacks were registered on an Application without error;
     * cleared after a successful unregister.
     */
    private static boolean isAppStateChangeRegister = false;

    /**
     * Set only after the phone state receiver registered without error, so a failed registration
     * can be retried.
     */
    private static boolean isCallStateReceiverRegister = false;

    static {
        // Forwards battery state to native. Each missing extra becomes -1 in HRTCBatteryStatus.
        // Only BATTERY_CHANGED is forwarded; other actions, such as the BATTERY_LOW action added
        // in rtcRegisterBatteryChange, are logged and dropped.
        batteryReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent == null) {
                    Logger.e(TAG, "batteryReceiver intent is null");
                    return;
                }

                // An exception escaping onReceive would crash the app process, so any failure
                // while reading extras or in the native call is only logged.
                try {
                    String action = intent.getAction();
                    Logger.i(TAG, "batteryReceiver action : " + action);
                    if ("android.intent.action.BATTERY_CHANGED".equals(action)) {
                        int temperature = intent.getIntExtra("temperature", -1);
                        int status = intent.getIntExtra("status", -1);
                        int level = intent.getIntExtra("level", -1);
                        int health = intent.getIntExtra("health", -1);
                        jniNotifyBatteryStatus(new HRTCBatteryStatus(temperature, status, level, health));
                    }
                } catch (Exception e) {
                    Logger.e(TAG, new StringBuilder("parse intent exception: ")
                            .append(e.getMessage()).toString());
                }
            }
        };

        // Translates phone state broadcasts into an HRTCCallState and reports that state's value
        // to native. An intent without EXTRA_STATE is ignored without a report.
        callStateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent == null) {
                    return;
                }
                String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
                if (state == null) {
                    return;
                }
                // Any state string other than ringing, off-hook or idle keeps HRTC_UNKNOWN and is
                // still reported.
                HRTCEnums.HRTCCallState callState = HRTCEnums.HRTCCallState.HRTC_UNKNOWN;
                if (state.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
                    callState = HRTCEnums.HRTCCallState.HRTC_RINGING;
                } else if (state.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) {
                    callState = HRTCEnums.HRTCCallState.HRTC_ON_CALL;
                } else if (state.equals(TelephonyManager.EXTRA_STATE_IDLE)) {
                    callState = HRTCEnums.HRTCCallState.HRTC_IDLE;
                }
                jniReportCallStatus(callState.getValue());
                Logger.i(TAG, "call State = " + callState.getValue());
            }
        };

        // Reports foreground on every activity resume and background on every pause. Moving from
        // one activity of the app to another therefore sends background and then foreground. The
        // other lifecycle events are ignored.
        appStateChangeCallbacks = new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

            }

            @Override
            public void onActivityStarted(Activity activity) {

            }

            @Override
            public void onActivityResumed(Activity activity) {
                jniReportAppStatus(HRTCEnums.HRTCAppState.HRTC_FOREGROUND.getValue());
            }

            @Override
            public void onActivityPaused(Activity activity) {
                jniReportAppStatus(HRTCEnums.HRTCAppState.HRTC_BACKGROUND.getValue());
            }

            @Override
            public void onActivityStopped(Activity activity) {

            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

            }

            @Override
            public void onActivityDestroyed(Activity activity) {

            }
        };
    }

    /**
     * Registers the definition with the orientation singleton and then calls orientationChanged at
     * once, instead of waiting for the next rotation.
     */
    public static void addOrientationEvent(String definition) {
        HRTCVideoOrientation.getInstance().addOrientationEvent(definition);
        HRTCVideoOrientation.getInstance().orientationChanged(true, false);
    }

    /**
     * Wraps the four values in a fixed tag layout, giving for example
     * <rtc><basicTrackInfo><accessNet>A</accessNet><carrier>C</carrier><platform>android
     * X</platform><useragent>Brand-Model</useragent><newUseragent>native-android</newUseragent></basicTrackInfo></rtc>.
     * newUseragent is always the constant native-android.
     */
    private static String basicTrackInfoToString(String accessNetType, String carrier, String platform, String userAgent) {
        return new StringBuilder().append("<rtc>").append("<basicTrackInfo>").append("<accessNet>")
            .append(accessNetType).append("</accessNet>").append("<carrier>").append(carrier)
            .append("</carrier>").append("<platform>").append(platform).append("</platform>").append("<useragent>")
            .append(userAgent).append("</useragent>").append("<newUseragent>").append("native-android")
            .append("</newUseragent>").append("</basicTrackInfo>").append("</rtc>").toString();
    }

    /**
     * isAudioOnly always returns false, so this always returns a surface created by ViERenderer.
     */
    public static SurfaceView createRenderer(Context context) {
        if (isAudioOnly()) {
            return new SurfaceView(context);
        } else {
            return ViERenderer.createRenderer(context, true);
        }
    }

    /**
     * Loads a JPEG file and converts it to a planar YUV420P frame. Every failure (size out of
     * bounds, decode exception, null bitmap) returns a frame with an empty byte array and a size
     * of 0x0 rather than null, so callers must check the size.
     */
    public static HRTCVideoFrame decodeJpegImage(final String jpegPath) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass decodes only the header, which reads the dimensions without allocating
        // pixels. A file that cannot be decoded leaves outWidth and outHeight at -1, and that
        // fails the minimum-side check below.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(jpegPath, options);
        int width = options.outWidth;
        int height = options.outHeight;

        // The bounds are applied to the long and short side, so orientation does not matter.
        // 1920x1080 and 1080x1920 both pass. 1920x1300 fails because its short side is over 1200,
        // and 1920x90 fails because its short side is under 96.
        if (Math.max(width, height) > RTCV_CAPTURE_WIDTH_MAX || Math.min(width, height) > RTCV_CAPTURE_HEIGHT_MAX
            || Math.min(width, height) < RTCV_CAPTURE_MIN) {
            Log.e(TAG, "image size invalid, width:" + width + ", height:" + height);
            return new HRTCVideoFrame(HRTCEnums.HRTCVideoFrameFormat.HRTC_VIDEO_FRAME_FORMAT_YUV420P, new byte[0], 0, 0);
        }

        options.inJustDecodeBounds = false;
        Bitmap bitmap = null;
        try {
            bitmap = BitmapFactory.decodeFile(jpegPath, options);
        } catch (Exception e) {
            Log.e(TAG, "BitmapFactory.decodeFile failed!");
            return new HRTCVideoFrame(HRTCEnums.HRTCVideoFrameFormat.HRTC_VIDEO_FRAME_FORMAT_YUV420P, new byte[0],
                0, 0);
        }

        if (bitmap == null) {
            Log.e(TAG, "BitmapFactory.decodeFile failed!");
            return new HRTCVideoFrame(HRTCEnums.HRTCVideoFrameFormat.HRTC_VIDEO_FRAME_FORMAT_YUV420P, new byte[0],
                0, 0);
        }

        // Pixels come back as ARGB ints, row by row with a stride of width. The bitmap is recycled
        // right after the copy, since only the array is used from here on.
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        bitmap.recycle();

        // The chroma planes are half resolution rounded up, so odd sizes keep their last column
        // and row. For example, 101x97 gives 51*49=2499 bytes per plane and a total of
        // 9797+2*2499=14795 bytes.
        int chromaSize = ((width + 1) / 2) * ((height + 1) / 2);
        byte[] yuv = new byte[width * height + 2 * chromaSize];

        // Write cursors into one buffer laid out as the full Y plane, then the U plane, then the V
        // plane.
        int y = 0;
        int u = width * height;
        int v = width * height + chromaSize;
        for (int j = 0; j < height; j++) {
            for (int i = 0; i < width; i++) {
                int rgb = pixels[j * width + i];
                // Drops alpha; red, green and blue are then extracted as values from 0 to 255.
                rgb = rgb & 0xFFFFFF;
                double r = ((rgb >> 16) & 0xFF);
                double g = ((rgb >> 8) & 0xFF);
                double b = (rgb & 0xFF);

                // Full-range BT.601 (JFIF) coefficients. Pure black (0,0,0) gives Y=0, U=128,
                // V=128.
                int y0 = (int) (0.299 * r + 0.587 * g + 0.114 * b);
                int u0 = (int) (-0.1687 * r - 0.3313 * g + 0.5 * b + 128);
                int v0 = (int) (0.5 * r - 0.4187 * g - 0.0813 * b + 128);

                yuv[y++] = (byte) y0;
                // Chroma is taken from the top-left pixel of each 2x2 block (even row and even
                // column) without averaging. With an odd width the last column still falls on an
                // even index, so each sampled row writes (width+1)/2 values, matching chromaSize.
                if (j % 2 == 0 && i % 2 == 0) {
                    yuv[u++] = (byte) u0;
                    yuv[v++] = (byte) v0;
                }
            }
        }
        return new HRTCVideoFrame(HRTCEnums.HRTCVideoFrameFormat.HRTC_VIDEO_FRAME_FORMAT_YUV420P, yuv,
            width, height);
    }

    public static int enableAAudio() {
        return RoomAudioManager.getInstance().enableAAudio();
    }

    /**
     * Counts nested enables so that the room is joined once and left once. For example, enable,
     * enable, disable leaves the count at 1 and the room joined; a second disable reaches 0 and
     * calls leaveRoom. A disable at count 0 is clamped back to 0 and still calls leaveRoom.
     * scenario and audioRoute are read only on the first enable, so set them beforehand.
     */
    public static void enableAudioRouteInCall(boolean enabled) {
        if (enabled) {
            if (joinedRoomCount == 0) {
                RoomAudioManager.getInstance().joinRoom(scenario, audioRoute);
            }
            ++joinedRoomCount;
        } else {
            --joinedRoomCount;
            if (joinedRoomCount < 0) {
                joinedRoomCount = 0;
            }
            if (joinedRoomCount == 0) {
                RoomAudioManager.getInstance().leaveRoom();
            }
        }
    }

    private static int[] getAudioRouteDevice() {
        return RoomAudioManager.getInstance().getAudioRouteDevice();
    }

    /**
     * Returns {longer side, shorter side} of the real display size whatever the current rotation,
     * so a 1080x2340 portrait display gives {2340, 1080}. getRealMetrics includes the areas taken
     * by system bars.
     */
    public static int[] getAuxDisplayResolutionConfig() {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getRealMetrics(displayMetrics);
        int displayWidth = displayMetrics.widthPixels;
        int displayHeight = displayMetrics.heightPixels;

        int height = displayWidth > displayHeight ? displayHeight : displayWidth;
        int width = displayWidth > displayHeight ? displayWidth : displayHeight;
        return new int[] {width, height};
    }

    /**
     * Gathers the network type, carrier, OS release and brand-model string, then formats them with
     * basicTrackInfoToString.
     */
    public static String getBasicTrackInfo(Context context) {
        String netWorkType = NetworkUtils.getNetworkType(context).toString();
        String carrier = NetworkUtils.getCarrier(context);
        String platform = new StringBuilder("android ").append(Build.VERSION.RELEASE).toString();
        String useAgent = Build.BRAND + "-" + Build.MODEL;
        return basicTrackInfoToString(netWorkType, carrier, platform, useAgent);
    }

    public static Context getContext() {
        return mContext;
    }

    /**
     * Returns 0 in audio-only mode and otherwise the Kirin encoder's device type; since
     * isAudioOnly is false, callers get the encoder value.
     */
    public static int getDeviceType() {
        if (isAudioOnly()) {
            return 0;
        }
        return KirinEncoder.getDeviceType();
    }

    /**
     * Returns an id kept as UUID.txt in the app's files directory: the first call generates and
     * writes it, and later calls read it back. It returns null only when the canonical path cannot
     * be resolved.
     */
    public static String getDeviceUniqueId() {
        String deviceUID = null;
        String path;

        try {
            path = getContext().getFilesDir().getCanonicalPath();
        } catch (IOException exception) {
            Logger.e(TAG, new StringBuilder("get path error, ")
                .append(exception.getClass().getSimpleName()).toString());
            return deviceUID;
        }
        File file = new File(path, "UUID.txt");
        if (file.exists()) {
            deviceUID = readUUID(file);
        } else {
            deviceUID = writeUUID(file);
        }
        return deviceUID;
    }

    public static String getRouteIPAddress() {
        return NetworkUtils.getRouteIPAddress();
    }

    /**
     * Both ratios are percentages. Total usage: a totalMem of 8 GiB with 2 GiB available gives 75.
     * App usage converts the process's total PSS from kilobytes to bytes (times 1024) before
     * dividing by totalMem, so 524288 kB of PSS over 8 GiB gives 6.25. A zero totalMem leaves both
     * ratios at 0.
     */
    public static HRTCOnStats getSystemStatsInfo() {
        HRTCOnStats onStats  = new HRTCOnStats();
        ActivityManager activityManager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(memoryInfo);
        long availMem = memoryInfo.availMem;
        long totalMem = memoryInfo.totalMem;
        float memoryTotalUsageRatio = 0.f;
        if (totalMem != 0) {
            memoryTotalUsageRatio = (float) (totalMem - availMem) / totalMem * 100;
        }
        int appPid = android.os.Process.myPid();
        int[] appPids = new int[] {appPid};
        // Only this process is queried, so the returned array has exactly one entry.
        android.os.Debug.MemoryInfo[] memoryInfos = activityManager.getProcessMemoryInfo(appPids);
        int totalKbytes = memoryInfos[0].getTotalPss();
        float memoryAppUsageRatio = 0.f;
        if (totalMem != 0) {
            memoryAppUsageRatio = (float) totalKbytes / totalMem * 1024 * 100;
        }

        onStats.setMemoryAppUsageRatio(memoryAppUsageRatio);
        onStats.setMemoryTotalUsageRatio(memoryTotalUsageRatio);
        onStats.setMemoryAppUsageInKbytes(totalKbytes);
        return onStats;
    }

    /**
     * Returns the model path from the last initGrsPath even when that copy failed, only logging
     * the failure; before initGrsPath runs it is empty.
     */
    public static String initAiModelPath() {
        if (!isHaFileCopyComplete) {
            Logger.e(TAG, "initAiModelPath failed");
        }
        return aiModelFilePath;
    }

    /**
     * Stores the scenario, initializes the audio manager with mContext, and registers a listener
     * that forwards route and device changes to native. removeAudioRoute detaches the listener
     * held in audioRouterChangeReceiver. Calling this again overwrites that field, so
     * removeAudioRoute can then reach only the newest listener.
     */
    public static void initAudioRoute(final int currentScenario) {
        scenario = currentScenario;
        RoomAudioManager.getInstance().setCurrentScenario(scenario);
        RoomAudioManager.getInstance().init(mContext);
        audioRouterChangeReceiver = new AudioRouterChangeReceiver() {
            @Override
            public void onAudioRouterChanged(int routerState) {
                onAudioRouteChange(routerState);
            }

            @Override
            public void onDeviceChanged(int device, String bluetoothName, String bluetoothAddress, int status) {
                Logger.i(TAG, "onDeviceChanged type:" + device + " ,btType:" + bluetoothName
                    + " ,name:" + bluetoothAddress + " ,state:" + status);
                onDeviceChange(device, bluetoothName, bluetoothAddress, status);
            }
        };

        RoomAudioManager.getInstance().addRouterChangeListener(audioRouterChangeReceiver);
    }

    /**
     * Same as the two-argument form with isGrsPath set to true.
     */
    public static GrsPathConfig initGrsPath(String version) {
        return initGrsPath(version, true);
    }

    /**
     * Runs GRSUtil init with the context and records whether it succeeded; an exception or a null
     * context counts as failure. Afterwards the paths are read from GRSUtil's static fields
     * whatever the result. Run it after setContext and before initHaPath or initAiModelPath.
     */
    public static GrsPathConfig initGrsPath(String version, boolean isGrsPath) {
        Logger.i(TAG, "initGrsPath rev sdkVersion :" + version);
        Logger.i(TAG, "copy start time = " + System.currentTimeMillis());
        boolean isSuccess = false;
        try {
            if (getContext() != null) {
                isSuccess = GRSUtil.getInstance().init(getContext(), version, isGrsPath);
            } else {
                Logger.w(TAG, "getContext is null");
            }
        } catch (Exception e) {
            Logger.w(TAG, "Configure the bottom-up file failed");
        }

        if (!isSuccess) {
            Logger.e(TAG, "initGrsPath failed");
        }
        isHaFileCopyComplete = isSuccess;
        // The returned config carries the GRS root path and GRSUtil.caInFilePath, held here as
        // haPath. The separate HA file path goes to haFilePath for initHaPath.
        String grsPath = GRSUtil.grsInRootPath;
        String haPath = GRSUtil.caInFilePath;
        haFilePath = GRSUtil.haInFilePath;
        aiModelFilePath = GRSUtil.aiModelFilePath;
        return new GrsPathConfig(grsPath, haPath);
    }

    public static String initHaPath() {
        if (!isHaFileCopyComplete) {
            Logger.e(TAG, "initHaPath failed");
        }
        return haFilePath;
    }

    /**
     * Maps the level index onto an android.util.Log priority, initializes Logger, then routes the
     * video and audio libraries' logs through one shared HmeLogger. An index outside the
     * HRTCLogLevel range returns before Logger.init, so this call then sets up no logging.
     */
    public static void initLog(String logPath, int verboseLevel) {
        // Logs only whether a path was given, not the path itself.
        Log.i(TAG, new StringBuilder("initLog logPath:").append(!(logPath == null || logPath.length() == 0))
            .append(" level:").append(verboseLevel).toString());
        long currentTime = System.currentTimeMillis();

        if (verboseLevel < 0 || verboseLevel >= HRTCLogInfo.HRTCLogLevel.values().length) {
            return;
        }

        // Any level the switch does not handle falls back to WARN.
        int level = android.util.Log.WARN;

        // The switch uses the enum constant at that ordinal, so the mapping depends on the
        // declaration order of HRTCLogLevel.
        switch (HRTCLogInfo.HRTCLogLevel.values()[verboseLevel]) {
            case HRTC_LOG_LEVEL_DEBUG:
                level = android.util.Log.DEBUG;
                break;
            case HRTC_LOG_LEVEL_INFO:
                level = android.util.Log.INFO;
                break;
            case HRTC_LOG_LEVEL_ERROR:
                level = android.util.Log.ERROR;
                break;
            case HRTC_LOG_LEVEL_WARNING:
                level = android.util.Log.WARN;
                break;
            default:
                break;
        }

        Logger.init(mContext, logPath, level);
        Logger.i(TAG, "Logger.init run time=" + (System.currentTimeMillis() - currentTime));
        HmeLogger hmeLogger = new HmeLogger();

        // Video logging is hooked only when not audio-only; audio logging is always hooked.
        if (!isAudioOnly()) {
            LogUtils.setLogger(hmeLogger);
        }
        AudioLogUtils.setLogger(hmeLogger);
    }

    public static void initWirelessNetQosTask() {
        HwRtcTaskManager.init(mContext);
    }

    /**
     * Native entry points into the engine; the private ones are reached through the thin public
     * wrappers further down.
     */
    private static native void jniNetworkChanged(int accessType);

    private static native int jniNotifyBatteryStatus(HRTCBatteryStatus batteryStats);

    private static native void jniOnDeviceChange(int type, String btType, String btAddress, int status);

    private static native void jniOnError(int err, String response);

    private static native void jniOnRouteChanged(int routerState);

    private static native void jniOnSharePermissionsResult(boolean notEnoughPermission);

    /**
     * Public, and also wrapped by pushAudioShareData with the same arguments.
     */
    public static native void jniPushAudioShareData(final byte[] byteBuffer, final int bitsPerSample, final int sampleRate,
                                                    final int numberOfChannels, final int numberOfFrames);

    private static native int jniPushAuxExternalVideoFrame(int index, byte[] data, int width, int height);

    private static native int jniPushExternalDataFrameBuffer(int direction, ByteBuffer data, int width, int height);

    public static native void jniReportAppStatus(final String appStats);

    public static native void jniReportCallStatus(final String callStats);

    public static native void jniReportMicPermission(int status);

    private static native void jniStartScreenShare();

    private static native void jniStopScreenShare();

    public static void networkChanged(int accessType) {
        jniNetworkChanged(accessType);
    }

    private static void onAudioRouteChange(int routerState) {
        jniOnRouteChanged(routerState);
    }

    private static void onDeviceChange(int type, String btType, String btAddress, int status) {
        jniOnDeviceChange(type, btType, btAddress, status);
    }

    public static void onError(int errCode, String response) {
        jniOnError(errCode, response);
    }

    public static void onSharePermissionsResult(boolean notEnoughPermission) {
        jniOnSharePermissionsResult(notEnoughPermission);
    }

    public static void pushAudioShareData(final byte[] byteBuffer, final int bitsPerSample, final int sampleRate,
                                          final int numberOfChannels, final int numberOfFrames) {
        jniPushAudioShareData(byteBuffer, bitsPerSample, sampleRate, numberOfChannels, numberOfFrames);
    }

    public static void pushAuxExternalVideoFrame(int index, byte[] data, int width, int height) {
        jniPushAuxExternalVideoFrame(index, data, width, height);
    }

    /**
     * The index argument is passed on as the direction parameter of
     * jniPushExternalDataFrameBuffer.
     */
    public static void pushExternalDataFrame(int index, ByteBuffer data, int width, int height) {
        jniPushExternalDataFrameBuffer(index, data, width, height);
    }

    /**
     * Reads at most UUID_LENGTH bytes and decodes the whole buffer as UTF-8. An empty file gives
     * an empty string; a failure to open or read gives null.
     */
    public static String readUUID(File file) {
        String deviceUUID = null;
        FileInputStream fileInputStream = null;
        try {
            fileInputStream = new FileInputStream(file);
            byte[] buffer = new byte[UUID_LENGTH];
            StringBuilder sb = new StringBuilder();
            if (fileInputStream.read(buffer) != -1) {
                sb.append(new String(buffer, "UTF-8"));
            }
            fileInputStream.close();
            deviceUUID = sb.toString();
        } catch (FileNotFoundException e) {
            Logger.e(TAG, "input stream failed");
        } catch (IOException e) {
            Logger.e(TAG, "read failed");
        } finally {
            if (fileInputStream != null) {
                // release resource
                try {
                    fileInputStream.close();
                } catch (IOException e) {
                    Logger.e(TAG, "close failed");
                }
            }
        }
        return deviceUUID;
    }

    /**
     * Detaches the listener that the latest initAudioRoute installed.
     */
    public static void removeAudioRoute() {
        RoomAudioManager.getInstance().removeRouterChangeListener(audioRouterChangeReceiver);
    }

    public static void removeOrientationEvent(String definition) {
        HRTCVideoOrientation.getInstance().removeOrientationEvent(definition);
    }

    /**
     * Checks the permission with the application context, and does nothing when setContext has not
     * been called.
     */
    public static void reportMicPermission() {
        if (mContext == null) {
            Logger.e(TAG, "mContext is null");
            return;
        }

        PermissionHelper.reportMicPermission(mContext.getApplicationContext());
    }

    /**
     * Registers only when mContext is an Application. With any other context, or null, the call
     * does nothing and the flag stays false, so a later call tries again. A Throwable during
     * registration also leaves the flag false.
     */
    public static void rtcRegisterAppStateChangeCb() {
        if (isAppStateChangeRegister) {
            return;
        }

        if (mContext instanceof Application) {
            try {
                Application application = (Application) mContext;
                application.registerActivityLifecycleCallbacks(appStateChangeCallbacks);
            } catch (Throwable throwable) {
                Logger.e(TAG, new StringBuilder("register appStateChangeCb error, message: ")
                    .append(throwable.getMessage()).toString());
                return;
            }
            isAppStateChangeRegister = true;
            Logger.i(TAG, "register appStateChangeCb success");
        }
    }

    /**
     * Registers the static battery receiver on the application context for battery changed and
     * battery low broadcasts. It returns early when there is no context or the flag is already
     * set. ACTION_BATTERY_CHANGED is sticky, so the receiver gets the current battery state right
     * after registration.
     */
    public static void rtcRegisterBatteryChange() {
        if ((mContext == null) || isBatteryReceiverRegister) {
            return;
        }

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
        intentFilter.addAction(Intent.ACTION_BATTERY_LOW);

        try {
            mContext.getApplicationContext().registerReceiver(batteryReceiver, intentFilter);
        } catch (Exception e) {
            Logger.e(TAG, new StringBuilder("registerReceiver batteryReceiver exception:")
                .append(e.getMessage()).toString());
        }
        isBatteryReceiverRegister = true;
    }

    /**
     * Registers the static phone state receiver on the application context, the same context
     * rtcUnregisterCallStateChange uses. A failed registration returns without setting the flag,
     * so the call can be retried.
     */
    public static void rtcRegisterCallStateChange() {
        if ((mContext == null) || isCallStateReceiverRegister) {
            return;
        }

        IntentFilter intentFilter = new IntentFilter(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        try {
            mContext.getApplicationContext().registerReceiver(callStateReceiver, intentFilter);
        } catch (Exception e) {
            Logger.e(TAG, new StringBuilder("registerReceiver callStateReceiver exception:")
                .append(e.getMessage()).toString());
            return;
        }
        isCallStateReceiverRegister = true;
        Logger.i(TAG, "registerReceiver callStateReceiver successes");
    }

    /**
     * Creates a fresh NetworkChangeManager on every call and adds it as an observer before the
     * broadcast receiver is registered with the given context.
     */
    public static void rtcRegisterNetworkChange(Context context) {
        networkManager = new NetworkChangeManager();
        NetworkChangeReceiver.registerObserver(networkManager);
        NetworkChangeReceiver.registerReceiver(context);
    }

    /**
     * Mirrors registration: the flag is cleared only after a successful unregister on an
     * Application context.
     */
    public static void rtcUnRegisterAppStateChangeCb() {
        if (!isAppStateChangeRegister) {
            return;
        }

        if (mContext instanceof Application) {
            try {
                Application application = (Application) mContext;
                application.unregisterActivityLifecycleCallbacks(appStateChangeCallbacks);
            } catch (Throwable throwable) {
                Logger.e(TAG, new StringBuilder("unregister appStateChangeCb error, message: ")
                    .append(throwable.getMessage()).toString());
                return;
            }
            isAppStateChangeRegister = false;
            Logger.i(TAG, "unregister appStateChangeCb success");
        }
    }

    /**
     * Returns early when there is no context or the receiver is not recorded as registered.
     */
    public static void rtcUnregisterBatteryChange() {
        if ((mContext == null) || !isBatteryReceiverRegister) {
            return;
        }

        try {
            mContext.getApplicationContext().unregisterReceiver(batteryReceiver);
        } catch (Exception e) {
            Logger.e(TAG, new StringBuilder("unregisterReceiver batteryReceiver exception:")
                .append(e.getMessage()).toString());
        }
        isBatteryReceiverRegister = false;
    }

    public static void rtcUnregisterCallStateChange() {
        if ((mContext == null) || !isCallStateReceiverRegister) {
            return;
        }

        try {
            // the receiver was registered on the application context
            mContext.getApplicationContext().unregisterReceiver(callStateReceiver);
        } catch (Exception e) {
            Logger.e(TAG, new StringBuilder("unregisterReceiver callStateReceiver exception:")
                .append(e.getMessage()).toString());
            return;
        }
        isCallStateReceiverRegister = false;
        Logger.i(TAG, "unregisterReceiver callStateReceiver successes");
    }

    public static void rtcUnregisterNetworkChange(Context context) {
        NetworkChangeReceiver.unregisterObserver(networkManager);
        NetworkChangeReceiver.unregisterReceiver(context);
    }

    /**
     * Any nonzero bandwidth selects the music audio scene for audio share, and zero selects the
     * default scene. The bandwidth value itself becomes the scenario passed to the audio manager
     * and used at the next first join.
     */
    public static void setAudioConfig(int deviceMode, int voiceBandwidth) {
        HRTCEnums.HRTCAudioSceneType audioSceneType = HRTCEnums.HRTCAudioSceneType.HRTC_AUDIO_SCENE_DEFAULT;
        if (voiceBandwidth != 0) {
            audioSceneType = HRTCEnums.HRTCAudioSceneType.HRTC_AUDIO_SCENE_MUSIC;
        }

        AudioShareManager.getInstance().setAudioShareParams(audioSceneType);
        scenario = voiceBandwidth;
        RoomAudioManager.getInstance().setCurrentScenario(scenario);
    }

    private static int setAudioRouteDevice(int device) {
        return RoomAudioManager.getInstance().setAudioRouteDevice(device);
    }

    public static void setAuxAdaptScreen(boolean isAdaptScreen) {
        HRTCScreenShareManager.getInstance().setAuxAdaptScreen(isAdaptScreen);
    }

    public static int setCameraDevice(int cameraIndex) {
        return HRTCVideoOrientation.getInstance().setCameraDevice(cameraIndex);
    }

    public static void setContext(Context context) {
        mContext = context;
    }

    /**
     * Applies the direction last given to setDefaultCameraIndex (1 if it was never called) before
     * adding the orientation event, so the event starts from that camera.
     */
    public static void setCurCameraIndexFront(String presetDefinition) {
        HRTCVideoOrientation.getInstance().setCurCameraDirect(defaultCameraDirect);
        addOrientationEvent(presetDefinition);
    }

    public static void setDefaultCameraIndex(int cameraIndex) {
        defaultCameraDirect = cameraIndex;
    }

    /**
     * Only records the route for later: speaker model 0 sets audioRoute to 1 and any other valid
     * model sets it to 0. The value takes effect at the next first join in enableAudioRouteInCall.
     * Always returns 0, and out-of-range values leave audioRoute unchanged.
     */
    public static int setDefaultSpeakerModel(int speakerModel) {
        if (speakerModel < 0 || speakerModel >= HRTCEnums.HRTCSpeakerModel.values().length) {
            return 0;
        }

        HRTCEnums.HRTCSpeakerModel speaker = HRTCEnums.HRTCSpeakerModel.HRTC_SPEAKER_MODE_EARPIECE;
        if (speakerModel == 0) {
            audioRoute = 1;
        } else {
            audioRoute = 0;
        }
        return 0;
    }

    /**
     * Accepted only while the layout direction is extern mode; otherwise it returns -1. It stores
     * the screen size for screen share before passing the rotation on, and returns the orientation
     * singleton's result.
     */
    public static int setExternalScreenRotationAndSize(int rotation, int width, int height) {
        HRTCEnums.HRTCOrientationMode layoutDirect = HRTCVideoOrientation.getInstance().getlayoutDirect();
        if (layoutDirect != HRTCEnums.HRTCOrientationMode.HRTC_ORIENTATION_MODE_EXTERN) {
            Logger.e("HRTCEngine", "orientation mode is not extern mode");
            return -1;
        }

        Logger.i("HRTCEngine", new StringBuilder("rotation:").append(rotation)
            .append(", width:").append(width).append(", height:").append(height).toString());
        HRTCScreenShareManager.getInstance().setScreenSize(width, height);
        return HRTCVideoOrientation.getInstance().rotationChanged(rotation, false, false);
    }

    /**
     * Ignores ordinals outside HRTCOrientationMode. When switching from extern mode to any other
     * mode, the screen size set by setExternalScreenRotationAndSize is reset to 0x0 before the new
     * mode is applied.
     */
    public static void setLayoutDirect(int orientationMode) {
        if (orientationMode < 0 || orientationMode >= HRTCEnums.HRTCOrientationMode.values().length) {
            return;
        }

        HRTCEnums.HRTCOrientationMode tmpOrientationMode = HRTCEnums.HRTCOrientationMode.values()[orientationMode];
        if (tmpOrientationMode != HRTCEnums.HRTCOrientationMode.HRTC_ORIENTATION_MODE_EXTERN
            && HRTCVideoOrientation.getInstance().getlayoutDirect()
            == HRTCEnums.HRTCOrientationMode.HRTC_ORIENTATION_MODE_EXTERN) {
            HRTCScreenShareManager.getInstance().setScreenSize(0, 0);
        }
        HRTCVideoOrientation.getInstance().setLayoutDirect(tmpOrientationMode);
    }

    public static void setScreenCapEncodeConfigs(int minQp, int maxQp, int cpuAdaption) {
        HRTCScreenShareManager.getInstance().setScreenCapEncodeConfigs(minQp, maxQp, cpuAdaption);
    }

    public static void setScreenCapIsSmoonth(boolean isSmooth) {
        HRTCScreenShareManager.getInstance().setScreenCapIsSmoonth(isSmooth);
    }

    /**
     * Always returns 0; the outcome of enableScreenShare is not passed back.
     */
    public static int setShareComputerScreenByNative(boolean isShare) {
        Logger.i(TAG, "Called by Native: setShareComputerScreen: enable = " + isShare);
        HRTCScreenShareManager.getInstance().enableScreenShare(isShare);
        return 0;
    }

    public static int setShareComputerSoundByNative(boolean isShare) {
        Logger.i(TAG, "Called by Native: setShareComputerSound: enable = " + isShare);
        return HRTCScreenShareManager.getInstance().enableAudioShare(isShare);
    }

    /**
     * An out-of-range model returns 0 without changing anything. A valid one is converted to the
     * enum by ordinal, and the audio manager's result is returned.
     */
    public static int setSpeakerModel(int speakerModel) {
        if (speakerModel < 0 || speakerModel >= HRTCEnums.HRTCSpeakerModel.values().length) {
            return 0;
        }

        return RoomAudioManager.getInstance().setSpeakerMode(HRTCEnums.HRTCSpeakerModel.values()[speakerModel]);
    }

    /**
     * Clears only indexes that surfaceToIndex marked, within 1 to SURFACE_SIZE-1. Index 0 and
     * unmarked indexes are ignored, so clearing the same index twice does nothing the second time.
     */
    public static void setSurfaceNullFromIndex(int index) {
        if (isAudioOnly()) {
            return;
        }
        if (index > 0 && index < surfaceViewIndex.length && surfaceViewIndex[index]) {
            ViERenderer.setSurfaceNullFromIndex(index);
            surfaceViewIndex[index] = false;
        }
    }

    /**
     * Expects an array of at least SURFACE_SIZE entries. Every true entry from index 1 upward is
     * cleared even if surfaceToIndex never marked it; slot 0 is skipped.
     */
    public static void setSurfaceNullWithIndexs(boolean[] operatingSurfaceViewIndex) {
        if (isAudioOnly()) {
            return;
        }

        for (int i = 1; i < SURFACE_SIZE; i++) {
            if (operatingSurfaceViewIndex[i]) {
                ViERenderer.setSurfaceNullFromIndex(i);
                surfaceViewIndex[i] = false;
            }
        }
    }

    public static int startScreenShare() {
        return HRTCScreenShareManager.startMediaShare();
    }

    public static void startScreenShareNative() {
        Logger.i(TAG, "startScreenShareNative: jniStartScreenShare");
        jniStartScreenShare();
    }

    public static int startScreenShareService() {
        Logger.i(TAG, "startScreenShareService: start");
        return HRTCScreenShareManager.getInstance().start();
    }

    public static void startWirelessNetQosTask() {
        HwRtcTaskManager.startTask();
    }

    public static int stopScreenShare(boolean isEnable) {
        return HRTCScreenShareManager.stopMediaShare(isEnable);
    }

    public static void stopScreenShareNative() {
        jniStopScreenShare();
    }

    public static void stopWirelessNetQosTask() {
        HwRtcTaskManager.stopTask();
    }

    /**
     * Returns 0 for a null view (and in audio-only mode), so 0 means no surface. The index from
     * ViERenderer is marked in surfaceViewIndex only when it falls within 1 to SURFACE_SIZE-1, but
     * it is returned unchanged either way.
     */
    public static int surfaceToIndex(SurfaceView view) {
        if (view == null) {
            Logger.e("HRTCEngine", "surfaceToIndex view is null, return 0.");
            return 0;
        }

        if (isAudioOnly()) {
            return 0;
        }

        int index = ViERenderer.getIndexOfSurface(view);
        if (index > 0 && index < surfaceViewIndex.length) {
            surfaceViewIndex[index] = true;
        }
        Logger.i("HRTCEngine", "surfaceToIndex  index=" + index);
        return index;
    }

    public static int switchCamera() {
        return HRTCVideoOrientation.getInstance().switchCamera();
    }

    /**
     * Generates a random UUID, creates the file if it is missing and writes the 36 characters.
     * uuid.length() works as the byte count because the UUID string is ASCII only. The new id is
     * returned even if writing fails.
     */
    public static String writeUUID(File file) {
        String uuid = UUID.randomUUID().toString();
        FileOutputStream fileOutputStream = null;
        try {
            file.createNewFile();
            fileOutputStream = new FileOutputStream(file);
            fileOutputStream.write(uuid.getBytes(StandardCharsets.UTF_8), 0, uuid.length());
        } catch (IOException e) {
            Logger.e(TAG, "write failed");
        } finally {
            if (fileOutputStream != null) {
                // release resource
                try {
                    fileOutputStream.close();
                } catch (IOException e) {
                    Logger.e(TAG, "close failed");
                }
            }
        }

        return uuid;
    }

    /**
     * Always false, so every audio-only branch in this class is skipped and the video paths run.
     */
    private static boolean isAudioOnly() {
        return false;
    }

    public static  int isSpeakerphoneEnabled() {
        return RoomAudioManager.getInstance().isSpeakerphoneEnabled();
    }

    /**
     * Compares by reference with the surface ViERenderer holds at that index; a null view or a
     * different object gives false.
     */
    public static boolean isSurfaceExist(SurfaceView view, int index) {
        if (view == null) {
            Logger.e("HRTCEngine", "IsSurfaceExist view is null, return false.");
            return false;
        }

        if (isAudioOnly()) {
            return false;
        }

        SurfaceView surfaceView = (SurfaceView) ViERenderer.getSurfaceFromIndex(index);
        if (surfaceView != null && surfaceView == view) {
            Logger.i("HRTCEngine", "IsSurfaceExist view is exist ");
            return true;
        }
        return false;
    }
}
