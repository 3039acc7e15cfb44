package com.huawei.media.audio;

import com.huawei.allplatform.utils.logger.HmeLogger;

/**
 * The audio engine's log sink, set by the SDK.
 */
public final class AudioLogUtils {
    private static volatile HmeLogger sLogger;

    private AudioLogUtils() {
    }

    public static void setLogger(HmeLogger logger) {
        sLogger = logger;
    }
}
