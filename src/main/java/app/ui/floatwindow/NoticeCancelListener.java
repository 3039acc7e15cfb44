/*
 * Cancel button of the network notice; it closes the dialog, forgets it, and clears secondFlag.
 */
package app.ui.floatwindow;

import android.app.AlertDialog;
import android.content.DialogInterface;

import app.device.DeviceUtils;

public final class NoticeCancelListener implements DialogInterface.OnClickListener {
    public final FloatViewManager manager;

    public NoticeCancelListener(FloatViewManager manager) {
        this.manager = manager;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // The window stays off, because the notice runnable already disabled it. With no dialog
        // stored, this does nothing.
        AlertDialog noticeDialog = manager.noticeDialog;
        if (noticeDialog != null) {
            noticeDialog.dismiss();
            manager.noticeDialog = null;
            DeviceUtils.secondFlag = false;
        }
    }
}
