package com.huawei.media.video;

import android.util.Log;

/**
 * Whether the engine's extra debug lines go straight to logcat (setprop log.tag.hme_engine_java DEBUG).
 */
public final class LogFile {
    private LogFile() {
    }

    public static boolean isOpenLogcat() {
        return Log.isLoggable("hme_engine_java", Log.DEBUG);
    }
}
