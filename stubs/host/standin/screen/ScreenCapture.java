package standin.screen;

import android.content.Intent;
import android.media.projection.IMediaProjection;
import android.media.projection.IMediaProjectionCallback;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;
import android.os.RemoteException;

/**
 * Stands in for the device's screen-capture service (MediaProjection): the projection token its
 * consent dialog hands back when the user allows the capture. The Intent of {@link #grant()} is the
 * result data of the dialog that MediaProjectionManager.createScreenCaptureIntent opens;
 * MediaProjectionManager.getMediaProjection(RESULT_OK, data) builds a working MediaProjection on
 * it, whose createVirtualDisplay gives a VirtualDisplay through the DisplayManager.
 */
public class ScreenCapture extends IMediaProjection.Stub {
    private IMediaProjectionCallback callback;

    private boolean valid = true;

    /**
     * The consent dialog's result data when the user allows the capture.
     */
    public static Intent grant() {
        Bundle extras = new Bundle();
        extras.putBinder(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, new ScreenCapture());
        return new Intent().putExtras(extras);
    }

    @Override
    public void start(IMediaProjectionCallback projectionCallback) {
        callback = projectionCallback;
    }

    @Override
    public void stop() throws RemoteException {
        valid = false;
        if (callback != null) {
            callback.onStop();
        }
    }

    @Override
    public boolean canProjectAudio() {
        return true;
    }

    @Override
    public boolean canProjectVideo() {
        return true;
    }

    @Override
    public boolean canProjectSecureVideo() {
        return false;
    }

    @Override
    public int applyVirtualDisplayFlags(int flags) {
        return flags;
    }

    @Override
    public void registerCallback(IMediaProjectionCallback projectionCallback) {
    }

    @Override
    public void unregisterCallback(IMediaProjectionCallback projectionCallback) {
    }

    @Override
    public android.app.ActivityOptions.LaunchCookie getLaunchCookie() {
        return null;
    }

    @Override
    public int getTaskId() {
        return -1;
    }

    @Override
    public void setLaunchCookie(android.app.ActivityOptions.LaunchCookie launchCookie) {
    }

    @Override
    public void setTaskId(int taskId) {
    }

    @Override
    public boolean isValid() {
        return valid;
    }

    @Override
    public void notifyVirtualDisplayCreated(int displayId) {
    }
}
