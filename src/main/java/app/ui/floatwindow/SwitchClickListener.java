/*
 * Handles taps on the floating window's switch, checking network state before turning the window
 * on or off through setFloatEnabled.
 */
package app.ui.floatwindow;

import android.view.View;
import android.widget.Toast;

import com.huawei.hwremotedesktop.R;
import com.huawei.hwremotedesktop.controller.ShareController;
import com.huawei.hwremotedesktop.net.NetworkType;

import app.device.DeviceUtils;

import base.env.AppEnvironment;

public final class SwitchClickListener implements View.OnClickListener {
    public final FloatViewManager manager;

    public final View view;

    public SwitchClickListener(FloatViewManager manager, View view) {
        this.manager = manager;
        this.view = view;
    }

    @Override
    public final void onClick(View it) {
        // A tap on an unselected switch is ignored unless the share controller reports that
        // sharing needs to resume.
        if (view.isSelected() || ShareController.getInstance().isNeedToResumeShare()) {
            NetworkType type = DeviceUtils.getNetworkType();
            if (NetworkType.NONE.equals(type)) {
                // One shared Toast is created once and then updated, so repeated taps reuse it
                // rather than making new toasts.
                Toast toast = app.util.DeviceUtils.toast;
                if (toast == null) {
                    app.util.DeviceUtils.toast = Toast.makeText(AppEnvironment.windowHelper.getAppContext(), R.string.no_network, Toast.LENGTH_SHORT);
                } else {
                    toast.setText(R.string.no_network);
                    app.util.DeviceUtils.toast.setDuration(Toast.LENGTH_SHORT);
                }
                app.util.DeviceUtils.toast.show();
            } else {
                boolean enable = true;
                // Unselected means this tap turns the window on: on cellular that waits for the
                // notice dialog, otherwise enable stays true. Selected means this tap turns it
                // off.
                if (!view.isSelected()) {
                    // cellular network needs the user's confirmation first
                    if (DeviceUtils.isCellularNetwork()) {
                        manager.postNoticeDialog();
                        return;
                    }
                } else {
                    enable = false;
                }
                manager.setFloatEnabled(enable);
            }
        }
    }
}
