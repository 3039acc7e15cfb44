package com.huawei.media.video;

import android.content.Context;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.huawei.media.video.render.VideoRenderFactory;

/**
 * The engine's render views: the remote views the native side draws into by index, and the local
 * camera preview.
 */
public final class ViERenderer {
    /**
     * Slot 0 means "no surface", so views get the indexes 1..27 (the SDK tracks the same range).
     */
    private static final SurfaceView[] SURFACES = new SurfaceView[28];

    private static volatile boolean remoteRenderUseMediaCodecPreview = false;

    private static volatile SurfaceHolder localRenderer = null;

    private ViERenderer() {
    }

    /**
     * A remote view. With useMediaCodecPreview the decoder draws straight into the view's surface.
     */
    public static SurfaceView createRenderer(Context context, boolean useMediaCodecPreview) {
        remoteRenderUseMediaCodecPreview = useMediaCodecPreview;
        return VideoRenderFactory.createVideoRender(context, null, false, false);
    }

    public static boolean getRemoteRenderUseMediaCodecPreview() {
        return remoteRenderUseMediaCodecPreview;
    }

    /**
     * The view the camera preview is shown in; its holder is what getLocalRenderer returns.
     */
    public static SurfaceView createLocalRenderer(Context context) {
        SurfaceView view = new SurfaceView(context);
        localRenderer = view.getHolder();
        return view;
    }

    public static SurfaceHolder getLocalRenderer() {
        return localRenderer;
    }

    /**
     * The view's index, given it on first sight; 0 when every slot is taken.
     */
    public static synchronized int getIndexOfSurface(SurfaceView view) {
        int free = 0;
        for (int i = 1; i < SURFACES.length; i++) {
            if (SURFACES[i] == view) {
                return i;
            }
            if (free == 0 && SURFACES[i] == null) {
                free = i;
            }
        }
        if (free != 0) {
            SURFACES[free] = view;
        }
        return free;
    }

    public static synchronized Object getSurfaceFromIndex(int index) {
        return (index > 0 && index < SURFACES.length) ? SURFACES[index] : null;
    }

    public static synchronized void setSurfaceNullFromIndex(int index) {
        if (index > 0 && index < SURFACES.length) {
            SURFACES[index] = null;
        }
    }
}
