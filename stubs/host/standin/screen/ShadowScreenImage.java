package standin.screen;

import android.media.Image;
import android.media.ImageReader;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.lang.reflect.Array;
import java.nio.ByteBuffer;

/**
 * Stands in for the pixels of the device's screen as an ImageReader's consumer gets them (registered in
 * robolectric.properties, with Robolectric's legacy ImageReader, whose images carry no pixels; its native
 * one on SDK 35 hands out images without end and without the posted pixels): an image acquired from a
 * reader whose surface shows a virtual display of {@link ShadowMediaProjection} has one RGBA plane holding
 * the last frame shown there.
 */
@Implements(className = "android.media.ImageReader$SurfaceImage", isInAndroidSdk = false)
public class ShadowScreenImage extends ShadowImageReader.ShadowSurfaceImage {
    @RealObject
    private Image image;

    @Implementation
    protected Object nativeCreatePlanes(int numPlanes, int hardwareBufferFormat, long usage) throws Exception {
        ImageReader reader = ReflectionHelpers.getField(image, "this$0");
        byte[] frame = ShadowMediaProjection.SHOWN.get(reader.getSurface());
        if (frame == null) {
            frame = new byte[reader.getWidth() * reader.getHeight() * 4];
        }
        Class<?> planeType = Class.forName("android.media.ImageReader$SurfaceImage$SurfacePlane");
        Object planes = Array.newInstance(planeType, 1);
        Array.set(planes, 0, ReflectionHelpers.callConstructor(planeType,
            ClassParameter.from(image.getClass(), image), ClassParameter.from(int.class, reader.getWidth() * 4),
            ClassParameter.from(int.class, 4), ClassParameter.from(ByteBuffer.class, ByteBuffer.wrap(frame.clone()))));
        return planes;
    }
}
