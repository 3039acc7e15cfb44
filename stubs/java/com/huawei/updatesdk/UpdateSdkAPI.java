package com.huawei.updatesdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.huawei.updatesdk.service.appmgr.bean.ApkUpgradeInfo;
import com.huawei.updatesdk.service.otaupdate.CheckUpdateCallBack;

/**
 * Stand-in for the app store's update SDK (not to be had here). Every check answers "no update": an
 * update info intent with status {@link #NO_UPGRADE} and no upgrade info, delivered on the main
 * thread unless the callback was released first.
 */
public class UpdateSdkAPI {
    public static final int NO_UPGRADE = 3;

    private static CheckUpdateCallBack callBack;

    public static void checkTargetAppUpdate(Context context, String packageName, CheckUpdateCallBack updateCallBack) {
        callBack = updateCallBack;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (callBack == updateCallBack && updateCallBack != null) {
                updateCallBack.onUpdateInfo(new Intent().putExtra("status", NO_UPGRADE));
            }
        });
    }

    public static void releaseCallBack() {
        callBack = null;
    }

    public static void showUpdateDialog(Activity activity, ApkUpgradeInfo info, boolean isForce) {
        Log.w("UpdateSdkAPI", "no update to show");
    }
}
