/*
 * Short-lived activity that asks the user for screen-capture consent and hands the outcome to
 * HRTCScreenShareManager. onCreate launches the system consent intent. onActivityResult either
 * builds the MediaProjection directly or, on API 29+ with target SDK 29+, passes the result to
 * HRTCScreenShareService started in the foreground. A launch failure, refusal, exception or exit
 * without a result is reported as a null projection, and mHasResult keeps onDestroy from reporting
 * null twice.
 */
package com.huawei.allplatform.screencapture;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Bundle;

import app.text.util.StringHelper;

import com.huawei.allplatform.utils.logger.Logger;

@TargetApi(21)
public class HRTCScreenShareAssistantActivity extends Activity {
    private static final int PERMISSION_CODE = 100;

    private static final String TAG = "ScreenShareActivity";

    /**
     * True once a result has been reported, so onDestroy does not report null again.
     */
    private volatile boolean mHasResult;

    private MediaProjectionManager mMediaProjectionManager;

    @Override // android.app.Activity
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 100 is the request code used in onCreate (PERMISSION_CODE's value); other codes are
        // ignored and leave mHasResult unchanged.
        if (requestCode == 100) {
            try {
                // -1 is Activity.RESULT_OK.
                if (resultCode == -1) {
                    // With API 29+ and a target of 29+, the result code and intent go to
                    // HRTCScreenShareService as extras code and data instead of building the
                    // projection here.
                    if (Build.VERSION.SDK_INT < 29 || getApplicationContext().getApplicationInfo().targetSdkVersion < 29) {
                        Logger.i(TAG, "setMediaProjection: get data");
                        HRTCScreenShareManager.getInstance().setMediaProjection(this.mMediaProjectionManager.getMediaProjection(resultCode, data));
                    } else {
                        Logger.i(TAG, "onActivityResult: start HRTCScreenShareService");
                        Intent intent = new Intent(getApplicationContext(), HRTCScreenShareService.class);
                        intent.putExtra("code", resultCode);
                        intent.putExtra("data", data);
                        startForegroundService(intent);
                    }
                } else {
                    Logger.w(TAG, new StringBuilder().append("setMediaProjection: null").append(resultCode == 0 ? ", cancel" : "").toString());
                    // The second argument is true only when resultCode is 0,
                    // Activity.RESULT_CANCELED.
                    HRTCScreenShareManager.getInstance().setMediaProjection(null, resultCode == 0);
                }
            } catch (Exception e) {
                Logger.e(TAG, StringHelper.newBuilderWith("onActivityResult: ").append(e.toString()).toString());
                Logger.i(TAG, "setMediaProjection: null");
                HRTCScreenShareManager.getInstance().setMediaProjection(null);
            }
            // Set after every branch, including the service branch that reports nothing here, so
            // the following onDestroy stays silent.
            this.mHasResult = true;
            finish();
        }
    }

    @Override // android.app.Activity
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Feature 1 is Window.FEATURE_NO_TITLE, so no title bar is shown.
        requestWindowFeature(1);
        this.mHasResult = false;
        this.mMediaProjectionManager = (MediaProjectionManager) getApplicationContext().getSystemService("media_projection");
        Intent permissionIntent = this.mMediaProjectionManager.createScreenCaptureIntent();
        try {
            startActivityForResult(permissionIntent, 100);
        } catch (Exception e) {
            Logger.e(TAG, StringHelper.newBuilderWith("onCreate: ").append(e.toString()).toString());
            Logger.i(TAG, "setMediaProjection: null");
            HRTCScreenShareManager.getInstance().setMediaProjection(null);
            // A launch failure ends the activity at once, with the null result already reported.
            this.mHasResult = true;
            finish();
        }
    }

    @Override // android.app.Activity
    public void onDestroy() {
        Logger.i(TAG, StringHelper.newBuilderWith("onDestroy: ").append(this.mHasResult).toString());
        if (!this.mHasResult) {
            Logger.i(TAG, "setMediaProjection: null");
            HRTCScreenShareManager.getInstance().setMediaProjection(null);
        }
        super.onDestroy();
    }
}
