package app.ui.column.screen;

import android.graphics.Rect;

public class ScreenUtils {
    /**
     * Insets in pixels of the screen's curved side edges, which content keeps clear of; a flat
     * screen has none.
     */
    public static Rect getContentInsets() {
        return new Rect();
    }
}
