/*
 * Sends the video engine's log lines, by level, to the HmeLogger given to setLogger, or straight
 * to logcat while none is set.
 */
package com.huawei.media.video;

import android.util.Log;

import com.huawei.allplatform.utils.logger.HmeLogger;

/**
 * The video engine's log: to the SDK's logger once one is set, to logcat before that.
 */
public final class LogUtils {
    private static volatile HmeLogger sLogger;

    private LogUtils() {
    }

    public static void setLogger(HmeLogger logger) {
        sLogger = logger;
    }

    public static void d(String tag, String msg) {
        write(Log.DEBUG, tag, msg);
    }

    public static void i(String tag, String msg) {
        write(Log.INFO, tag, msg);
    }

    public static void w(String tag, String msg) {
        write(Log.WARN, tag, msg);
    }

    public static void e(String tag, String msg) {
        write(Log.ERROR, tag, msg);
    }

    private static void write(int priority, String tag, String msg) {
        // Reads the volatile field once, so a concurrent setLogger cannot split the null check and
        // the call.
        HmeLogger logger = sLogger;
        if (logger != null) {
            logger.log(priority, tag, msg);
        } else {
            // Here the tag gets an hme_ prefix, and a null message prints as "null".
            Log.println(priority, "hme_" + tag, String.valueOf(msg));
        }
    }
}
