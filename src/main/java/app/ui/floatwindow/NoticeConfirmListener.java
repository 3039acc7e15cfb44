/*
 * Confirm button of the network notice; what it does depends on the mode chosen with the radio
 * buttons.
 */
package app.ui.floatwindow;

import android.content.DialogInterface;

import app.device.DeviceUtils;

import base.env.AppEnvironment;

public final class NoticeConfirmListener implements DialogInterface.OnClickListener {
    public final FloatViewManager manager;

    public NoticeConfirmListener(FloatViewManager manager) {
        this.manager = manager;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        int mode = manager.mode;
        if (mode == 0) {
            manager.noticeDialog.dismiss();
            manager.noticeDialog = null;
            // firstFlag is set before the follow-up step, so a later updateSwitchState(true) no
            // longer posts the notice again.
            DeviceUtils.firstFlag = true;
            DeviceUtils.openNetworkSettings(AppEnvironment.windowHelper.getAppContext());
        } else if (mode == 1) {
            manager.noticeDialog.dismiss();
            manager.noticeDialog = null;
            DeviceUtils.firstFlag = true;
            // Enabling is posted rather than called, so it runs after this click handler returns.
            // Any mode other than 0 or 1 only logs and leaves the dialog open.
            manager.handler.post(new EnableFloatRunnable(manager));
        } else {
            app.util.DeviceUtils.logError("FloatViewManager", "error");
        }
    }
}
