package ui.display;

import android.graphics.Rect;

/**
 * Stand-in for the device framework's display side-region insets (curved screen edges; not to be
 * had here): a plain display has none.
 */
public class DisplayInsets {
    public static Rect getInsetRect() {
        return new Rect();
    }
}
