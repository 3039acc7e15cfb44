/*
 * Shares one lazily created instance and opens the system page where the user allows the calling
 * activity's package to draw over other apps. It does not check whether that permission is already
 * granted; it only launches the page and logs when it can't.
 */
package app.device;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import app.util.DeviceUtils;

/**
 * 悬浮窗权限申请
 */
public class OverlayPermissionUtil {
    public static volatile OverlayPermissionUtil instance;

    /**
     * 获取单例
     *
     * @return 单例
     */
    public static OverlayPermissionUtil getInstance() {
        // The volatile field with a second null check inside the lock keeps two threads from each
        // creating an instance.
        if (instance == null) {
            synchronized (OverlayPermissionUtil.class) {
                if (instance == null) {
                    instance = new OverlayPermissionUtil();
                }
            }
        }
        return instance;
    }

    /**
     * 用户去系统设置界面开启悬浮窗权限
     *
     * @param activity activity
     * @param requestCode requestCode
     */
    public void requestOverlayPermission(Activity activity, int requestCode) {
        if (activity == null) {
            DeviceUtils.logRdError("PermissionUtil", "activity is null.");
            return;
        }
        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
        // The package URI opens the settings page directly at this app's entry.
        intent.setData(Uri.fromParts("package", activity.getPackageName(), null));
        try {
            // A result reaches onActivityResult only below Android P with a nonzero requestCode;
            // from P on, or with code 0, the page opens without returning a result.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P && requestCode != 0) {
                activity.startActivityForResult(intent, requestCode);
            } else {
                activity.startActivity(intent);
            }
        } catch (ActivityNotFoundException exception) {
            DeviceUtils.logRdError("PermissionUtil", "draw overlays page not found.");
        }
    }
}
