package com.huawei.android.app;

import java.util.Locale;

/**
 * Stand-in for the device framework extension of the same name (not to be had here): the country
 * name of a locale, from java.util.Locale.
 */
public class LocaleHelperEx {
    public static String getDisplayCountry(Locale locale, Locale displayLocale) {
        return locale.getDisplayCountry(displayLocale);
    }
}
