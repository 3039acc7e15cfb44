package report;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the device's older analytics reporter (devices below EMUI API level 25), which the
 * first commit names report.SideIndexView (not to be had here): an event is written to the log.
 */
public class SideIndexView {
    public static void report(Context context, int eventId, String json) {
        Log.i("HiView", eventId + " " + (context == null ? "" : context.getPackageName()) + " " + json);
    }
}
