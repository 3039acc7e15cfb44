/*
 * Decides how to continue a share: on a cellular network it asks FloatViewManager to post its
 * notice dialog, and otherwise it turns the float switch on and resumes ModeManager's current
 * mode. It uses the shared instance's context to reach FloatViewManager.
 */
package app.peldevio;

import app.device.DeviceUtils;
import remote.mode.manager.ModeManager;
import app.ui.floatwindow.FloatViewManager;

import java.util.Objects;

public final class ShareStateRunnable implements Runnable {
    public final PeldeVioImpl peldeVio;

    public ShareStateRunnable(PeldeVioImpl peldeVio2) {
        this.peldeVio = peldeVio2;
    }

    @Override
    public final void run() {
        PeldeVioImpl peldeVio2 = this.peldeVio;
        Objects.requireNonNull(peldeVio2);
        boolean isCellularNetwork = DeviceUtils.isCellularNetwork();
        FloatViewManager instance = FloatViewManager.getInstance(peldeVio2.context);
        if (isCellularNetwork) {
            instance.postNoticeDialog();
        } else {
            instance.updateSwitchState(true);
            ModeManager.getInstance().currentMode.resume();
        }
    }
}
