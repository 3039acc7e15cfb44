/*
 * Holds a process-wide flag for whether auxiliary video comes from external capture, and starts
 * the native screen-share path. The flag is volatile, so a value set on one thread is seen by
 * readers on others. startAuxExternalCapture does not consult the flag.
 */
package com.huawei.allplatform.screencapture;

import app.text.util.StringHelper;

import com.huawei.allplatform.HRTCPlatFormAndroid;
import com.huawei.allplatform.utils.logger.Logger;

public class AuxExternalVideoManager {
    private static final String TAG = "AuxExternalVideoManager";

    private static volatile boolean auxExternalCap = false;

    public static boolean isAuxExternalCaptureEnable() {
        return auxExternalCap;
    }

    public static void setAuxExternalEnable(boolean auxExternalCap) {
        AuxExternalVideoManager.auxExternalCap = auxExternalCap;
        Logger.i(TAG, StringHelper.newBuilderWith("setScreenShareExternalEnable: auxExternalCap=").append(AuxExternalVideoManager.auxExternalCap).toString());
    }

    public static void startAuxExternalCapture() {
        HRTCPlatFormAndroid.startScreenShareNative();
        Logger.i(TAG, "startAuxExternalCapture");
    }
}
