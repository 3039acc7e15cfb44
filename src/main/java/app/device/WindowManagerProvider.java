package app.device;

import android.content.Context;
import android.view.WindowManager;

/**
 * Gives the window manager of a context: the one that measures the display and adds the overlay
 * windows.
 */
public final class WindowManagerProvider {
    private final Context context;

    private WindowManagerProvider(Context context) {
        this.context = context;
    }

    /**
     * get a provider for the context
     *
     * @param context Context
     * @return WindowManagerProvider
     */
    public static WindowManagerProvider getInstance(Context context) {
        return new WindowManagerProvider(context);
    }

    /**
     * A null context, or a service that is not a WindowManager, gives null.
     *
     * @return WindowManager
     */
    public WindowManager getWindowManager() {
        Object service = context == null ? null : context.getSystemService(Context.WINDOW_SERVICE);
        return service instanceof WindowManager ? (WindowManager) service : null;
    }
}
