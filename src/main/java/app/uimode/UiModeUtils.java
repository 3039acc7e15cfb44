package app.uimode;

import android.content.Context;
import android.content.res.Configuration;
import android.util.ArrayMap;

import java.util.Map;

/**
 * app ui mode utils
 *
 */
public class UiModeUtils {
    /**
     * ArrayMap is not synchronized; concurrent use of this shared map needs outside locking.
     */
    public static final Map<String, Class<?>> classCache = new ArrayMap<>();

    /**
     * Returns the display mode of the UI: 2 for television, 8 for watch,
     * 4 for car and 1 for any other UI mode type.
     *
     * @param context context used to get the display mode of the UI
     * @return display mode of the current uimode
     */
    public static int getDisplayMode(Context context) {
        int displayMode = 1;
        int uiMode = context.getResources().getConfiguration().uiMode;
        // Only the type bits count, so night mode never changes the result.
        switch (uiMode & Configuration.UI_MODE_TYPE_MASK) {
            case Configuration.UI_MODE_TYPE_TELEVISION:
                displayMode = 2;
                break;
            case Configuration.UI_MODE_TYPE_WATCH:
                displayMode = 8;
                break;
            case Configuration.UI_MODE_TYPE_CAR:
                displayMode = 4;
                break;
            default:
                break;
        }
        return displayMode;
    }
}
