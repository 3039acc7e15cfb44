/*
 * Turns the stored screen-capture intent into a MediaProjection on the RtcAdapterImpl reached
 * through the event handler, then calls setupScreenCapture. It returns early when no intent is
 * stored or the media projection service is unavailable, and setupScreenCapture is skipped in both
 * cases.
 */
package app.rtc.capture;

import android.media.projection.MediaProjectionManager;

import app.util.DeviceUtils;

import com.huawei.hwremotedesktop.rtc.RtcAdapterImpl;

public final class MediaProjectionStarter implements Runnable {

    public final RtcAdapterImpl.EngineEventHandler adapter;

    public MediaProjectionStarter(RtcAdapterImpl.EngineEventHandler outer) {
        adapter = outer;
    }

    @Override
    public final void run() {
        RtcAdapterImpl outer = adapter.rtcAdapter;
        if (outer.projectionIntent == null) {
            DeviceUtils.logRdError("RtcAdapterImpl", "mDataSource is null");
            return;
        }

        Object service = outer.context.getSystemService("media_projection");
        if (!(service instanceof MediaProjectionManager)) {
            return;
        }

        MediaProjectionManager manager = (MediaProjectionManager)service;
        // -1 is the value of Activity.RESULT_OK, the result code of a granted capture request.
        outer.mediaProjection = manager.getMediaProjection(-1, outer.projectionIntent);
        outer.setupScreenCapture();
    }
}
