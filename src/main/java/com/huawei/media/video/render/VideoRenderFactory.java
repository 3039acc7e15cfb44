/*
 * Chooses the render view: a GLES-based view when the encoder is remote, otherwise a plain
 * ViECustomSurfaceView. Callers receive a SurfaceView and must cast it to reach either type's own
 * methods.
 */
package com.huawei.media.video.render;

import android.content.Context;
import android.view.SurfaceView;

import com.huawei.media.video.LogUtils;

public class VideoRenderFactory {

    public static SurfaceView createVideoRender(Context context,
            VideoRenderSizeCallback callback,
            boolean bEncoderRemote,
            boolean debug) {
        SurfaceView surfaceView;
        if (bEncoderRemote) {
            surfaceView = new VideoRenderGLESImpl(context, callback, debug);
            return surfaceView;
        } else {
            // The size callback and debug flag are not passed on in this branch.
            surfaceView = new ViECustomSurfaceView(context);
            LogUtils.i("hme_engine_java[KirinDecoder]",
                    "create new surfaceView,surface:" + surfaceView.getHolder().getSurface());
            return surfaceView;
        }
    }
}
