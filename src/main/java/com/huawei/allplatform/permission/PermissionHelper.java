/*
 * Reports the app's microphone permission state to the native layer through
 * jniReportMicPermission. The enum ordinal is sent only when the state differs from the last one
 * reported. That last state lives in a static field starting at HRTC_UNDEFINED, so the first call
 * always reports.
 */
package com.huawei.allplatform.permission;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

import app.text.util.StringHelper;

import com.huawei.allplatform.HRTCPlatFormAndroid;
import com.huawei.allplatform.utils.logger.Logger;

public class PermissionHelper {
    private static final String TAG = "com.huawei.allplatform.permission.PermissionHelper";
    /**
     * Last status sent to the native side, compared on each call to suppress repeated reports.
     */
    private static HRTCPermissionStatus beforeMicStatus = HRTCPermissionStatus.HRTC_UNDEFINED;

    public static void reportMicPermission(Context context) {
        if (context == null) {
            Logger.e(TAG, "context is null");
            // A null context reports HRTC_GET_FAILED once, and again only after some other status
            // has been reported in between.
            if (beforeMicStatus != HRTCPermissionStatus.HRTC_GET_FAILED) {
                HRTCPlatFormAndroid.jniReportMicPermission(HRTCPermissionStatus.HRTC_GET_FAILED.ordinal());
                beforeMicStatus = HRTCPermissionStatus.HRTC_GET_FAILED;
            }

        } else {
            boolean isMicrophonePermissionAccessable = checkMicrophonePermission(context);
            HRTCPermissionStatus micPermissionStatus = isMicrophonePermissionAccessable ? HRTCPermissionStatus.HRTC_AUTHORIZED : HRTCPermissionStatus.HRTC_UNAUTHORIZED;
            // An unchanged grant state returns early, so neither the native report nor the log
            // line repeats.
            if (micPermissionStatus == beforeMicStatus) return;
            beforeMicStatus = micPermissionStatus;
            HRTCPlatFormAndroid.jniReportMicPermission(micPermissionStatus.ordinal());
            StringHelper.logInfoBool("Microphone permission report success, micGrantedStatus = ", isMicrophonePermissionAccessable, TAG);
        }
    }

    private static boolean checkMicrophonePermission(Context context) {
        return context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Ordinals are the values sent: 0 undefined, 1 get failed, 2 unauthorized, 3 authorized;
     * reordering changes them.
     */
    public enum HRTCPermissionStatus {
        HRTC_UNDEFINED,
        HRTC_GET_FAILED,
        HRTC_UNAUTHORIZED,
        HRTC_AUTHORIZED
    }
}
