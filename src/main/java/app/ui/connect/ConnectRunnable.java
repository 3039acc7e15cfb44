/*
 * Wraps the connect activity so that running this task shows its overlay permission dialog; it
 * keeps no other state.
 */
package app.ui.connect;

import com.huawei.hwremotedesktop.activity.connect.ConnectActivity;

public final class ConnectRunnable implements Runnable {

    public final ConnectActivity activity;

    public ConnectRunnable(ConnectActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.showOverlayPermissionDialog();
    }
}
