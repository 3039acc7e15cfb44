/*
 * Handles the consent dialog's buttons for one ShareMode. The positive button reports code 17 and
 * rejects with state 0. The negative button changes the top app level. On a cellular network it
 * then only clears firstFlag and turns the floating switch on, without replying. Otherwise it
 * reports code 18 and agrees.
 */
package remote.mode.impl;

import android.content.Context;
import android.content.DialogInterface;

import base.env.AppEnvironment;
import app.dialog.DialogCallback;
import app.device.DeviceUtils;
import app.ui.floatwindow.FloatViewManager;

import com.huawei.hwremotedesktop.controller.ShareController;

/**
 * 共享请求弹窗按钮回调
 */
public class ShareRequestListener implements DialogCallback {
    public final ShareMode owner;

    public ShareRequestListener(ShareMode owner) {
        this.owner = owner;
    }

    @Override
    public void onPositiveClick(DialogInterface dialog, int which) {
        DeviceUtils.reportJson(17, null, null);
        owner.rejectRequest(0);
    }

    @Override
    public void onNegativeClick(DialogInterface dialog, int which) {
        ShareController.getInstance().changeTopAppLevel();
        if (DeviceUtils.isCellularNetwork()) {
            DeviceUtils.firstFlag = false;
            Context context = AppEnvironment.windowHelper.getAppContext();
            FloatViewManager.getInstance(context).updateSwitchState(true);
        } else {
            DeviceUtils.reportJson(18, null, null);
            // 同意后开始
            owner.agreeRequest();
        }
    }
}
