package com.huawei.allplatform.utils.logger;

import android.content.Context;
import android.util.Log;

import java.util.IllegalFormatException;
import java.util.Locale;

/**
 * The SDK's log: it writes to logcat from the start, and after init only at or above the given level.
 */
public final class Logger {
    private static final String PREFIX = "HRTC_";

    private static volatile int sLevel = Log.VERBOSE;

    private Logger() {
    }

    /**
     * Sets the lowest level that is written. The path is where the native side keeps its log files.
     *
     * @param context the context
     * @param path the log directory
     * @param level the lowest level written (android.util.Log levels)
     */
    public static void init(Context context, String path, int level) {
        sLevel = level;
        i("Logger", "init path=" + path + " level=" + level);
    }

    public static void d(String tag, String msg) {
        write(Log.DEBUG, tag, msg, null);
    }

    public static void i(String tag, String msg) {
        write(Log.INFO, tag, msg, null);
    }

    public static void w(String tag, String msg) {
        write(Log.WARN, tag, msg, null);
    }

    public static void w(String tag, String format, Object... args) {
        String msg;
        try {
            msg = String.format(Locale.ENGLISH, String.valueOf(format), args);
        } catch (IllegalFormatException e) {
            msg = format;
        }
        write(Log.WARN, tag, msg, null);
    }

    public static void e(String tag, String msg) {
        write(Log.ERROR, tag, msg, null);
    }

    public static void e(String tag, String msg, Throwable throwable) {
        write(Log.ERROR, tag, msg, throwable);
    }

    private static void write(int priority, String tag, String msg, Throwable throwable) {
        if (priority < sLevel) {
            return;
        }
        String text = String.valueOf(msg);
        if (throwable != null) {
            text = text + '\n' + Log.getStackTraceString(throwable);
        }
        Log.println(priority, PREFIX + tag, text);
    }
}
