package lib.ui.kit.common;

import android.content.Context;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

public final class ContextThemeHelper {
    /**
     * Returns context itself when its theme names a style for defStyleAttr; otherwise context
     * under themeRes, the kit's theme that names the widget's default style.
     */
    public static Context wrapContext(Context context, int defStyleAttr, int themeRes) {
        if (context.getTheme().resolveAttribute(defStyleAttr, new TypedValue(), true)) {
            return context;
        }
        return new ContextThemeWrapper(context, themeRes);
    }
}
