package com.huawei.allplatform;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Stands in for the native library rtc_sdk behind HRTCPlatFormAndroid (registered in
 * robolectric.properties): it takes the platform's reports (audio route, network state, screen
 * share permission and start, errors) and keeps them in order, and counts the frames the screen
 * share pushes, keeping the last. The other natives keep Robolectric's default.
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

    /**
     * Error codes reported by jniOnError.
     */
    public static final List<Integer> errors = new ArrayList<>();

    /**
     * Screen share frames received since the last reset (pushed from the capture thread).
     */
    public static volatile int pushedFrames;

    /**
     * The last screen share frame: its data, width and height.
     */
    public static volatile byte[] lastFrame;

    public static int lastFrameWidth;

    public static int lastFrameHeight;

    @Resetter
    public static void reset() {
        routes.clear();
        networkStates.clear();
        sharePermissions.clear();
        screenShareStarts = 0;
        errors.clear();
        pushedFrames = 0;
        lastFrame = null;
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

    @Implementation
    protected static void jniOnError(int err, String response) {
        errors.add(err);
    }

    @Implementation
    protected static int jniPushAuxExternalVideoFrame(int index, byte[] data, int width, int height) {
        lastFrameWidth = width;
        lastFrameHeight = height;
        lastFrame = data;
        pushedFrames++;
        return 0;
    }

    @Implementation
    protected static int jniPushExternalDataFrameBuffer(int direction, ByteBuffer data, int width, int height) {
        byte[] copy = new byte[data.remaining()];
        data.duplicate().get(copy);
        return jniPushAuxExternalVideoFrame(direction, copy, width, height);
    }
}
