package com.huawei.allplatform;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.util.ArrayList;
import java.util.List;

/**
 * Stands in for the native library rtc_sdk behind HRTCPlatFormAndroid (registered in
 * robolectric.properties): it takes the platform's reports (audio route, network state, screen
 * share permission and start) and keeps them in order. The other natives keep Robolectric's
 * default.
 */
@Implements(HRTCPlatFormAndroid.class)
public class ShadowHRTCPlatFormAndroid {
    /**
     * Audio routes reported by jniOnRouteChanged: 0 speaker, 1 earpiece, 2 wired headset, 3 Bluetooth.
     */
    public static final List<Integer> routes = new ArrayList<>();

    /**
     * Network states reported by jniNetworkChanged: 0 unreachable, 1 Wi-Fi, 2 WWLAN.
     */
    public static final List<Integer> networkStates = new ArrayList<>();

    /**
     * Screen share permission results reported by jniOnSharePermissionsResult.
     */
    public static final List<Boolean> sharePermissions = new ArrayList<>();

    /**
     * Calls of jniStartScreenShare.
     */
    public static int screenShareStarts;

    @Resetter
    public static void reset() {
        routes.clear();
        networkStates.clear();
        sharePermissions.clear();
        screenShareStarts = 0;
    }

    @Implementation
    protected static void jniOnRouteChanged(int routerState) {
        routes.add(routerState);
    }

    @Implementation
    protected static void jniNetworkChanged(int accessType) {
        networkStates.add(accessType);
    }

    @Implementation
    protected static void jniOnSharePermissionsResult(boolean notEnoughPermission) {
        sharePermissions.add(notEnoughPermission);
    }

    @Implementation
    protected static void jniStartScreenShare() {
        screenShareStarts++;
    }
}
