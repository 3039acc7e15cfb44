package com.huawei.android.os;

import android.os.UserHandle;

/**
 * Stand-in for the device framework extension of the same name (not to be had here): the user id of
 * this process, from the platform.
 */
public class UserHandleEx {
    public static int myUserId() {
        return UserHandle.myUserId();
    }
}
