package com.huawei.android.app;

import android.os.Process;
import android.os.RemoteException;
import android.util.Log;

import android.app.ActivityThread;

/**
 * Stand-in for the device framework extension of the same name (not to be had here). A stock app may
 * force-stop only itself: for its own package the process is ended, for any other nothing is done.
 */
public class ActivityManagerEx {
    public static void forceStopPackage(String packageName, int userId) throws RemoteException {
        if (ActivityThread.currentApplication() != null
                && ActivityThread.currentApplication().getPackageName().equals(packageName)) {
            Process.killProcess(Process.myPid());
        } else {
            Log.w("ActivityManagerEx", "forceStopPackage: not allowed for " + packageName);
        }
    }
}
