/*
 * Picks the VideoCapture implementation for a CaptureType, passing each one the same capture id,
 * native capture pointer, already-opened Camera and device description. The looper overload
 * diverts only the dummy-texture type and hands every other type to the plain overload.
 * createCapture2 builds a Camera2-based capture from the native pointer alone.
 */
package com.huawei.media.video.capture;

import android.hardware.Camera;
import android.os.Looper;

import com.huawei.media.video.VideoCapture;
import com.huawei.media.video.VideoCaptureDeviceInfo;

public class VideoCaptureFactory {
    public enum CaptureType {
        CAP_ORDINARY, CAP_DUMMY_TEXTURE, CAP_SURFACETEXTURE
    }

    public static VideoCapture createCapture(CaptureType type,
            int captureId, long nativeCap,
            Camera camera, VideoCaptureDeviceInfo.AndroidVideoCaptureDevice devInfo) {
        if (type == CaptureType.CAP_SURFACETEXTURE)
            return new VideoCaptureSurfaceTextureImpl(captureId, nativeCap, camera, devInfo);
        else if (type == CaptureType.CAP_DUMMY_TEXTURE)
            return new VideoCaptureDummyTextureImpl(captureId, nativeCap, camera, devInfo);
        else if (type == CaptureType.CAP_ORDINARY)
            return new VideoCapturePreviewCallbackImpl(captureId, nativeCap, camera, devInfo);
        // Reached only for a null type, since each of the three constants has its own branch, so
        // callers get null back.
        return null;
    }

    /**
     * The dummy texture capture that gets the looper of the thread the camera was opened on, which
     * it quits when destroyed; the other types ignore the looper.
     */
    public static VideoCapture createCapture(CaptureType type, int captureId, long nativeCap, Camera camera,
            VideoCaptureDeviceInfo.AndroidVideoCaptureDevice devInfo, Looper looper) {
        if (type == CaptureType.CAP_DUMMY_TEXTURE)
            return new VideoCaptureDummyTextureImpl(captureId, nativeCap, camera, devInfo, looper);
        return createCapture(type, captureId, nativeCap, camera, devInfo);
    }

    /**
     * No Camera or device description is passed, so this capture gets nothing but the native
     * pointer.
     */
    public static VideoCapture createCapture2(long nativeCap){
        return new Camera2VideoCaptureImpl(nativeCap);
    }

}
