package standin.screen;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.display.DisplayManagerGlobal;
import android.hardware.display.VirtualDisplay;
import android.hardware.display.VirtualDisplayConfig;
import android.media.projection.MediaProjection;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Stands in for the device's screen behind a MediaProjection (registered in robolectric.properties):
 * createVirtualDisplay makes the virtual display as the framework does, then, as the device's compositor,
 * shows the screen on it every {@link #FRAME_MS} ms of the main looper's clock while the display lives: a
 * light backdrop (the home screen) under the app's visible windows, leaving out secure ones (FLAG_SECURE) as
 * a device does, scaled to the display, posted to the display's surface, whose consumer (an ImageReader) gets
 * it as an RGBA image ({@link ShadowScreenImage}).
 * The windows show in full under Robolectric's native graphics mode; its legacy mode paints only their filled
 * rectangles.
 */
@Implements(MediaProjection.class)
public class ShadowMediaProjection {
    public static final long FRAME_MS = 200;

    public static final int BACKDROP = Color.LTGRAY;

    /**
     * The last frame (RGBA rows) shown on each display surface.
     */
    static final Map<Surface, byte[]> SHOWN = Collections.synchronizedMap(new WeakHashMap<>());

    @RealObject
    private MediaProjection realProjection;

    @Implementation
    protected VirtualDisplay createVirtualDisplay(VirtualDisplayConfig.Builder builder, VirtualDisplay.Callback callback,
        Handler handler) {
        VirtualDisplay display = reflector(ProjectionReflector.class, realProjection)
            .createVirtualDisplay(builder, callback, handler);
        if (display != null && display.getSurface() != null) {
            new Handler(Looper.getMainLooper()).post(new Refresh(display));
        }
        return display;
    }

    private static final class Refresh implements Runnable {
        private final VirtualDisplay display;

        Refresh(VirtualDisplay display) {
            this.display = display;
        }

        @Override
        public void run() {
            if (!display.getDisplay().isValid()) {
                return;
            }
            DisplayMetrics size = new DisplayMetrics();
            display.getDisplay().getRealMetrics(size);
            DisplayMetrics screen = new DisplayMetrics();
            DisplayManagerGlobal.getInstance().getRealDisplay(Display.DEFAULT_DISPLAY).getRealMetrics(screen);
            Bitmap frame = Bitmap.createBitmap(size.widthPixels, size.heightPixels, Bitmap.Config.ARGB_8888);
            frame.eraseColor(BACKDROP);
            Canvas canvas = new Canvas(frame);
            canvas.scale(size.widthPixels / (float) screen.widthPixels, size.heightPixels / (float) screen.heightPixels);
            WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
            for (String name : windows.getViewRootNames()) {
                View window = windows.getRootView(name);
                if (window != null && window.getVisibility() == View.VISIBLE && !secure(window)) {
                    int[] at = new int[2];
                    window.getLocationOnScreen(at);
                    canvas.save();
                    canvas.translate(at[0], at[1]);
                    window.draw(canvas);
                    canvas.restore();
                }
            }
            ByteBuffer pixels = ByteBuffer.allocate(frame.getByteCount());
            frame.copyPixelsToBuffer(pixels);
            Surface surface = display.getSurface();
            SHOWN.put(surface, pixels.array());
            surface.unlockCanvasAndPost(surface.lockCanvas(null));
            new Handler(Looper.getMainLooper()).postDelayed(this, FRAME_MS);
        }

        private static boolean secure(View window) {
            return window.getLayoutParams() instanceof WindowManager.LayoutParams
                && (((WindowManager.LayoutParams) window.getLayoutParams()).flags
                & WindowManager.LayoutParams.FLAG_SECURE) != 0;
        }
    }

    @ForType(MediaProjection.class)
    interface ProjectionReflector {
        @Direct
        VirtualDisplay createVirtualDisplay(VirtualDisplayConfig.Builder builder, VirtualDisplay.Callback callback,
            Handler handler);
    }
}
