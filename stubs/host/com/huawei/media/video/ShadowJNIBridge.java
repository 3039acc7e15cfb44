package com.huawei.media.video;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stands in for the video engine's native library (absent here) behind JNIBridge (registered in
 * robolectric.properties): it takes the camera frames the capture hands over, copying them as the
 * engine does before the buffer goes back to the camera. The other natives keep Robolectric's
 * default (no-op, 0).
 */
@Implements(JNIBridge.class)
public class ShadowJNIBridge {
    /**
     * One frame as the engine got it.
     */
    public static final class CameraFrame {
        public final byte[] data;
        public final int format;
        public final long nativeContext;

        CameraFrame(byte[] data, int format, long nativeContext) {
            this.data = data;
            this.format = format;
            this.nativeContext = nativeContext;
        }
    }

    public static final List<CameraFrame> CAMERA_FRAMES = new ArrayList<>();

    @Implementation
    protected static void provideCameraFrame(byte[] data, int length, int format, long nativeContext) {
        synchronized (CAMERA_FRAMES) {
            CAMERA_FRAMES.add(new CameraFrame(Arrays.copyOf(data, length), format, nativeContext));
        }
    }

    @Resetter
    public static void reset() {
        synchronized (CAMERA_FRAMES) {
            CAMERA_FRAMES.clear();
        }
    }
}
