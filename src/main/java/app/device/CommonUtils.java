/*
 * Helpers for building overlay window parameters, calling platform extension APIs with runtime
 * fallbacks, mapping between country display names and country codes, reading intent extras,
 * comparing SDK levels and parsing JSON with fastjson. Most helpers log a bad input or failed call
 * and return a neutral value (empty string, empty Optional, false) rather than throwing.
 * createOverlayParams and createFloatParams pick the flags, size and gravity, then hand them to
 * createLayoutParams, which adds the overlay type, the pixel format and the extra flag from
 * addPrivacyFlag. getCountryCode reverses the name lists that buildCountryList produces.
 */
package app.device;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.RemoteException;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.WindowManager;

import base.env.AppEnvironment;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.TypeReference;
import com.huawei.android.app.ActivityManagerEx;
import com.huawei.android.app.LocaleHelperEx;
import com.huawei.android.app.PackageManagerEx;
import com.huawei.android.os.BuildEx;
import com.huawei.android.os.UserHandleEx;
import com.huawei.android.view.WindowManagerEx;
import com.huawei.hwremotedesktop.bean.JoinType;
import com.huawei.hwremotedesktop.bean.LocaleBean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class CommonUtils {

    /**
     * With matches() this accepts exactly six decimal digits, so "123456" passes while "12345" and
     * "12a456" fail.
     */
    public static final Pattern pinPattern = Pattern.compile("\\d{6}");

    public static JoinType joinType;

    /**
     * Go HomePage
     */
    public static void goHome() {
        // The intent is started from the application context, which is not an Activity, so
        // FLAG_ACTIVITY_NEW_TASK is required. If no home activity resolves, the failure is only
        // logged.
        try {
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            AppEnvironment.windowHelper.getAppContext().startActivity(intent);
        } catch (ActivityNotFoundException e) {
            app.util.DeviceUtils.logRdError("CommonUtils", "no such activity for category home");
        }
    }

    /**
     * add PrivacyFlag
     *
     * @param params WindowManager.LayoutParams
     */
    public static void addPrivacyFlag(WindowManager.LayoutParams params) {
        if (params == null) {
            return;
        }
        // Null params are ignored; otherwise addHwFlags(128) is applied through the extension
        // wrapper.
        new WindowManagerEx.LayoutParamsEx(params).addHwFlags(128);
    }

    /**
     * forceStopPackage
     *
     * @param packageName String
     */
    public static void forceStopPackage(String packageName) {
        try {
            // Stops the package for the current user only. A RemoteException, or a
            // NoSuchMethodError when the extension method is absent at runtime, is logged and
            // swallowed, so callers get no failure signal.
            ActivityManagerEx.forceStopPackage(packageName, UserHandleEx.myUserId());
        } catch (RemoteException | NoSuchMethodError e) {
            app.util.DeviceUtils.logRdError("CommonUtils", "forceStopPackage: remote exception");
        }
    }

    /**
     * getCountryName
     *
     * @param locale Locale
     * @return String
     */
    public static String getCountryName(Locale locale) {
        if (locale == null) {
            return "";
        }
        // The name is rendered in the device's default locale, so it changes after a language
        // change. getCountryCode depends on these exact strings.
        return LocaleHelperEx.getDisplayCountry(locale, Locale.getDefault());
    }

    /**
     * create an Overlay LayoutParams
     *
     * @param context Context
     * @return LayoutParams
     */
    public static WindowManager.LayoutParams createOverlayParams(Context context) {
        // The window is sized to the real screen and anchored top-left. FLAG_NOT_TOUCHABLE and
        // FLAG_NOT_FOCUSABLE let touches and key input reach the windows underneath.
        WindowManager.LayoutParams params = createLayoutParams(WindowManager.LayoutParams.FLAG_FULLSCREEN
                | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                DeviceUtils.getRealScreenWidth(context), DeviceUtils.getRealScreenHeight(context),
                Gravity.LEFT | Gravity.TOP);
        // On SDK 30 and newer the overlay is drawn at 80 percent opacity; older versions keep the
        // default alpha.
        if (CommonUtils.isSdkAtLeast(30)) {
            params.alpha = 0.8f;
        }
        return params;
    }

    /**
     * windowFlag becomes the whole flag set. A TYPE_APPLICATION_OVERLAY window can only be added
     * while the app holds the overlay permission. RGBA_8888 gives the window an alpha channel.
     */
    public static WindowManager.LayoutParams createLayoutParams(int windowFlag, int width, int height, int gravity) {
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        params.format = PixelFormat.RGBA_8888;
        params.flags = windowFlag;
        params.width = width;
        params.height = height;
        params.gravity = gravity;
        addPrivacyFlag(params);
        return params;
    }

    /**
     * createFloatParams
     *
     * @param context Context
     * @return LayoutParams
     */
    public static WindowManager.LayoutParams createFloatParams(Context context) {
        // A null context falls back to MATCH_PARENT for both sides instead of measuring the
        // screen.
        int width = context != null ? DeviceUtils.getRealScreenWidth(context) : ViewGroup.LayoutParams.MATCH_PARENT;
        int height = context != null ? DeviceUtils.getRealScreenHeight(context) : ViewGroup.LayoutParams.MATCH_PARENT;
        // These flags leave the window touchable and focusable, and the translucent bar flags let
        // content draw behind the status and navigation bars.
        return createLayoutParams(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
                | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION | WindowManager.LayoutParams.FLAG_FULLSCREEN
                | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                width, height, Gravity.START | Gravity.TOP);
    }

    /**
     * getCountryCode
     *
     * @param position    int index
     * @param countryList List of HashMap<String, String>
     * @return String
     */
    public static String getCountryCode(int position, List<HashMap<String, String>> countryList) {
        // position must be at least 0 and below countryList.size(). The map at that position holds
        // display names.
        if (position < 0) {
            app.util.DeviceUtils.logRdError("CommonUtils", "position out of bounds");
            return "";
        }

        if (countryList == null || countryList.get(position) == null) {
            app.util.DeviceUtils.logRdError("CommonUtils", "countryList is null");
            return "";
        }
        String countryCode = "";
        // The first available locale whose country name is among the map's values supplies the
        // code. For example, a map holding the name given for a locale with country "FR" returns
        // "FR"; if nothing matches, the result is an empty string.
        for (Locale locale : Locale.getAvailableLocales()) {
            if (countryList.get(position).containsValue(getCountryName(locale))) {
                countryCode = locale.getCountry();
                break;
            }
        }
        return countryCode;
    }

    /**
     * get String extra
     *
     * @param intent Intent
     * @param name   String
     * @return Optional<String>
     */
    public static Optional<String> getStringExtra(Intent intent, String name) {
        if (intent == null) {
            app.util.DeviceUtils.logRdError("CommonUtils", "intent is null");
            return Optional.empty();
        }
        try {
            // A missing extra gives an empty Optional. Any RuntimeException thrown while reading
            // the extras is logged and also mapped to empty.
            return Optional.ofNullable(intent.getStringExtra(name));
        } catch (RuntimeException e) {
            app.util.DeviceUtils.logRdError("CommonUtils", "getStringExtra failed");
        }
        return Optional.empty();
    }

    /**
     * create CountryList
     *
     * @param localeBean localeBean
     * @return List
     */
    public static List<HashMap<String, String>> buildCountryList(LocaleBean localeBean) {
        // Each entry is a one-key map, "region_key" to a country display name, in the order of
        // Locale.getAvailableLocales(). A null bean or a null country list gives an empty list.
        List<HashMap<String, String>> countryList = new ArrayList<>(10);
        if (localeBean == null) {
            return countryList;
        }

        List<LocaleBean.SupportCountryBean> supportCountryList = localeBean.getSupportCountryList();
        if (supportCountryList == null) {
            return countryList;
        }

        for (Locale locale : Locale.getAvailableLocales()) {
            if (locale == null) {
                app.util.DeviceUtils.logRdError("CommonUtils", "availableLocales is none");
                return countryList;
            }
            for (LocaleBean.SupportCountryBean countryBean : supportCountryList) {
                if (countryBean.getCountry().equals(locale.getCountry())) {
                    HashMap<String, String> map = new HashMap<>();
                    map.put("region_key", CommonUtils.getCountryName(locale));
                    countryList.add(map);
                }
            }
        }
        // Several locales can share a country, such as en_US and es_US both with "US", and each
        // adds an equal map. distinct() compares maps by content and keeps the first one, so the
        // order is preserved.
        return countryList.stream().distinct().collect(Collectors.toList());
    }

    /**
     * hasHomePanelFeature
     *
     * @return boolean
     */
    public static boolean hasHomePanelFeature() {
        try {
            // Returns false both when the feature is absent and when the extension method does not
            // exist at runtime.
            return PackageManagerEx.hasHwSystemFeature("com.huawei.software.features.homepanel");
        } catch (NoSuchMethodError e) {
            app.util.DeviceUtils.logRdError("CommonUtils", "No static method hasHwSystemFeature");
        }
        return false;
    }

    /**
     * compare with sdk
     *
     * @param sdkInt int sdk
     * @return boolean
     */
    public static boolean isSdkAtLeast(int sdkInt) {
        // On a device with SDK_INT 30, isSdkAtLeast(30) is true and isSdkAtLeast(31) is false.
        return sdkInt <= Build.VERSION.SDK_INT;
    }

    /**
     * compare with EMUI
     *
     * @param emuiInt int emui version
     * @return boolean
     */
    public static boolean isEmuiAbove(int emuiInt) {
        // True only when emuiInt is strictly greater than the level in
        // BuildEx.VERSION.EMUI_SDK_INT; equal levels give false.
        return emuiInt > BuildEx.VERSION.EMUI_SDK_INT;
    }

    /**
     * parseJsonWithType
     *
     * @param json          String
     * @param typeReference TypeReference
     * @param <T>           Optional<T>
     * @return Optional<T>
     */
    public static <T> Optional<T> parseJsonWithType(String json, TypeReference<T> typeReference) {
        // The TypeReference keeps the full generic type, for example a List of beans. Empty JSON,
        // a null parse result, a JSONException or a NumberFormatException each give an empty
        // Optional; other exceptions propagate.
        if (TextUtils.isEmpty(json)) {
            app.util.DeviceUtils.logRdError("CommonUtils", "json string is null");
            return Optional.empty();
        }
        try {
            return Optional.ofNullable(JSON.parseObject(json, typeReference));
        } catch (JSONException | NumberFormatException e) {
            app.util.DeviceUtils.logRdError("CommonUtils", "parse json object error");
        }
        return Optional.empty();
    }

    /**
     * parseJsonAs
     *
     * @param json   String
     * @param tClass Class<T>
     * @param <T>    Optional<T>
     * @return Optional<T>
     */
    public static <T> Optional<T> parseJsonAs(String json, Class<T> tClass) {
        if (TextUtils.isEmpty(json)) {
            app.util.DeviceUtils.logRdError("CommonUtils", "json string is null");
            return Optional.empty();
        }
        try {
            return Optional.ofNullable(JSON.parseObject(json, tClass));
        } catch (JSONException | NumberFormatException e) {
            app.util.DeviceUtils.logRdError("CommonUtils", "json.parseObject() failed");
        }
        return Optional.empty();
    }
}
