/*
 * Groups static helpers for screen sizes, network state and outgoing reports. Screen helpers read
 * metrics or real display sizes through WindowManagerProvider and fall back to plain display
 * metrics when it has no WindowManager. Network helpers inspect the active network's capabilities
 * through the ConnectivityManager of the AppEnvironment app context. Record helpers wrap
 * RecordMessageBean lists in a MessageBean and send its JSON through RtmAdapter; report helpers
 * format a small JSON string for HiViewEx or SideIndexView, or store a record through
 * RecordDatabaseHelper.
 */
package app.device;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.WindowManager;

import app.database.RecordDatabaseHelper;
import app.rtm.signal.RtmAdapter;

import base.env.AppEnvironment;

import com.huawei.android.app.HiViewEx;
import com.huawei.android.app.WindowManagerEx;
import com.huawei.android.os.BuildEx;
import com.huawei.hwremotedesktop.bean.ApplicationAuthStatusBean;
import com.huawei.hwremotedesktop.bean.MessageBean;
import com.huawei.hwremotedesktop.bean.RecordMessageAppInfoBean;
import com.huawei.hwremotedesktop.bean.RecordMessageBean;
import com.huawei.hwremotedesktop.net.NetworkType;
import com.huawei.hwremotedesktop.utils.RemoteDesktopException;

import report.SideIndexView;

import ui.display.DisplayInsets;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.IllegalFormatException;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

/**
 * DeviceUtils
 */
public class DeviceUtils {
    public static boolean secondFlag = false;

    public static boolean firstFlag = false;

    /**
     * 将dp转化为px
     *
     * @param context context
     * @param dpValue dp size
     * @return px
     */
    public static int dpToPx(Context context, int dpValue) {
        DisplayMetrics displayMetrics = getDisplayMetrics(context);
        // Adding 0.5 before the int cast rounds to the nearest pixel: 10 dp at density 2.75 gives
        // 27.5 + 0.5 = 28.
        return (int) (dpValue * displayMetrics.density + 0.5f);
    }

    /**
     * getDisplayMetrics
     *
     * @param context context
     * @return DisplayMetrics
     */
    public static DisplayMetrics getDisplayMetrics(Context context) {
        DisplayMetrics dm = new DisplayMetrics();
        // With a null context or no WindowManager, the metrics object is returned without being
        // filled from any display.
        if (context != null) {
            WindowManagerProvider windowManagerProvider = WindowManagerProvider.getInstance(context);
            WindowManager windowManager = windowManagerProvider.getWindowManager();
            if (windowManager != null) {
                windowManager.getDefaultDisplay().getMetrics(dm);
            }
        }
        return dm;
    }

    /**
     * 将sp转化为px
     *
     * @param context context
     * @param spValue sp size
     * @return px
     */
    public static int spToPx(Context context, int spValue) {
        DisplayMetrics displayMetrics = getDisplayMetrics(context);
        // SP units go through the metrics' font scaling, so the user's font size setting changes
        // the result; it is then rounded as in dpToPx.
        float fontScaling = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, spValue, displayMetrics);
        return (int) (fontScaling + 0.5f);
    }

    /**
     * 获取屏幕高度
     *
     * @param context context
     * @return 屏幕高度
     */
    public static int getScreenHeightPixels(Context context) {
        return getDisplayMetrics(context).heightPixels;
    }

    /**
     * 获取屏幕宽度
     *
     * @param context context
     * @return 获取屏幕宽度
     */
    public static int getScreenWidthPixels(Context context) {
        return getDisplayMetrics(context).widthPixels;
    }

    /**
     * 获取屏幕高度
     *
     * @param context context
     * @return 屏幕高度
     */
    public static int getRealScreenHeight(Context context) {
        WindowManagerProvider windowManagerProvider = WindowManagerProvider.getInstance(context);
        WindowManager windowManager = windowManagerProvider.getWindowManager();
        int height;
        // Without a WindowManager the height comes from getScreenHeightPixels, which uses display
        // metrics instead of the real size.
        if (windowManager == null) {
            height = getScreenHeightPixels(context);
        } else {
            Point point = new Point();
            // getRealSize reports the full display, including areas used by system bars, unlike
            // getMetrics.
            windowManager.getDefaultDisplay().getRealSize(point);
            height = point.y;
            // Only landscape heights go through adjustHeightForNavBar; in portrait the raw real
            // height is returned.
            boolean isLandScape = context.getResources().getConfiguration().orientation
                    == Configuration.ORIENTATION_LANDSCAPE;
            if (isLandScape) {
                height = adjustHeightForNavBar(height);
            }
        }
        return height;
    }

    /**
     * 横屏时修正屏幕高度
     *
     * @param height 真实高度
     * @return 修正后的高度
     */
    public static int adjustHeightForNavBar(int height) {
        // On EMUI above 19 the left and right insets are added, so height 1080 with insets left 0
        // and right 120 gives 1200; otherwise the larger of the given and restricted heights is
        // kept.
        if (CommonUtils.isEmuiAbove(19)) {
            Rect rect = DisplayInsets.getInsetRect();
            // 加上左右两侧的边距
            height += rect.left + rect.right;
        } else {
            // 取WindowManagerEx提供的受限屏幕高度与真实高度中的较大者
            int restrictedScreenHeight = WindowManagerEx.getRestrictedScreenHeight();
            if (restrictedScreenHeight > height) {
                height = restrictedScreenHeight;
            }
        }
        return height;
    }

    /**
     * 获取屏幕宽度
     *
     * @param context context
     * @return 屏幕款度
     */
    public static int getRealScreenWidth(Context context) {
        WindowManagerProvider windowManagerProvider = WindowManagerProvider.getInstance(context);
        WindowManager windowManager = windowManagerProvider.getWindowManager();
        int width;
        if (windowManager == null) {
            width = getScreenWidthPixels(context);
        } else {
            Point point = new Point();
            windowManager.getDefaultDisplay().getRealSize(point);
            width = point.x;
            // GRL机型分辨率适配
            if (Build.MODEL.contains("GRL") && width == 1592) {
                width = width * 2;
            }
        }
        return width;
    }

    /**
     * 获取通知栏高度
     *
     * @param context context
     * @return 通知栏高度
     */
    public static int getStatusBarHeight(Context context) {
        Class<?> clz;
        Object obj;
        Field field;
        String logInfo = "Exception to NotFound";
        try {
            // The status bar dimension id is read by reflection from the internal R$dimen class
            // and then resolved to pixels with the caller's resources; every caught failure logs a
            // message and returns 0.
            clz = Class.forName("com.android.internal.R$dimen");
            obj = clz.newInstance();
            field = clz.getField("status_bar_height");
            // The field value is turned into text and parsed back to the int resource id.
            int ret = Integer.parseInt(field.get(obj).toString());
            return context.getResources().getDimensionPixelSize(ret);
        } catch (ClassNotFoundException exception) {
            logInfo = "Exception to ClassNotFound";
        } catch (InstantiationException exception) {
            logInfo = "Exception to Instantiation";
        } catch (IllegalAccessException exception) {
            logInfo = "Exception to IllegalAccess";
        } catch (NoSuchFieldException exception) {
            logInfo = "Exception to NoSuchField";
        } catch (NumberFormatException exception) {
            logInfo = "Exception to NumberForma";
        } catch (Resources.NotFoundException exception) {
            // 这个异常这里什么都不需要做
        }
        // Resources.NotFoundException keeps the initial "Exception to NotFound" text, since its
        // handler changes nothing.
        app.util.DeviceUtils.logRdDebug("ScreenUtils", logInfo);
        return 0;
    }

    /**
     * 当前网络是否为蜂窝网络
     *
     * @return 若为蜂窝网络，返回true，否则返回false
     */
    public static boolean isCellularNetwork() {
        NetworkType type = getNetworkType();
        return NetworkType.CELLULAR.equals(type);
    }

    /**
     * 打开系统网络设置界面
     *
     * @param context context
     */
    public static void openNetworkSettings(Context context) {
        Intent intent = new Intent();
        // The intent is pinned to the system settings package; FLAG_ACTIVITY_NEW_TASK lets it
        // start from a context that is not an activity.
        intent.setPackage("com.android.settings");
        String logInfo = "NetworkSettings activity not found";
        try {
            intent.setAction("android.settings.WIRELESS_SETTINGS");
            intent.putExtra("use_emui_ui", true);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
            context.startActivity(intent);
            // Returning on success skips the error log; ActivityNotFoundException keeps the
            // default log text.
            return;
        } catch (SecurityException exception) {
            logInfo = "SecurityException when start Settings activity for network";
        } catch (ActivityNotFoundException exception) {
            // 使用默认日志信息
        }
        app.util.DeviceUtils.logRdError("NetworkUtil", logInfo);
    }

    /**
     * 判断当前网络类型，只处理WIFI和蜂窝网络
     *
     * @return 当前网络类型
     */
    public static NetworkType getNetworkType() {
        Optional<ConnectivityManager> optionalConnectivityManager = getConnectivityManager();
        if (optionalConnectivityManager.isPresent()) {
            ConnectivityManager manager = optionalConnectivityManager.get();
            Network network = manager.getActiveNetwork();
            if (network != null) {
                NetworkCapabilities networkCapabilities = manager.getNetworkCapabilities(network);
                if (networkCapabilities != null) {
                    // WIFI is checked first, so a network with both transports counts as WIFI;
                    // other transports, or missing capabilities, give NONE.
                    if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                        return NetworkType.WIFI;
                    }
                    if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                        return NetworkType.CELLULAR;
                    }
                }
                return NetworkType.NONE;
            }
        }
        return NetworkType.NONE;
    }

    /**
     * 获得系统网络连接服务
     *
     * @return 系统网络连接服务
     */
    public static Optional<ConnectivityManager> getConnectivityManager() {
        final Object object = AppEnvironment.windowHelper.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // An absent service or one of another type yields an empty Optional, which getNetworkType
        // turns into NONE.
        if (object instanceof ConnectivityManager) {
            return Optional.of((ConnectivityManager) object);
        }
        return Optional.empty();
    }

    /**
     * 发送开启应用App记录
     *
     * @param appName 应用名称
     * @param isSandboxApp 是否使用匿名应用记录
     * @param appType 应用类型
     */
    public static void sendOpenAppRecord(String appName, boolean isSandboxApp, int appType) {
        // An empty or null name sends nothing.
        if (TextUtils.isEmpty(appName)) {
            return;
        }
        // The localized template receives the app name; for sandbox apps the whole text is
        // replaced by the anonymous one, so the name is left out.
        String record = String.format(Locale.ENGLISH, AppEnvironment.windowHelper.getStringByName("open_other_app"),
                appName);
        if (isSandboxApp) {
            record = AppEnvironment.windowHelper.getStringByName("open_anonymous_app");
        }
        int type;
        // App types 2, 4 and 5 map to 3, 5 and 4; every other value, such as 0, 1 or 3, becomes 0.
        switch (appType) {
            case 2:
                type = 3;
                break;
            case 4:
                type = 5;
                break;
            case 5:
                type = 4;
                break;
            default:
                type = 0;
                break;
        }
        long timestamp = System.currentTimeMillis();
        RecordMessageAppInfoBean recordMessageAppInfoBean = new RecordMessageAppInfoBean();
        recordMessageAppInfoBean.setTimestamp(timestamp);
        recordMessageAppInfoBean.setRecord(record);
        recordMessageAppInfoBean.setAppType(type);
        ArrayList<RecordMessageBean> recordList = new ArrayList<>(1);
        recordList.add(recordMessageAppInfoBean);
        sendRecordList(recordList);
    }

    /**
     * sendRecord
     *
     * @param timestamp timestamp
     * @param record record
     */
    public static void sendRecord(long timestamp, String record) {
        // An empty or null record sends nothing.
        if (TextUtils.isEmpty(record)) {
            return;
        }
        ArrayList<RecordMessageBean> recordList = new ArrayList<>();
        RecordMessageBean recordMessageBean = new RecordMessageBean();
        recordMessageBean.setTimestamp(timestamp);
        recordMessageBean.setRecord(record);
        recordList.add(recordMessageBean);
        sendRecordList(recordList);
    }

    /**
     * sendRecordList
     *
     * @param recordList recordList
     */
    public static void sendRecordList(List<RecordMessageBean> recordList) {
        // An empty list sends nothing; the list itself must not be null, since size() is called on
        // it.
        if (recordList.size() == 0) {
            return;
        }
        MessageBean<List<RecordMessageBean>> messageBean = new MessageBean<>();
        // Record lists go out with message id 10, while sendAuthStatus uses 34 for its own
        // messages.
        messageBean.setMsgId(10);
        messageBean.setMessage(recordList);
        RtmAdapter.getInstance().sendMessage(messageBean.toJsonString());
    }

    /**
     * sendAuthStatus
     *
     * @param statusCode statusCode
     * @param packageName packageName
     */
    public static void sendAuthStatus(int statusCode, String packageName) {
        if (TextUtils.isEmpty(packageName)) {
            return;
        }
        ApplicationAuthStatusBean bean = new ApplicationAuthStatusBean(statusCode, packageName);
        MessageBean<ApplicationAuthStatusBean> messageBean = new MessageBean<>();
        messageBean.setMsgId(34);
        messageBean.setMessage(bean);
        RtmAdapter.getInstance().sendMessage(messageBean.toJsonString());
    }

    /**
     * 上报HIVIEW数据
     *
     * @param id id
     */
    public static void reportState(int id) {
        // State reports always use id 20 with the state in the JSON, so id 7 gives {"state":7}.
        reportJson(20, "{\"state\":%s}", String.valueOf(id));
    }

    /**
     * 上报HIVIEW数据
     *
     * @param id id
     * @param param 上报参数
     * @param paramValue 参数值
     */
    public static void reportJson(int id, String param, String paramValue) {
        try {
            String msgJson = "{}";
            // With an empty pattern or null value the message is "{}"; a pattern the value can't
            // fill throws IllegalFormatException, which is logged and nothing is reported.
            if (!TextUtils.isEmpty(param) && paramValue != null) {
                msgJson = String.format(Locale.ENGLISH, param, paramValue);
            }
            // On EMUI SDK 25 or higher the event id is offset by 992717000, so id 20 becomes
            // 992717020; older systems pass the raw id to SideIndexView.report.
            if (BuildEx.VERSION.EMUI_SDK_INT >= 25) {
                // EMUI SDK 25及以上通过HiViewEx上报
                HiViewEx.report(HiViewEx.byJson(992717000 + id, msgJson)
                        .putAppInfo(AppEnvironment.windowHelper.getAppContext()));
            } else {
                // 低版本通过旧接口上报
                SideIndexView.report(AppEnvironment.windowHelper.getAppContext(), id, msgJson);
            }
        } catch (IllegalFormatException exception) {
            app.util.DeviceUtils.logRdError("ReportUtil", "msgJson is error");
        }
    }

    /**
     * 上报HIVIEW数据
     *
     * @param id id
     * @param errorCode errorCode
     */
    public static void reportErrorCode(int id, int errorCode) {
        // Id 5 with error code 3 sends {"errorCode":3} under id 5.
        reportJson(id, "{\"errorCode\":%s}", String.valueOf(errorCode));
    }

    /**
     * 添加记录
     *
     * @param timestamp timestamp
     * @param id id
     * @param code code
     */
    public static void reportRecord(long timestamp, int id, int code) {
        try {
            // The record is stored locally with an empty text argument; a RemoteDesktopException
            // is logged and dropped, so callers never see it.
            RecordDatabaseHelper.getInstance(AppEnvironment.windowHelper.getAppContext())
                    .addRecord(code, id, "", timestamp);
        } catch (RemoteDesktopException exception) {
            app.util.DeviceUtils.logRdError("RecordMsgUtil", "Remote desktop exception");
        }
    }
}
