/*
 * Static helpers for the remote-desktop client. They read asset and raw resources into byte
 * arrays, collect device status into a message sent over the RTM channel, and scale remote mouse
 * points to this screen. Others convert ARGB frames to planar YUV 4:2:0, convert hex, decrypt
 * hex-encoded AES-GCM content, write tagged logs, and build animators and mode strategies. Helpers
 * that need a Context and take none as a parameter get it from AppEnvironment.windowHelper, so
 * that helper must be ready before they run. Most failures are logged and turned into empty arrays
 * or strings, but the screen-scaling and YUV methods throw RemoteDesktopException.
 */
package app.util;

import android.animation.ValueAnimator;
import android.app.ActivityManager;
import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.util.Log;
import android.view.animation.Interpolator;
import android.view.animation.PathInterpolator;
import android.widget.Toast;

import app.device.AppInfoHelper;
import app.device.CommonUtils;
import app.rtm.signal.RtmAdapter;
import app.text.links.SignalListener;
import app.text.util.StringHelper;

import base.env.AppEnvironment;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.huawei.android.os.SystemPropertiesEx;
import com.huawei.hwremotedesktop.bean.DeviceInfoBean;
import com.huawei.hwremotedesktop.bean.MessageBean;
import com.huawei.hwremotedesktop.bean.MousePositionBean;
import com.huawei.hwremotedesktop.bean.PositionBean;
import com.huawei.hwremotedesktop.utils.RemoteDesktopException;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.security.GeneralSecurityException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import remote.mode.impl.DeviceStrategy;
import remote.mode.impl.DoodleMode;
import remote.mode.impl.InstructMode;
import remote.mode.impl.ShareMode;

public final class DeviceUtils {
    public static Context appContext;
    /**
     * The device type this app reports ("phone"): the user type of room and signalling requests,
     * the RTC user id and the equipment of app-list requests. ConnectActivity sets it.
     */
    public static String deviceType;
    public static String lastInfo;
    public static Toast toast;

    /**
     * Keeps the application context of the first non-null context passed in, so a passed Activity
     * is not held by the static field. Later calls with another context change nothing.
     */
    public static void initAppContext(Context context) {
        if (context != null && appContext == null) {
            appContext = context.getApplicationContext();
        }
    }

    /**
     * Returns the asset's full contents. It returns an empty array when the name is empty, the
     * asset manager is missing, or opening or reading fails; an empty asset also gives an empty
     * array, so callers cannot tell these cases apart.
     */
    public static byte[] readAssets(String fileName) {
        byte[] bytes = new byte[0];
        if (TextUtils.isEmpty(fileName)) {
            logRdError("FileUtil", "readAssets: param error.");
        } else {
            AssetManager assets = AppEnvironment.windowHelper.getAppContext().getAssets();
            if (assets == null) {
                logRdError("FileUtil", "readAssets: getAssets fail.");
            } else {
                // Try-with-resources closes the asset stream, because readAllBytes closes only its
                // own buffer.
                try (InputStream open = assets.open(fileName)) {
                    bytes = readAllBytes(open);
                } catch (IOException e) {
                    logRdError("FileUtil", "readAssets fail.");
                }
            }
            return bytes;
        }
        return bytes;
    }

    /**
     * Same contract as readAssets, for a raw resource id. An unknown id raises
     * Resources.NotFoundException, which is caught and gives an empty array.
     */
    public static byte[] readRaw(int resId) {
        byte[] bytes = new byte[0];
        Resources resources = AppEnvironment.windowHelper.getAppContext().getResources();
        if (resources == null) {
            logRdError("FileUtil", "readRaw fail.");
            return bytes;
        }
        try (InputStream openRawResource = resources.openRawResource(resId)) {
            bytes = readAllBytes(openRawResource);
        } catch (IOException | Resources.NotFoundException e) {
            logRdError("FileUtil", "readRaw fail.");
        }
        return bytes;
    }

    /**
     * Appends only the byte count each read returns until read gives -1, so a short last read of
     * 1808 bytes adds 1808, not 4096. A read error drops the partial data and returns an empty
     * array. The input stream is left open for the caller.
     */
    public static byte[] readAllBytes(InputStream inputStream) {
        byte[] empty = new byte[0];
        if (inputStream == null) {
            return empty;
        }
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        try {
            while (true) {
                int read = inputStream.read(buffer);
                if (read != -1) {
                    byteArrayOutputStream.write(buffer, 0, read);
                } else {
                    return byteArrayOutputStream.toByteArray();
                }
            }
        } catch (IOException e) {
            logRdError("FileUtil", "toByteArray fail");
        } finally {
            // Also runs on the successful return; closing a ByteArrayOutputStream does not affect
            // the array already returned.
            closeQuietly(byteArrayOutputStream);
        }
        return empty;
    }

    /**
     * Unlike closeSecure it has no null check, so the argument must be non-null.
     */
    public static void closeQuietly(Closeable closeable) {
        try {
            closeable.close();
        } catch (IOException e) {
            logRdError("FileUtil", "closeStream fail");
        }
    }

    /**
     * A null stream is ignored and a close error is logged rather than thrown, so callers can use
     * it in finally blocks without checks.
     */
    public static void closeSecure(InputStream inputStream) {
        if (inputStream != null) {
            try {
                inputStream.close();
            } catch (IOException e) {
                logError("IOUtil", "closeSecure IOException");
            }
        }
    }

    /**
     * Same behaviour as the InputStream overload.
     */
    public static void closeSecure(OutputStream outputStream) {
        if (outputStream != null) {
            try {
                outputStream.close();
            } catch (IOException e) {
                logError("IOUtil", "closeSecure IOException");
            }
        }
    }

    public static boolean verifyPermissions(String[] permissions) {
        return true;
    }

    /**
     * Reads the brand customer-service phone property, passing the empty string as the default.
     */
    public static String getBrandServiceTel() {
        return SystemPropertiesEx.get("hw_sc.product.brandCustSvcTel", "");
    }

    /**
     * Builds a message with id 19 that describes this device's model, OS, memory, storage,
     * network, audio, roaming and app version, then sends its JSON through RtmAdapter. Every value
     * is a display string. Most readings that cannot be taken become empty strings instead of
     * stopping the message.
     */
    public static void collectDeviceInfo() {
        MessageBean<DeviceInfoBean> messageBean = new MessageBean<>();
        messageBean.setMsgId(19);
        DeviceInfoBean deviceInfoBean = new DeviceInfoBean();
        deviceInfoBean.setDeviceName(Build.MODEL);
        fillSystemInfo(deviceInfoBean);
        DeviceInfoBean.RamInfoBean ramInfoBean = new DeviceInfoBean.RamInfoBean();
        final Context totalRamContext = AppEnvironment.windowHelper.getAppContext();
        Object systemService = totalRamContext.getSystemService("activity");
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        // If the service is not an ActivityManager, the MemoryInfo stays zeroed and a formatted
        // zero size is reported.
        if (systemService instanceof ActivityManager) {
            ((ActivityManager) systemService).getMemoryInfo(memoryInfo);
        }
        ramInfoBean.setTotal(Formatter.formatFileSize(totalRamContext, memoryInfo.totalMem));
        final Context availableRamContext = AppEnvironment.windowHelper.getAppContext();
        Object systemService2 = availableRamContext.getSystemService("activity");
        ActivityManager.MemoryInfo memoryInfo2 = new ActivityManager.MemoryInfo();
        if (systemService2 instanceof ActivityManager) {
            ((ActivityManager) systemService2).getMemoryInfo(memoryInfo2);
        }
        ramInfoBean.setAvailable(Formatter.formatFileSize(availableRamContext, memoryInfo2.availMem));
        deviceInfoBean.setRamInfo(ramInfoBean);
        DeviceInfoBean.InternalStorageBean internalStorageBean = new DeviceInfoBean.InternalStorageBean();
        final Context availableInternalContext = AppEnvironment.windowHelper.getAppContext();
        // Internal storage is measured on the data partition as block size times block count; for
        // example, 4096-byte blocks with 1000000 available give 4096000000 bytes before
        // formatting.
        StatFs statFs = new StatFs(Environment.getDataDirectory().getPath());
        long availableBlocksLong = statFs.getAvailableBlocksLong();
        internalStorageBean.setAvailable(Formatter.formatFileSize(availableInternalContext, statFs.getBlockSizeLong() * availableBlocksLong));
        final Context totalInternalContext = AppEnvironment.windowHelper.getAppContext();
        StatFs statFs2 = new StatFs(Environment.getDataDirectory().getPath());
        long blockCountLong = statFs2.getBlockCountLong();
        internalStorageBean.setTotal(Formatter.formatFileSize(totalInternalContext, statFs2.getBlockSizeLong() * blockCountLong));
        deviceInfoBean.setInternalStorage(internalStorageBean);
        DeviceInfoBean.ExternalStorageBean externalStorageBean = new DeviceInfoBean.ExternalStorageBean();
        final Context availableExternalContext = AppEnvironment.windowHelper.getAppContext();
        boolean wifiConnected = false;
        String externalAvailable = "";
        // The external figures are filled only when primary external storage is removable and the
        // app's external cache dir exists; otherwise both stay empty.
        if (Environment.isExternalStorageRemovable()) {
            File externalCacheDir = availableExternalContext.getExternalCacheDir();
            if (externalCacheDir != null) {
                StatFs externalStatFs = new StatFs(externalCacheDir.getPath());
                externalAvailable = Formatter.formatFileSize(availableExternalContext, externalStatFs.getBlockSizeLong() * externalStatFs.getAvailableBlocksLong());
            }
        }
        externalStorageBean.setAvailable(externalAvailable);
        final Context totalExternalContext = AppEnvironment.windowHelper.getAppContext();
        String externalTotal = "";
        if (Environment.isExternalStorageRemovable()) {
            File totalCacheDir = totalExternalContext.getExternalCacheDir();
            if (totalCacheDir != null) {
                StatFs totalStatFs = new StatFs(totalCacheDir.getPath());
                externalTotal = Formatter.formatFileSize(totalExternalContext, totalStatFs.getBlockSizeLong() * totalStatFs.getBlockCountLong());
            }
        }
        externalStorageBean.setTotal(externalTotal);
        deviceInfoBean.setExternalStorage(externalStorageBean);
        Context context = AppEnvironment.windowHelper.getAppContext();
        Object systemService3 = context.getSystemService("connectivity");
        // hasTransport(1) checks NetworkCapabilities.TRANSPORT_WIFI. With no active network the
        // capabilities are null and wifiConnected stays false.
        if (systemService3 instanceof ConnectivityManager) {
            ConnectivityManager connectivityManager = (ConnectivityManager) systemService3;
            Network activeNetwork = connectivityManager.getActiveNetwork();
            NetworkCapabilities networkCapabilities = connectivityManager.getNetworkCapabilities(activeNetwork);
            if (networkCapabilities != null) {
                wifiConnected = networkCapabilities.hasTransport(1);
            }
        }
        String wifiInfo = "";
        Object systemService4;
        // The Wi-Fi RSSI goes through formatSignalPercent; without Wi-Fi this field stays empty.
        if (wifiConnected && (systemService4 = context.getSystemService("wifi")) instanceof WifiManager) {
            WifiInfo connectionInfo = ((WifiManager) systemService4).getConnectionInfo();
            if (connectionInfo != null) {
                wifiInfo = formatSignalPercent(connectionInfo.getRssi());
            }
        }
        deviceInfoBean.setWifiInfo(wifiInfo);
        // Only the country of the first configured locale is stored in the language field, for
        // example "US" for en-US.
        Locale locale = context.getResources().getConfiguration().getLocales().get(0);
        deviceInfoBean.setSystemLanguage(locale != null ? locale.getCountry() : "");
        int screenWidth = app.device.DeviceUtils.getRealScreenWidth(context);
        // Resolution is written height first, for example "2340*1080" for a screen 1080 wide and
        // 2340 tall.
        deviceInfoBean.setScreenResolution(app.device.DeviceUtils.getRealScreenHeight(context) + "*" + screenWidth);
        Object systemService5 = context.getSystemService("audio");
        // Ringer mode 2 is AudioManager.RINGER_MODE_NORMAL, so silent and vibrate both report
        // "yes". A missing audio service reports "no".
        boolean muted = systemService5 instanceof AudioManager && ((AudioManager) systemService5).getRingerMode() != 2;
        deviceInfoBean.setMuteInfo(muted ? "yes" : "no");
        Object systemService6 = context.getSystemService("phone");
        // Roaming is "yes" only when a TelephonyManager reports network roaming.
        deviceInfoBean.setRoaming(!(systemService6 instanceof TelephonyManager ? ((TelephonyManager) systemService6).isNetworkRoaming() : false) ? "no" : "yes");
        Object systemService7 = context.getSystemService("audio");
        String ringtoneValue = "";
        if (systemService7 instanceof AudioManager) {
            // Stream 2 is the ring stream. Its volume index is scaled against 15 with integer
            // division, so index 7 gives 700 / 15 = 46, shown as "46%".
            int streamVolume = ((AudioManager) systemService7).getStreamVolume(2);
            NumberFormat numberFormat = NumberFormat.getInstance();
            numberFormat.setMaximumFractionDigits(0);
            ringtoneValue = numberFormat.format((long) ((streamVolume * 100) / 15)) + "%";
        }
        deviceInfoBean.setRingtoneValue(ringtoneValue);
        Object systemService8 = context.getSystemService("audio");
        String speakerValue = "";
        if (systemService8 instanceof AudioManager) {
            // Stream 3 is the music stream, scaled the same way as the ringtone volume.
            int streamVolume2 = ((AudioManager) systemService8).getStreamVolume(3);
            NumberFormat numberFormat2 = NumberFormat.getInstance();
            numberFormat2.setMaximumFractionDigits(0);
            speakerValue = numberFormat2.format((long) ((streamVolume2 * 100) / 15)) + "%";
        }
        deviceInfoBean.setSpeakerValue(speakerValue);
        deviceInfoBean.setAppVersion(AppInfoHelper.getAppVersionName(context));
        messageBean.setMessage(deviceInfoBean);
        // The cellular figure comes from the dBm last stored by SignalListener, not from a new
        // reading.
        String signalPercent = formatSignalPercent(SignalListener.getInstance().signalDbm);
        DeviceInfoBean message = messageBean.getMessage();
        Context networkContext = AppEnvironment.windowHelper.getAppContext();
        String cellularInfo = "not connected ";
        boolean cellularConnected = false;
        Object systemService9 = networkContext.getSystemService("connectivity");
        if (systemService9 instanceof ConnectivityManager) {
            ConnectivityManager connectivityManager2 = (ConnectivityManager) systemService9;
            Network activeNetwork2 = connectivityManager2.getActiveNetwork();
            NetworkCapabilities networkCapabilities2 = connectivityManager2.getNetworkCapabilities(activeNetwork2);
            if (networkCapabilities2 != null) {
                // Transport 0 is TRANSPORT_CELLULAR. Unless the active network is cellular, the
                // field keeps the "not connected " text.
                cellularConnected = networkCapabilities2.hasTransport(0);
            }
        }
        if (cellularConnected) {
            cellularInfo = signalPercent;
        }
        message.setCellularInfo(cellularInfo);
        // A serialization failure is only logged, so no device-info message is sent in that case.
        try {
            String json = JSON.toJSONString(messageBean);
            RtmAdapter instance = RtmAdapter.getInstance();
            instance.sendMessage(json);
        } catch (JSONException e) {
            logRdError("DevicesUtils", "Msg bean to json error");
        }
    }

    /**
     * Fills the system version, ROM version and battery level. The "harmony" brand is detected by
     * calling BuildEx.getOsBrand through reflection. Any reflection failure, such as the class
     * being absent, is logged, and the device is then treated as not having that brand.
     */
    public static void fillSystemInfo(DeviceInfoBean deviceInfoBean) {
        // reading the field initializes CommonUtils
        Pattern pattern = CommonUtils.pinPattern;
        boolean isHarmonyOs = false;
        try {
            Class<?> buildExClass = Class.forName("com.huawei.system.BuildEx");
            isHarmonyOs = "harmony".equals(buildExClass.getMethod("getOsBrand").invoke(buildExClass));
        } catch (IllegalAccessException | InvocationTargetException | ClassNotFoundException | IllegalArgumentException e) {
            logRdError("CommonUtils", "occurred ClassNotFoundException");
        } catch (NoSuchMethodException | SecurityException e) {
            logRdError("CommonUtils", "occurred NoSuchMethodException or SecurityException");
        }
        String romVersion;
        if (isHarmonyOs) {
            deviceInfoBean.setSystemVersion("HarmonyOS" + SystemPropertiesEx.get("hw_sc.build.platform.version"));
            if (TextUtils.isEmpty(SystemPropertiesEx.get("ro.huawei.build.display.id"))) {
                romVersion = "unknown";
            } else {
                // The display id is expected to start with the model name plus one separator
                // character, which substring drops; for example, model "M1" and id "M1 2.0.1" give
                // "2.0.1".
                romVersion = SystemPropertiesEx.get("ro.huawei.build.display.id").substring(Build.MODEL.length() + 1).trim();
            }
        } else {
            deviceInfoBean.setSystemVersion(SystemPropertiesEx.get("ro.build.version.emui"));
            // On other builds, every occurrence of the model name is removed from Build.DISPLAY
            // and the rest is trimmed.
            romVersion = Build.DISPLAY.replace(Build.MODEL, "").trim();
        }
        deviceInfoBean.setRomVersion(romVersion);
        String batteryPercent = "";
        Object systemService = AppEnvironment.windowHelper.getAppContext().getSystemService("batterymanager");
        if (systemService instanceof BatteryManager) {
            // Property 4 is BatteryManager.BATTERY_PROPERTY_CAPACITY. Any negative reading
            // contains a minus sign and is reported as "100%".
            String percent = ((BatteryManager) systemService).getIntProperty(4) + "%";
            batteryPercent = percent.contains("-") ? "100%" : percent;
        }
        deviceInfoBean.setBatteryPercent(batteryPercent);
    }

    /**
     * Returns the remote height divided by this device's real screen height, for example 1080 /
     * 2160 = 0.5. A zero local height or a zero ratio (remote height 0) throws instead, so callers
     * can safely divide by the result.
     */
    public static float calculateScreenRatio(float height) throws RemoteDesktopException {
        if (app.device.DeviceUtils.getRealScreenHeight(AppEnvironment.windowHelper.getAppContext()) != 0) {
            float ratio = height / app.device.DeviceUtils.getRealScreenHeight(AppEnvironment.windowHelper.getAppContext());
            if (Float.compare(ratio, 0.0f) != 0) {
                return ratio;
            }
            throw new RemoteDesktopException("ratio is invalid");
        }
        throw new RemoteDesktopException("screen height is zero");
    }

    /**
     * Maps each point onto this screen by dividing by the ratio, so with ratio 0.5 the point (100,
     * 200) becomes (200, 400). The result is a new list of new beans. The ratio is checked before
     * the point list, so a bad height throws even when the points are null.
     */
    public static List<PositionBean> convertPositions(MousePositionBean<List<PositionBean>> mousePositionBean) throws RemoteDesktopException {
        float screenRatio = calculateScreenRatio(mousePositionBean.getHeight());
        List<PositionBean> points = mousePositionBean.getPoints();
        if (points != null) {
            ArrayList<PositionBean> positions = new ArrayList<>();
            for (PositionBean positionBean : points) {
                PositionBean scaledPosition = new PositionBean();
                scaledPosition.setXp(positionBean.getXp() / screenRatio);
                scaledPosition.setYp(positionBean.getYp() / screenRatio);
                positions.add(scaledPosition);
            }
            return positions;
        }
        throw new RemoteDesktopException("position data is null");
    }

    /**
     * Maps dBm linearly onto 0-100%. -100 or lower gives 0%, -50 or higher gives 100%, and -70
     * gives (-70 + 100) * 2 = 60%.
     */
    public static String formatSignalPercent(int dbm) {
        return ((dbm <= -100 ? 0 : dbm >= -50 ? 100 : (dbm + 100) * 2) + "%");
    }

    /**
     * Looks the name up as a string resource of the "androidhwext" package through the system
     * resources, then reads it with the given context. An empty name or a missing resource
     * (identifier 0) gives the empty string.
     */
    public static String getStringResourceByName(Context context, String name) {
        if (TextUtils.isEmpty(name)) {
            return "";
        }
        int identifier = Resources.getSystem().getIdentifier(name, "string", "androidhwext");
        if (identifier <= 0) {
            return "";
        }
        return context.getString(identifier);
    }

    /**
     * Returns the customized manufacturer name only when the brand-customization flag is true;
     * otherwise returns the empty string.
     */
    public static String getManufactureFullName(Context context) {
        return isBrandCustomized() ? getStringResourceByName(context, "manufactureFullCust") : "";
    }

    /**
     * Only levels 5 and above pass, so of the four logRd methods only logRdError writes anything;
     * warning, info and debug are suppressed.
     */
    public static boolean isLevelEnabled(int level) {
        return level >= 5;
    }

    public static void logRdError(String tag, String msg) {
        if (isLevelEnabled(5)) {
            Log.e("RdLOG_" + tag, msg);
        }
    }

    public static void logRdWarning(String tag, String msg) {
        if (isLevelEnabled(4)) {
            Log.w("RdLOG_" + tag, msg);
        }
    }

    public static void logRdInfo(String tag, String msg) {
        if (isLevelEnabled(3)) {
            Log.i("RdLOG_" + tag, msg);
        }
    }

    public static void logRdDebug(String tag, String msg) {
        if (isLevelEnabled(2)) {
            Log.d("RdLOG_" + tag, msg);
        }
    }

    /**
     * Converts ARGB pixels to planar YUV 4:2:0. A full Y plane of width*height bytes comes first,
     * then a U plane starting at width*height, then a V plane at width*height*5/4. Alpha is
     * ignored, and argb must hold at least width*height pixels in row order. An empty array throws
     * RemoteDesktopException.
     */
    public static byte[] argbToYuv420p(int[] argb, int width, int height) throws RemoteDesktopException {
        if (argb.length != 0) {
            int frameSize = height * width;
            byte[] yuv = new byte[((frameSize * 3) / 2)];
            // For example, a 4x2 frame has frameSize 8 and 12 output bytes, with U at 8-9 and V at
            // 10-11.
            int uIndex = frameSize + 0;
            int vIndex = (frameSize * 5) / 4;
            int argbIndex = 0;
            int yIndex = 0;
            for (int row = 0; row < height; row++) {
                boolean evenRow = row % 2 == 0;
                int col = 0;
                while (col < width) {
                    int red = (argb[argbIndex] & 16711680) >> 16;
                    int green = (argb[argbIndex] & 65280) >> 8;
                    int blue = argb[argbIndex] & 255;

                    // Integer BT.601 coefficients. Pure red (255, 0, 0) gives Y 82, U 90 (the
                    // shift floors -9562/256 to -38) and V 240.
                    int y = (((((red * 66) + (green * 129)) + (blue * 25)) + 128) >> 8) + 16;
                    int u = (((((red * -38) - (green * 74)) + (blue * 112)) + 128) >> 8) + 128;
                    int v = (((((red * 112) - (green * 94)) - (blue * 18)) + 128) >> 8) + 128;
                    argbIndex++;
                    int nextYIndex = yIndex + 1;
                    // Each value is clamped to 0-255 before it is narrowed to a byte, so sums
                    // outside that range cannot wrap.
                    yuv[yIndex] = (byte) (y < 0 ? 0 : Math.min(y, 255));
                    // Chroma comes from the top-left pixel of each 2x2 block rather than an
                    // average, so each chroma plane gets one sample per block.
                    if (evenRow && col % 2 == 0) {
                        int nextUIndex = uIndex + 1;
                        yuv[uIndex] = (byte) (u < 0 ? 0 : Math.min(u, 255));
                        int nextVIndex = vIndex + 1;
                        yuv[vIndex] = (byte) (v < 0 ? 0 : Math.min(v, 255));
                        vIndex = nextVIndex;
                        uIndex = nextUIndex;
                    }
                    col++;
                    yIndex = nextYIndex;
                }
            }
            return yuv;
        }
        throw new RemoteDesktopException("encode yuv420p error,argb arrays is null");
    }

    /**
     * Decodes hex two characters at a time after uppercasing. "1f" becomes 0x1F = 31, and "F0"
     * becomes (15 << 4) ^ 0 = 240, stored as byte -16. The length / 2 sizing drops an odd trailing
     * character. A non-hex character makes Byte.decode throw, and the whole result becomes an
     * empty array.
     */
    public static byte[] hexToBytes(String hex) {
        if (TextUtils.isEmpty(hex)) {
            return new byte[0];
        }
        String upperCase;
        try {
            upperCase = hex.toUpperCase(Locale.ENGLISH);
        } catch (Throwable th) {
            logSecurityError("HexUtil", "hex string toUpperCase exception : " + th.getMessage());
            return new byte[0];
        }
        byte[] result = new byte[(upperCase.length() / 2)];
        try {
            byte[] bytes = upperCase.getBytes("UTF-8");
            for (int i = 0; i < result.length; i++) {
                result[i] = (byte) ((Byte.decode("0x" + new String(new byte[]{bytes[i * 2]}, "UTF-8")).byteValue() << 4) ^ Byte.decode("0x" + new String(new byte[]{bytes[(i * 2) + 1]}, "UTF-8")).byteValue());
            }
            return result;
        } catch (UnsupportedEncodingException | NumberFormatException e) {
            logSecurityError("HexUtil", "hex string 2 byte array exception : " + e.getMessage());
            return new byte[0];
        }
    }

    /**
     * Writes each byte as two lowercase hex digits, masking with 255 so -16 becomes "f0".
     * hexToBytes reverses this because it uppercases first.
     */
    public static String bytesToHex(byte[] bytes) {
        if (bytes == null || bytes.length == 0) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < bytes.length; i++) {
            String hexString = Integer.toHexString(bytes[i] & 255);
            if (hexString.length() == 1) {
                sb.append('0');
            }
            sb.append(hexString);
        }
        return sb.toString();
    }

    public static String buildLogTag(String tag) {
        return StringHelper.concatTwo("SecurityComp10201301: ", tag);
    }

    /**
     * Unlike the logRd methods, this and the other tagged log helpers below write without any
     * level check.
     */
    public static void logInfo(String tag, String msg) {
        Log.i(buildLogTag(tag), msg);
    }

    public static void logError(String tag, String msg) {
        Log.e(buildLogTag(tag), msg);
    }

    public static void logSecurityInfo(String tag, String msg) {
        Log.i("SecurityComp10200303: " + tag, msg);
    }

    public static void logSecurityError(String tag, String msg) {
        Log.e("SecurityComp10200303: " + tag, msg);
    }

    /**
     * Decrypts hex-encoded AES-GCM content. The first 24 hex characters are the 12-byte IV, and
     * the rest is ciphertext with the 128-bit tag appended. The key is hex and must decode to at
     * least 16 bytes; AES then accepts only 16, 24 or 32, and other lengths fail in init. Every
     * failure, including a tag mismatch, is logged and returns the empty string.
     */
    public static String decryptAes(String content, String key) {
        String result = "";
        if (TextUtils.isEmpty(content)) {
            logSecurityError("GCM", "decrypt 1 content is null");
            return result;
        } else if (TextUtils.isEmpty(key)) {
            logSecurityError("GCM", "decrypt 1 key is null");
            return result;
        } else {
            byte[] keyBytes = hexToBytes(key);
            if (keyBytes.length < 16) {
                logSecurityError("GCM", "decrypt 1 key length is not right");
                return result;
            }
            String tag = "GCM";
            try {
                if (TextUtils.isEmpty(content)) {
                    logSecurityError(tag, "decrypt 2 content is null");
                    return result;
                } else if (keyBytes.length < 16) {
                    logSecurityError(tag, "decrypt 2 key lengh is not right");
                    return result;
                } else {
                    SecretKeySpec secretKeySpec = new SecretKeySpec(keyBytes, "AES");
                    Cipher instance = Cipher.getInstance("AES/GCM/NoPadding");
                    String extractIv = extractIv(content);

                    String encryptedContent = "";
                    // Content of exactly 24 characters leaves nothing after the IV, and that case
                    // returns the empty string below.
                    if (!TextUtils.isEmpty(content) && content.length() >= 24) {
                        encryptedContent = content.substring(24);
                    }
                    if (TextUtils.isEmpty(extractIv)) {
                        logSecurityError(tag, "decrypt 2 iv is null");
                        return result;
                    } else if (TextUtils.isEmpty(encryptedContent)) {
                        logSecurityError(tag, "decrypt 2 encrypt content is null");
                        return result;
                    } else {
                        // GCMParameterSpec(128, ...) sets the tag length in bits, so doFinal needs
                        // at least 16 bytes (32 hex characters) after the IV.
                        instance.init(Cipher.DECRYPT_MODE, secretKeySpec, new GCMParameterSpec(128, hexToBytes(extractIv)));
                        // The decrypted bytes are read as UTF-8.
                        return new String(instance.doFinal(hexToBytes(encryptedContent)), "UTF-8");
                    }
                }
            } catch (NullPointerException | GeneralSecurityException | UnsupportedEncodingException e) {
                logSecurityError("GCM", "GCM decrypt data exception: " + e.getMessage());
                return result;
            }
        }
    }

    /**
     * Returns the leading 24-character hex IV, or the empty string when content is shorter.
     */
    public static String extractIv(String content) {
        if (!TextUtils.isEmpty(content) && content.length() >= 24) {
            return content.substring(0, 24);
        }
        logSecurityError("GCM", "IV is invalid.");
        return "";
    }

    /**
     * Reads the brand-customization flag, with false as the default.
     */
    public static boolean isBrandCustomized() {
        return SystemPropertiesEx.getBoolean("hw_sc.product.useBrandCust", false);
    }

    /**
     * Cubic Bezier easing with control points (0.2, 0) and (0.2, 1).
     */
    public static Interpolator createInterpolator() {
        return new PathInterpolator(0.2f, 0.0f, 0.2f, 1.0f);
    }

    /**
     * Integer animator that runs from from to to over 250 ms with that easing. It is returned
     * unstarted, so the caller attaches listeners and calls start.
     */
    public static ValueAnimator createValueAnimator(int from, int to) {
        ValueAnimator ofInt = ValueAnimator.ofInt(from, to);
        ofInt.setInterpolator(createInterpolator());
        ofInt.setDuration(250);
        return ofInt;
    }

    /**
     * Mode 2 gives InstructMode and mode 3 gives DoodleMode; 1 and every other value fall back to
     * ShareMode.
     */
    public static DeviceStrategy createStrategy(int mode) {
        if (mode != 1) {
            return mode != 2 ? mode != 3 ? new ShareMode() : new DoodleMode() : new InstructMode();
        }
        return new ShareMode();
    }
}
