/*
 * Gives the app its one private preferences file. The eagerly built singleton opens it by name
 * through the application context that AppEnvironment.windowHelper supplies.
 */
package app.device;

import android.content.Context;
import android.content.SharedPreferences;

import base.env.AppEnvironment;

/**
 * The app's one preferences file (region, privacy acceptance, input error counts).
 */
public final class PreferenceManager2 {
    private static final String PREFERENCES_NAME = "remote_desktop_preferences";

    private static final PreferenceManager2 INSTANCE = new PreferenceManager2();

    private PreferenceManager2() {
    }

    public static PreferenceManager2 getInstance() {
        return INSTANCE;
    }

    /**
     * windowHelper must be set before the first call, or this throws a NullPointerException. The
     * file is looked up by name on every call.
     */
    public SharedPreferences getPreferences() {
        return AppEnvironment.windowHelper.getAppContext()
            .getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }
}
