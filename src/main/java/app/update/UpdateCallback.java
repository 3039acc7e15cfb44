/*
 * Handles update-check results from the update SDK for an activity held by weak reference, so the
 * callback does not keep that activity alive. onUpdateInfo reads the update info and the
 * compulsory-update-cancel flag from the intent. It shows the SDK update dialog when the info is
 * an ApkUpgradeInfo, and finishes the activity when the flag is set. The market and store
 * callbacks only log.
 */
package app.update;

import android.app.Activity;
import android.content.Intent;

import app.util.DeviceUtils;

import com.huawei.updatesdk.UpdateSdkAPI;
import com.huawei.updatesdk.service.appmgr.bean.ApkUpgradeInfo;
import com.huawei.updatesdk.service.otaupdate.CheckUpdateCallBack;

import java.io.Serializable;
import java.lang.ref.WeakReference;

/**
 * CustomCheckUpdateCallBack
 *
 */
public class UpdateCallback implements CheckUpdateCallBack {
    /**
     * weak reference activityRef
     */
    public WeakReference<Activity> activityRef;

    /**
     * constructor
     *
     * @param activity Activity
     */
    public UpdateCallback(Activity activity) {
        activityRef = new WeakReference<>(activity);
    }

    @Override
    public void onUpdateInfo(Intent intent) {
        if (intent == null) {
            DeviceUtils.logRdError("CustomCheckUpdateCallBack", "intent is null");
            return;
        }
        boolean isExit;
        Serializable info;
        // Reading extras can throw, and any RuntimeException ends handling before the activity is
        // touched.
        try {
            isExit = intent.getBooleanExtra("compulsoryUpdateCancel", false);
            DeviceUtils.logRdInfo("CustomCheckUpdateCallBack", "isCompulsoryUpdateCancel:"
                    + isExit);
            info = intent.getSerializableExtra("updatesdk_update_info");
        } catch (RuntimeException ignored) {
            DeviceUtils.logRdError("CustomCheckUpdateCallBack", "intent getExtra failed");
            return;
        }
        // If the activity has already been collected, nothing is shown or finished.
        if (activityRef == null || activityRef.get() == null) {
            return;
        }
        Activity activity = activityRef.get();
        if (info instanceof ApkUpgradeInfo) {
            UpdateSdkAPI.showUpdateDialog(activity, (ApkUpgradeInfo) info, false);
        }
        // When the flag is set, the activity is finished after any dialog call.
        if (isExit) {
            activity.finish();
        }
    }

    @Override
    public void onMarketInstallInfo(Intent intent) {
        DeviceUtils.logRdInfo("CustomCheckUpdateCallBack", "onMarketInstallInfo");
    }

    @Override
    public void onMarketStoreError(int i) {
        DeviceUtils.logRdError("CustomCheckUpdateCallBack", "onMarketStoreError:" + i);
    }

    @Override
    public void onUpdateStoreError(int i) {
        DeviceUtils.logRdError("CustomCheckUpdateCallBack", "onUpdateStoreError:" + i);
    }
}
