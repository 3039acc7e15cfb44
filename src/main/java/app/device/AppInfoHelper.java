/*
 * Looks up installed package details through the PackageManager. getAppName turns a package name
 * into its user-visible label, and getAppVersionName reads the version name of the calling app's
 * own package. Both return an empty string instead of throwing when the context, manager or
 * package lookup fails.
 */
package app.device;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

public class AppInfoHelper {

    public static volatile AppInfoHelper instance;

    /**
     * get instance
     *
     * @return AppInfoHelper instance
     */
    public static AppInfoHelper getInstance() {
        // Double-checked locking: the outer test skips the lock once the instance exists, and the
        // inner test stops two racing first callers from each creating one. The volatile field
        // makes other threads see the object only after it is fully built.
        if (instance == null) {
            synchronized (AppInfoHelper.class) {
                if (instance == null) {
                    instance = new AppInfoHelper();
                }
            }
        }
        return instance;
    }

    /**
     * get the name of the app with pkgName.
     *
     * @param context Context
     * @param pkgName the package name
     * @return the name of the app
     */
    public String getAppName(Context context, String pkgName) {
        if (context == null || TextUtils.isEmpty(pkgName)) {
            return "";
        }
        PackageManager packageManager = context.getPackageManager();
        if (packageManager == null) {
            return "";
        }
        PackageInfo packInfo = null;
        try {
            // A missing package throws NameNotFoundException, which is logged and leaves packInfo
            // null, so the check below returns an empty string.
            packInfo = packageManager.getPackageInfo(pkgName,
                PackageManager.GET_META_DATA | PackageManager.GET_ACTIVITIES);
        } catch (PackageManager.NameNotFoundException e) {
            app.util.DeviceUtils.logRdError("AppPackageUtil", "not found app");
        }
        if (packInfo == null) {
            return "";
        }
        ApplicationInfo applicationInfo = packInfo.applicationInfo;
        if (applicationInfo == null) {
            return "";
        } else {
            return String.valueOf(applicationInfo.loadLabel(packageManager));
        }
    }

    /**
     * get version name of this app.
     *
     * @param context Context
     * @return version name of the app
     */
    public static String getAppVersionName(Context context) {
        // context must not be null, because it is dereferenced without a check.
        PackageManager manager = context.getPackageManager();
        if (manager == null) {
            return "";
        }
        PackageInfo packageInfo = null;
        try {
            packageInfo = manager.getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            app.util.DeviceUtils.logRdError("AppPackageUtil", "Package Name Not Found.");
        }
        if (packageInfo == null) {
            return "";
        }
        return packageInfo.versionName;
    }
}
