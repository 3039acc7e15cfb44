/*
 * Runs on the manager's main-thread handler. It turns the floating window off and, if no notice
 * dialog exists yet, builds the network choice dialog and shows it over other apps.
 */
package app.ui.floatwindow;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RadioButton;
import android.widget.TextView;

import app.device.CommonUtils;
import app.device.DeviceUtils;
import app.ui.dialog.CustomDialogHelper;

import base.env.AppEnvironment;

import com.huawei.hwremotedesktop.R;

public final class ShowNoticeDialogRunnable implements Runnable {
    public final FloatViewManager manager;

    public ShowNoticeDialogRunnable(FloatViewManager manager) {
        this.manager = manager;
    }

    @Override
    public final void run() {
        // The window is paused on every run, even when a notice dialog already exists and nothing
        // new is shown.
        manager.setFloatEnabled(false);
        if (manager.noticeDialog == null) {
            Context context = AppEnvironment.windowHelper.getAppContext();
            View view = LayoutInflater.from(context).inflate(R.layout.dialog_network_notice_layout, null, false);
            TextView contentView = (TextView) view.findViewById(R.id.content);
            // Stored on the manager so ModeSelectClickListener can keep the two buttons exclusive.
            manager.radioButton1 = (RadioButton) view.findViewById(R.id.checked_text1);
            manager.radioButton2 = (RadioButton) view.findViewById(R.id.checked_text2);
            contentView.setText(R.string.dialog_content_network_notice);
            manager.radioButton1.setOnClickListener(manager.modeSelectListener);
            manager.radioButton2.setOnClickListener(manager.modeSelectListener);
            // The second option is preselected and mode reset to 1, so confirming without choosing
            // switches the window back on.
            manager.radioButton2.setChecked(true);
            manager.mode = 1;
            // Not cancelable, so only the two buttons close it. The dismiss listener clears
            // secondFlag however it closes.
            manager.noticeDialog = CustomDialogHelper.createBuilder(context).setTitle(R.string.float_permission_title)
                    .setCancelable(false).setView(view)
                    .setPositiveButton(R.string.dialog_network_confirm, manager.noticeConfirmListener)
                    .setNegativeButton(R.string.cancel, manager.noticeCancelListener)
                    .setOnDismissListener(NoticeDismissListener.instance).create();
            Window window = manager.noticeDialog.getWindow();
            if (window != null) {
                // The overlay window type lets this dialog, built from the application context,
                // appear outside any activity.
                window.setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
                CommonUtils.addPrivacyFlag(window.getAttributes());
            }
            manager.noticeDialog.show();
            DeviceUtils.secondFlag = true;
        }
    }
}
