/*
 * Posted to the main handler after the network notice is confirmed; it switches the floating
 * window back on.
 */
package app.ui.floatwindow;

public final class EnableFloatRunnable implements Runnable {
    public final FloatViewManager manager;

    public EnableFloatRunnable(FloatViewManager manager) {
        this.manager = manager;
    }

    @Override
    public final void run() {
        manager.setFloatEnabled(true);
    }
}
