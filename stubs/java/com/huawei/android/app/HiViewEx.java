package com.huawei.android.app;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the device's analytics reporter (not to be had here): an event is written to the log.
 */
public class HiViewEx {
    private final int eventId;

    private final String json;

    private String packageName = "";

    private HiViewEx(int eventId, String json) {
        this.eventId = eventId;
        this.json = json;
    }

    public static HiViewEx byJson(int eventId, String json) {
        return new HiViewEx(eventId, json);
    }

    public HiViewEx putAppInfo(Context context) {
        packageName = context == null ? "" : context.getPackageName();
        return this;
    }

    public static void report(HiViewEx event) {
        Log.i("HiViewEx", event.eventId + " " + event.packageName + " " + event.json);
    }
}
