package base.env;

import app.doodle.DoodleWindowHelper;

/**
 * The app-wide helper that DesktopApp sets at start: it gives the application context, strings by
 * name, and the doodle, mouse and protection overlays.
 */
public final class AppEnvironment {
    public static DoodleWindowHelper windowHelper;

    private AppEnvironment() {
    }
}
