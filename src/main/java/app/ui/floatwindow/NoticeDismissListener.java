/*
 * Shared dismiss listener for the network notice; it clears secondFlag whichever way the dialog
 * closes.
 */
package app.ui.floatwindow;

import android.content.DialogInterface;

import app.device.DeviceUtils;

public final class NoticeDismissListener implements DialogInterface.OnDismissListener {
    public static final NoticeDismissListener instance = new NoticeDismissListener();

    @Override
    public final void onDismiss(DialogInterface dialog) {
        DeviceUtils.secondFlag = false;
    }
}
