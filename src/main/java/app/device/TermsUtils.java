/*
 * Chooses a language and country for localized strings and terms pages. The country comes from a
 * stored region index looked up in the bundled country_list.json asset and checked against the
 * platform's available locales, otherwise from the system locale. For country "cn" the language is
 * built from the system language and a resolved Chinese region and kept within
 * SUPPORTED_LANGUAGES; other countries use the language the asset lists for them.
 * getLocalizedString turns that code into a Locale for a configuration context, and
 * getTermsPagePath uses it as a folder under terms.
 */
package app.device;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.LocaleList;
import android.text.TextUtils;

import app.text.links.GrsUrlTask;

import app.util.DeviceUtils;

import base.env.AppEnvironment;

import com.huawei.android.os.SystemPropertiesEx;
import com.huawei.hwremotedesktop.bean.LocaleBean;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

/**
 * 条款加载工具
 **/
public class TermsUtils {
    /**
     * Codes use resource qualifier form, with "-r" before the region; in cn mode any language not
     * listed falls back to zh-rCN.
     */
    public static final List<String> SUPPORTED_LANGUAGES = Arrays.asList(
            "zh-rCN", "bo", "zh-rHK", "zh-rTW", "ug");

    /**
     * 获取当前语言环境语料
     *
     * @param resId 语料对应的resId
     * @return 语料内容
     */
    public static String getLocalizedString(int resId) {
        // System language "zz" skips the country lookup and reads the string with the app's
        // current configuration.
        if (getSystemLocale().getLanguage().equals("zz")) {
            return AppEnvironment.windowHelper.getAppContext().getString(resId);
        }

        // Otherwise the result is empty when no asset entry matches the current country or that
        // entry's language is empty.
        LocaleBean.SupportCountryBean supportCountry = getSupportCountryBean();
        if (supportCountry == null) {
            return "";
        }

        if (TextUtils.isEmpty(supportCountry.getLanguage())) {
            return "";
        }

        String language = getLanguageCode();
        // A plain code such as "bo" is used whole, paired with the asset entry's country; a code
        // like "zh-rTW" is split into "zh" and a country from resolveCountry, which may let the
        // system locale property override "TW".
        Locale locale = new Locale(language, supportCountry.getCountry());
        if (language.contains("-r")) {
            String[] languages = language.split("-r");
            if (languages.length > 1) {
                String country = languages[1];
                if (languages[0].equalsIgnoreCase("zh")) {
                    country = resolveCountry(languages[0], languages[1]);
                }
                locale = new Locale(languages[0], country);
            }
        }
        Configuration config = new Configuration(
                AppEnvironment.windowHelper.getAppContext().getResources().getConfiguration());
        config.setLocale(locale);
        // createConfigurationContext gives resources for the chosen locale without changing the
        // app's own configuration.
        String string = AppEnvironment.windowHelper.getAppContext().createConfigurationContext(config).getString(resId);
        if (TextUtils.isEmpty(string)) {
            return "";
        }
        return string;
    }

    /**
     * 获取语言关键字
     *
     * @return 语言关键字
     */
    public static String getLanguageCode() {
        String country = getCountryCode();
        // In cn mode a system language of "zh" with a Traditional script locale outside HK and MO
        // gives "zh-rTW"; "en" stays "en", is not listed, and becomes "zh-rCN".
        if (country.equals("cn")) {
            String language = getSystemLocale().getLanguage();
            String systemCountry = resolveCountry(language, "cn");
            if (!TextUtils.isEmpty(language) && !TextUtils.isEmpty(systemCountry)) {
                if ("zh".equals(language)) {
                    language = language + "-r" + systemCountry;
                }
                if (!SUPPORTED_LANGUAGES.contains(language)) {
                    language = "zh-rCN";
                }
            } else {
                DeviceUtils.logRdError("TermsUtils", "language or country is empty");
                // Reached when the system language is empty; that empty language is returned as
                // is.
                language = getSystemLocale().getLanguage();
            }
            return language;
        } else {
            // Outside cn the asset's language for the country is used, or the system language when
            // the country has no entry.
            LocaleBean.SupportCountryBean supportCountry = getSupportCountryBean();
            if (supportCountry == null) {
                return getSystemLocale().getLanguage();
            }
            return supportCountry.getLanguage();
        }
    }

    /**
     * 获取国家关键字
     *
     * @return 国家关键字
     */
    public static String getCountryCode() {
        int regionIndex = PreferenceManager2.getInstance().getPreferences().getInt("region_index", -1);
        // -1 means no region has been stored, so the system locale's country is used.
        if (regionIndex == -1) {
            return getDefaultCountry();
        }
        String json = GrsUrlTask.readAsset("country_list.json");
        Optional<LocaleBean> localeBeanOptional = CommonUtils.parseJsonAs(
                json, LocaleBean.class);
        LocaleBean localeBean = localeBeanOptional.orElse(null);
        String country = null;
        // The first asset entry whose index equals the stored one supplies the country.
        for (LocaleBean.SupportCountryBean supportCountry : localeBean.getSupportCountryList()) {
            if (regionIndex == supportCountry.getIndex()) {
                country = supportCountry.getCountry();
                break;
            }
        }
        if (TextUtils.isEmpty(country)) {
            return getDefaultCountry();
        }
        // The asset country is accepted only if some platform locale uses that code, and is
        // returned in lower case.
        Locale[] locales = Locale.getAvailableLocales();
        for (Locale locale : locales) {
            if (country.equals(locale.getCountry())) {
                return country.toLowerCase(Locale.ENGLISH);
            }
        }
        return getDefaultCountry();
    }

    /**
     * Lower-case country of the system locale; empty when that locale has no country.
     */
    public static String getDefaultCountry() {
        Locale locale = getSystemLocale();
        return locale.getCountry().toLowerCase(Locale.ENGLISH);
    }

    /**
     * 获取本地服务条款html文件路径
     *
     * @param fileName 文件名
     * @return 文件路径
     */
    public static String getTermsPagePath(String fileName) {
        if (TextUtils.isEmpty(fileName)) {
            return "";
        }
        // The open source notice is not localized and always resolves to
        // terms/remote_open_source_software_notice.html.
        if (fileName.equals("remote_open_source_software_notice.html")) {
            return "terms" + File.separator + fileName;
        }
        String languageCode = getLanguageCode();
        // For "a.html" with language zh-rCN this builds terms/zh-rCN/a.html, since File.separator
        // is "/" on Android.
        String path = new StringBuilder("terms")
                .append(File.separator)
                .append(languageCode)
                .append(File.separator)
                .append(fileName).toString();
        // 隐私政策和三方SDK页面要加上asset前缀
        if (fileName.equals("remote_privacy_policy.html")
                || fileName.equals("remote_third_sdk.html")) {
            return "file:///android_asset/" + path;
        }
        return path;
    }

    public static LocaleBean.SupportCountryBean getSupportCountryBean() {
        String json = GrsUrlTask.readAsset("country_list.json");
        Optional<LocaleBean> localeBeanOptional = CommonUtils.parseJsonAs(
                json, LocaleBean.class);
        LocaleBean localeBean = localeBeanOptional.orElse(null);
        if (localeBean == null) {
            return null;
        }
        List<LocaleBean.SupportCountryBean> list = localeBean.getSupportCountryList();
        if (list == null) {
            return null;
        }
        // getCountryCode returns lower case, so it is raised to upper case before the
        // case-sensitive match against asset countries; an empty code gives null.
        String countryCode = getCountryCode().toUpperCase(Locale.ENGLISH);
        if (TextUtils.isEmpty(countryCode)) {
            return null;
        }
        LocaleBean.SupportCountryBean supportCountry = null;
        // The first matching entry wins; with no match the result is null.
        for (LocaleBean.SupportCountryBean supportCountryBean : list) {
            if (countryCode.equals(supportCountryBean.getCountry())) {
                supportCountry = supportCountryBean;
                break;
            }
        }
        return supportCountry;
    }

    /**
     * 获取系统语言
     *
     * @return 系统语言
     */
    public static Locale getSystemLocale() {
        Resources resources = Resources.getSystem();
        Configuration config = resources.getConfiguration();
        LocaleList locales = config.getLocales();
        Locale locale;
        // Uses the first system locale, not the app's; Locale.getDefault is used only when that
        // list is empty.
        if (locales.size() > 0) {
            locale = locales.get(0);
        } else {
            locale = Locale.getDefault();
        }
        return locale;
    }

    /**
     * 根据语言和系统区域设置解析国家代码
     */
    public static String resolveCountry(String language, String country) {
        // Null arguments give the default locale's country in lower case, unlike the upper-case
        // codes returned otherwise.
        if (language != null && country != null) {
            if ("zh".equals(language) && "HK".equals(country)) {
                return "HK";
            } else {
                if ("zh".equals(language)) {
                    // For Chinese, the persist.sys.locale script decides first: zh-Hant-HK or
                    // zh-Hant-MO gives HK, other zh-Hant gives TW, zh-Hans gives CN. Without a
                    // script, the country decides: MO gives HK, TW gives TW, anything else gives
                    // CN.
                    String locale = SystemPropertiesEx.get("persist.sys.locale", "");
                    if (locale.startsWith("zh-Hant")) {
                        if (!locale.startsWith("zh-Hant-HK") && !locale.startsWith("zh-Hant-MO")) {
                            return "TW";
                        } else {
                            return "HK";
                        }
                    } else if (locale.startsWith("zh-Hans")) {
                        return "CN";
                    } else if (!country.equals("HK") && !country.equals("MO")) {
                        if (country.equals("TW")) {
                            return "TW";
                        }
                        return "CN";
                    } else {
                        return "HK";
                    }
                } else {
                    // Languages other than Chinese keep the given country unchanged.
                    return country;
                }
            }
        } else {
            return Locale.getDefault().getCountry().toLowerCase(Locale.ENGLISH);
        }
    }

    /**
     * 拉起用户声明WebView
     *
     * @param context context
     * @param className 类名
     * @param path 路径
     */
    public static void openWebPage(Context context, Class className, String path) {
        // The path goes to the caller-chosen activity as the "web_page_path" extra; if that
        // activity can't be found, the failure is only logged.
        Intent intent = new Intent(context, className);
        intent.putExtra("web_page_path", path);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException exception) {
            DeviceUtils.logRdError("TermsUtils", "Activity not found");
        }
    }
}
