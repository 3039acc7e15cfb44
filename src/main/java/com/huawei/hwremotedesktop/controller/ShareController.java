/*
 * Tracks which app is in the foreground during a remote share and gates sharing on a per-package
 * protection level. checkTopAppLevel scans the running processes and uses getTopAppInfo to put the
 * highest-level foreground package into mNextTopAppInfo; onTopAppChanged then makes that candidate
 * the current mTopAppInfo, shows a protection dialog or uploads agreement, and records the app
 * opening. Dialog confirm and cancel callbacks then raise the level and report agreement, or stop
 * the app and send the device home. init must run before any method that touches mAppContext or
 * mBlockAppConfig, startController seeds both top-app fields, and getBlockAppList creates the
 * history that agreement uploads are checked against.
 */
package com.huawei.hwremotedesktop.controller;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import base.env.AppEnvironment;

import app.database.RecordDatabaseHelper;
import app.device.AppInfoHelper;
import app.device.CommonUtils;
import app.device.DeviceUtils;
import app.peldevio.PeldeVioImpl;
import app.peldevio.ShareStateRunnable;
import app.rtc.capture.RtcAdapter;
import app.rtm.signal.RtmAdapter;
import app.task.DisableTask;

import com.huawei.hwremotedesktop.bean.AppAgreeBean;
import com.huawei.hwremotedesktop.bean.MessageBean;
import com.huawei.hwremotedesktop.bean.TopAppInfoBean;
import com.huawei.hwremotedesktop.utils.RemoteDesktopException;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Single instance held in ShareControllerHolder, so every caller of getInstance shares the top-app
 * state below.
 */
public class ShareController {
    private static final String TAG = "ShareController";

    /**
     * Milliseconds, as postDelayed expects, before DisableTask runs in delayToHome.
     */
    private static final long TO_HOMEPAGE_DELAY = 300;

    /**
     * Equipment code written into every AppAgreeBean this class uploads.
     */
    private static final String DEVICE_TYPE_PHONE = "13";

    /**
     * Agree values are compared in isNeedUploadAppInfo, so one agree and one refuse can each be
     * uploaded for the same package.
     */
    private static final String APP_AGREE_SHARE = "1";

    private static final String APP_REFUSE_SHARE = "2";

    /**
     * Never force-stopped on cancel, like the launcher and this app itself.
     */
    private static final String CALL_PACKAGE_NAME = "com.android.incallui";

    private Context mAppContext;

    private String mAppPackageName;

    /**
     * Package last handed to onTopAppChanged; a repeated report of the same package is ignored.
     */
    private String mLastPackageName;

    private Handler mMainHandler = new Handler(Looper.getMainLooper());

    /**
     * The applied top app; mNextTopAppInfo below is the candidate from the latest scan and is
     * copied here only when the package name changes.
     */
    private TopAppInfoBean mTopAppInfo;

    private TopAppInfoBean mNextTopAppInfo;

    private List<AppAgreeBean> mAppAgreeInfoHistory;

    private BlockAppConfig mBlockAppConfig;

    /**
     * Type code sent with sendAuthStatus, set by the click handlers: 3 for the authorized dialog,
     * 4 for privacy, 5 for sensitive.
     */
    private int mAppType;

    private boolean mIsUserProtected = false;

    private ShareController() {
    }

    /**
     * Sends a localized "agree_share_app" record with the app name filled in, skipped when the
     * name is empty, then always sends auth status "1".
     */
    private void agreeAuthorizedAppShare() {
        if (null == mTopAppInfo) {
            return;
        }
        long time = System.currentTimeMillis();
        String appName = mTopAppInfo.getAppName();
        if (!TextUtils.isEmpty(appName)) {
            String agree = String.format(Locale.ENGLISH, AppEnvironment.windowHelper.
                    getStringByName("agree_share_app"), appName);
            DeviceUtils.sendRecord(time, agree);
        }
        DeviceUtils.sendAuthStatus(mAppType, APP_AGREE_SHARE);
    }

    /**
     * The stop or delay step runs before the back-press branch rewrites mTopAppInfo, so it targets
     * the refused app, not the launcher.
     */
    private void onCancelProtectionView(boolean onBackPressed) {
        if (null == mTopAppInfo) {
            return;
        }
        // The launcher, this app and the call UI are not force-stopped; audio is muted and
        // DisableTask is posted instead.
        if (isCannotKillApp()) {
            delayToHome();
        } else {
            killTopApp();
        }
        if (onBackPressed) {
            CommonUtils.goHome();
            int appLevel = mBlockAppConfig.queryTopAppLevel("com.huawei.android.launcher");
            // Rewrites the current bean in place to the launcher and points the candidate at the
            // same bean, so onTopAppChanged promotes launcher data.
            setTopAppInfo(mTopAppInfo, "com.huawei.android.launcher", appLevel);
            mNextTopAppInfo = mTopAppInfo;
            // The launcher branch of onTopAppChanged hides the dialog and marks the launcher as
            // the last package.
            onTopAppChanged("com.huawei.android.launcher");
        }
        removeProtectionDialog();
        DeviceUtils.sendAuthStatus(mAppType, "0");
    }

    private void removeProtectionDialog() {
        AppEnvironment.windowHelper.hideDialog();
    }

    private void handlingHomePage(String packageName) {
        if (isLauncherApp(packageName)) {
            removeProtectionDialog();
        }
    }

    private boolean isLauncherApp(String packageName) {
        return "com.huawei.android.launcher".equals(packageName);
    }

    /**
     * Mutates the given bean in place; passing mTopAppInfo changes the shared current app.
     */
    private void setTopAppInfo(TopAppInfoBean topAppInfo, String packageName, int appLevel) {
        topAppInfo.setAppName(AppInfoHelper.getInstance().getAppName(mAppContext, packageName));
        topAppInfo.setPackageName(packageName);
        topAppInfo.setAppLevel(appLevel);
    }

    /**
     * Returns false only when the history already holds an entry with the same package and agree
     * value; a null or empty history always returns true. Callers must ensure mTopAppInfo is
     * non-null.
     */
    private boolean isNeedUploadAppInfo(String isAgree) {
        if (mAppAgreeInfoHistory == null || mAppAgreeInfoHistory.isEmpty()) {
            return true;
        }
        for (AppAgreeBean appAgreeBean : mAppAgreeInfoHistory) {
            if (mTopAppInfo.getPackageName().equals(appAgreeBean.getPackageName())
                    && isAgree.equals(appAgreeBean.getAgree())) {
                return false;
            }
        }
        return true;
    }

    private void delayToHome() {
        RtcAdapter.getInstance().setMuted(true);
        mMainHandler.postDelayed(DisableTask.INSTANCE, TO_HOMEPAGE_DELAY);
    }

    private void killTopApp() {
        CommonUtils.forceStopPackage(mTopAppInfo.getPackageName());
    }

    /**
     * True for the launcher, this app's own package and the call UI.
     */
    private boolean isCannotKillApp() {
        if (mTopAppInfo == null) {
            return false;
        }
        boolean isLauncherApp = isLauncherApp(mTopAppInfo.getPackageName());
        boolean isAppPackageName = mAppPackageName.equals(mTopAppInfo.getPackageName());
        boolean isCallPackageName = CALL_PACKAGE_NAME.equals(mTopAppInfo.getPackageName());
        return isLauncherApp || isAppPackageName || isCallPackageName;
    }

    /**
     * Level 2, 4 and 5 each open their protection dialog; level 1 uploads agreement straight away
     * without asking; 3, 6 and any other level do nothing. Nothing happens while the user is
     * protected.
     */
    private void handlingTopAppChanged(int appLevel) {
        if (mIsUserProtected) {
            return;
        }
        switch (appLevel) {
            case 2:
                AppEnvironment.windowHelper.showDialog(DialogType.DIALOG_PROTECTION_AUTHORIZED_APP);
                break;
            case 1:
                uploadAppAgreeInfo(APP_AGREE_SHARE);
                break;
            case 4:
                AppEnvironment.windowHelper.showDialog(DialogType.DIALOG_PROTECTION_SENSITIVE_APP);
                break;
            case 5:
                AppEnvironment.windowHelper.showDialog(DialogType.DIALOG_PROTECTION_PRIVACY_APP);
                break;
            default:
                break;
        }
    }

    /**
     * Handling runs once per change of foreground package: reports A, A, B handle A and then B.
     * The whole candidate is promoted, so mNextTopAppInfo must match packageName.
     */
    private void onTopAppChanged(String packageName) {
        if (TextUtils.isEmpty(packageName) || packageName.equals(mLastPackageName)) {
            return;
        }
        mLastPackageName = packageName;
        mTopAppInfo = mNextTopAppInfo;
        handlingTopAppChanged(mTopAppInfo.getAppLevel());
        // Runs after the level dialog so that reaching the launcher hides any protection dialog.
        handlingHomePage(packageName);
        handlingMessage();
    }

    private void handlingMessage() {
        if (mIsUserProtected || mTopAppInfo == null) {
            return;
        }
        int level = mTopAppInfo.getAppLevel();
        // Levels that open a protection dialog count as sensitive for the record; the raised
        // levels 3 and 6 do not.
        boolean isSensitiveApp = level == 4
                || level == 2
                || level == 5;
        try {
            long timestamp = System.currentTimeMillis();
            DeviceUtils.sendOpenAppRecord(mTopAppInfo.getAppName(), isSensitiveApp, level);
            RecordDatabaseHelper.getInstance(AppEnvironment.windowHelper.getAppContext()).
                    addRecord(3, 3, mTopAppInfo.getPackageName(), timestamp);
        } catch (RemoteDesktopException ex) {
            app.util.DeviceUtils.logRdError(TAG, "insert record message fail");
        }
    }

    /**
     * Only level 4 counts here; it lets getTopAppInfo and the scan stop early.
     */
    private boolean isSensitiveApp(int appLevel) {
        return appLevel == 4;
    }

    /**
     * Starts from a fresh bean and keeps a package only when its level beats both the candidate
     * held in mNextTopAppInfo and any package already kept from this array. A null or empty array
     * returns that empty bean, not the previous candidate. A level-4 package returns at once. If no package beats the candidate, the old
     * mNextTopAppInfo is returned unchanged.
     */
    private TopAppInfoBean getTopAppInfo(String[] packages) {
        TopAppInfoBean topAppInfo = new TopAppInfoBean();
        if (packages == null || packages.length == 0) {
            return topAppInfo;
        }
        boolean isNeedUpload = false;
        for (String packageName : packages) {
            int level = mBlockAppConfig.queryTopAppLevel(packageName);
            // Example: candidate at level 2, packages p=1, q=5, r=4. p fails the first test, q
            // beats 2 and is kept, and r beats 2 but not the kept 5, so q is returned.
            if ((mNextTopAppInfo == null || level > mNextTopAppInfo.getAppLevel())
                    && (!isNeedUpload || level > topAppInfo.getAppLevel())) {
                topAppInfo.setPackageName(packageName);
                topAppInfo.setAppLevel(level);
                setTopAppInfo(topAppInfo, packageName, level);
                if (isSensitiveApp(level)) {
                    return topAppInfo;
                } else {
                    isNeedUpload = true;
                }
            }
        }
        if (isNeedUpload) {
            return topAppInfo;
        } else {
            return mNextTopAppInfo;
        }

    }

    /**
     * Sends the current app's answer as message id 35 over RTM, then adds it to the history so the
     * same package and answer are not sent again. While the history is null, every call uploads.
     */
    private void uploadAppAgreeInfo(String isAgree) {
        if (mTopAppInfo == null) {
            return;
        }
        if (!isNeedUploadAppInfo(isAgree)) {
            return;
        }
        AppAgreeBean appAgreeBean = new AppAgreeBean();
        appAgreeBean.setPackageName(mTopAppInfo.getPackageName());
        appAgreeBean.setAppLevel(AppAgreeBean.transAppLevel(mTopAppInfo));
        appAgreeBean.setAgree(isAgree);
        appAgreeBean.setEquipment(DEVICE_TYPE_PHONE);
        MessageBean<AppAgreeBean> messageBean = new MessageBean<>();
        messageBean.setMessage(appAgreeBean);
        messageBean.setMsgId(35);
        RtmAdapter.getInstance().sendMessage(messageBean.toJsonString());
        if (mAppAgreeInfoHistory != null) {
            mAppAgreeInfoHistory.add(appAgreeBean);
        }
    }

    public static ShareController getInstance() {
        return ShareControllerHolder.INSTANCE;
    }

    /**
     * A null context is logged and leaves every field unset.
     */
    public void init(Context context) {
        if (context == null) {
            app.util.DeviceUtils.logRdError(TAG, "context is null.");
            return;
        }
        mAppContext = context.getApplicationContext();
        mAppPackageName = context.getPackageName();
        mBlockAppConfig = new BlockAppConfig();
    }

    /**
     * Rescans first, so it can open dialogs and write records; returns 1 when no top app is held.
     */
    public int getTopAppLevel() {
        checkTopAppLevel();
        if (null == mTopAppInfo) {
            return 1;
        }
        return mTopAppInfo.getAppLevel();
    }

    /**
     * Seeds both fields with this app at level 1 and marks it as last, so a first scan that finds
     * this app triggers nothing.
     */
    public void startController() {
        mLastPackageName = mAppPackageName;
        mTopAppInfo = new TopAppInfoBean();
        setTopAppInfo(mTopAppInfo, mLastPackageName, 1);
        mNextTopAppInfo = mTopAppInfo;
    }

    public void stopController() {
        mTopAppInfo = null;
        mNextTopAppInfo = null;
    }

    /**
     * 2 becomes 3 and 5 becomes 6, marking a level the user accepted. The second read uses the
     * updated value, but 3 never matches 5, so one call raises a level at most once.
     */
    public void changeTopAppLevel() {
        if (mTopAppInfo == null) {
            return;
        }
        int level = mTopAppInfo.getAppLevel();
        if (level == 2) {
            mTopAppInfo.setAppLevel(3);
        }
        level = mTopAppInfo.getAppLevel();
        if (level == 5) {
            mTopAppInfo.setAppLevel(6);
        }
    }

    /**
     * Each call starts a new, empty agreement history; nothing happens before init.
     */
    public void getBlockAppList(String roomId) {
        if (mBlockAppConfig != null) {
            mBlockAppConfig.getBlockAppList(roomId);
            mBlockAppConfig.getSensitiveassess(roomId);
            mAppAgreeInfoHistory = new ArrayList<>();
        }
    }

    /**
     * With no processes returned, both top-app fields stay as they were. Otherwise the candidate
     * starts as a fresh bean, and each foreground process's packages are fed to getTopAppInfo,
     * which compares against the candidate so far, keeping a higher-level app found later.
     */
    public void checkTopAppLevel() {
        ArrayList<ActivityManager.RunningAppProcessInfo> list = new ArrayList<>(10);
        Object systemService = mAppContext.getSystemService("activity");
        if (systemService instanceof ActivityManager) {
            list.addAll(((ActivityManager) systemService).getRunningAppProcesses());
        }
        if (list.isEmpty()) {
            return;
        }
        mNextTopAppInfo = new TopAppInfoBean();
        for (ActivityManager.RunningAppProcessInfo appProcess : list) {
            if (appProcess == null) {
                continue;
            }
            boolean isForeground = false;
            try {
                // processState is hidden, so both fields are read via reflection
                int processState = ActivityManager.RunningAppProcessInfo.class
                        .getDeclaredField("processState").getInt(appProcess);
                int flags = ActivityManager.RunningAppProcessInfo.class
                        .getDeclaredField("flags").getInt(appProcess);
                // All three checks must pass; a reflection failure leaves the process treated as
                // background.
                if (processState == 2 && flags == 4
                        && appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    isForeground = true;
                }
            } catch (NoSuchFieldException | IllegalAccessException e) {
                app.util.DeviceUtils.logRdError("AppPackageUtil", "getDeclaredField process info failed.");
            }
            if (isForeground) {
                // An empty pkgList yields a fresh bean, replacing the candidate built from earlier
                // processes.
                mNextTopAppInfo = getTopAppInfo(appProcess.pkgList);
                int level = mNextTopAppInfo.getAppLevel();
                // A level-4 app ends the scan; later processes are not examined.
                if (isSensitiveApp(level)) {
                    break;
                }
            }
        }
        // If no process matched, the fresh bean's package is passed, and onTopAppChanged ignores
        // it when empty.
        onTopAppChanged(mNextTopAppInfo.getPackageName());
    }

    public void setIsUserProtected(boolean isUserProtected) {
        mIsUserProtected = isUserProtected;
    }

    /**
     * Rescans, then for levels 2 to 6 shows the matching tips dialog and returns false; level 1,
     * other levels or no top app return true.
     */
    public boolean isNeedToResumeShare() {
        checkTopAppLevel();
        if (mTopAppInfo == null) {
            return true;
        }
        int level = mTopAppInfo.getAppLevel();
        switch (level) {
            case 5:
            case 6:
                AppEnvironment.windowHelper.showDialog(DialogType.DIALOG_TIPS_PRIVACY_APP);
                return false;
            case 4:
                AppEnvironment.windowHelper.showDialog(DialogType.DIALOG_TIPS_SENSITIVE_APP);
                return false;
            case 2:
            case 3:
                AppEnvironment.windowHelper.showDialog(DialogType.DIALOG_TIPS_AUTHORIZED_APP);
                return false;
            default:
                return true;
        }
    }

    /**
     * Agreement is uploaded first for every dialog type, subject to the history check. Confirming
     * the sensitive protection dialog does nothing beyond that upload.
     */
    public void handlingConfirmClick(DialogType dialogType) {
        uploadAppAgreeInfo(APP_AGREE_SHARE);
        switch (dialogType) {
            case DIALOG_PROTECTION_AUTHORIZED_APP:
                mAppType = 3;
                changeTopAppLevel();
                agreeAuthorizedAppShare();
                removeProtectionDialog();
                break;
            case DIALOG_TIPS_AUTHORIZED_APP:
            case DIALOG_TIPS_PRIVACY_APP:
                changeTopAppLevel();
                // resume the share state on the protect view's handler
                PeldeVioImpl peldeVio = PeldeVioImpl.SingletonHolder.instance;
                peldeVio.handler.post(new ShareStateRunnable(peldeVio));
                break;
            case DIALOG_PROTECTION_PRIVACY_APP:
                mAppType = 4;
                changeTopAppLevel();
                agreeAuthorizedAppShare();
                removeProtectionDialog();
                break;
            default:
                break;
        }
    }

    /**
     * A refusal is uploaded for any dialog type, but only the three protection dialogs go on to
     * stop the app; tips dialogs return after the upload.
     */
    public void handlingCancelClick(DialogType dialogType, boolean onBackPressed) {
        uploadAppAgreeInfo(APP_REFUSE_SHARE);
        switch (dialogType) {
            case DIALOG_PROTECTION_AUTHORIZED_APP:
                mAppType = 3;
                break;
            case DIALOG_PROTECTION_SENSITIVE_APP:
                mAppType = 5;
                break;
            case DIALOG_PROTECTION_PRIVACY_APP:
                mAppType = 4;
                break;
            default:
                return;
        }
        onCancelProtectionView(onBackPressed);
    }

    /**
     * Holder idiom: INSTANCE is built when getInstance first touches this class, and JVM class
     * initialization makes that one-time and thread-safe.
     */
    public static class ShareControllerHolder {
        private static final ShareController INSTANCE = new ShareController();

        private ShareControllerHolder() {
        }
    }
}
