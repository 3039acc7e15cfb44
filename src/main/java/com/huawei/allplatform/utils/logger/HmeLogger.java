package com.huawei.allplatform.utils.logger;

import android.util.Log;

/**
 * The sink the media engine's logs are handed to once the SDK has set it: they go to the SDK's Logger.
 */
public class HmeLogger {
    /**
     * Writes one engine log line.
     *
     * @param priority android.util.Log level
     * @param tag the tag
     * @param msg the message
     */
    public void log(int priority, String tag, String msg) {
        if (priority >= Log.ERROR) {
            Logger.e(tag, msg);
        } else if (priority == Log.WARN) {
            Logger.w(tag, msg);
        } else if (priority == Log.INFO) {
            Logger.i(tag, msg);
        } else {
            Logger.d(tag, msg);
        }
    }
}
