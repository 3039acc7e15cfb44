package screen.share.permission.request;

import android.content.Context;
import android.content.Intent;

import com.huawei.allplatform.HRTCPlatFormAndroid;
import com.huawei.allplatform.screencapture.HRTCScreenShareAssistantActivity;
import com.huawei.allplatform.screencapture.HRTCScreenShareManager;
import com.huawei.allplatform.utils.logger.Logger;

/**
 * Run on the main thread by HRTCScreenShareManager.start: opens the activity that asks for the
 * screen capture consent. When it cannot be opened the share ends with an error.
 */
public class RequestPermissionTask implements Runnable {
    private static final String TAG = "RequestPermissionTask";

    private final HRTCScreenShareManager manager;

    public RequestPermissionTask(HRTCScreenShareManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        Context context = HRTCPlatFormAndroid.getContext();
        try {
            Intent intent = new Intent(context, HRTCScreenShareAssistantActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (RuntimeException e) {
            Logger.e(TAG, "start activity failed: " + e.getMessage());
            manager.startCaptureError(false, "screen capture request failed, try again later!");
        }
    }
}
