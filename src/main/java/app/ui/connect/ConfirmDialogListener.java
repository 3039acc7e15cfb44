/*
 * Answers a dialog button click by asking OverlayPermissionUtil to request the overlay permission
 * for the connect activity with request code 2; neither the dialog nor the pressed button is
 * checked.
 */
package app.ui.connect;

import android.content.DialogInterface;

import app.device.OverlayPermissionUtil;

import com.huawei.hwremotedesktop.activity.connect.ConnectActivity;

public final class ConfirmDialogListener implements DialogInterface.OnClickListener {

    public final ConnectActivity activity;

    public ConfirmDialogListener(ConnectActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        OverlayPermissionUtil.getInstance().requestOverlayPermission(activity, 2);
    }
}
