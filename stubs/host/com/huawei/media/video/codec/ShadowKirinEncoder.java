package com.huawei.media.video.codec;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.util.ReflectionHelpers;

import java.nio.ByteBuffer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Stands in for the video engine's native library (absent here) behind KirinEncoder's native sink
 * (registered in robolectric.properties): procEncodedStream reads the encoder's stream buffer, as the
 * engine does through JNI, and keeps each encoded frame.
 */
@Implements(KirinEncoder.class)
public class ShadowKirinEncoder {
    /**
     * One encoded frame as the engine got it.
     */
    public static final class EncodedFrame {
        public final long nativeObject;
        public final int width;
        public final int height;
        public final boolean isIframe;
        public final long timestamp;
        public final byte[] data;

        EncodedFrame(long nativeObject, int width, int height, boolean isIframe, long timestamp, byte[] data) {
            this.nativeObject = nativeObject;
            this.width = width;
            this.height = height;
            this.isIframe = isIframe;
            this.timestamp = timestamp;
            this.data = data;
        }
    }

    public static final BlockingQueue<EncodedFrame> ENCODED_FRAMES = new LinkedBlockingQueue<>();

    @RealObject
    private KirinEncoder realEncoder;

    @Implementation
    protected void procEncodedStream(long nativeObject, int width, int height, int length, boolean isIframe,
            long timestamp) {
        ByteBuffer stream = ReflectionHelpers.getField(realEncoder, "streamBuffer");
        byte[] data = new byte[length];
        stream.duplicate().get(data);
        ENCODED_FRAMES.add(new EncodedFrame(nativeObject, width, height, isIframe, timestamp, data));
    }

    @Resetter
    public static void reset() {
        ENCODED_FRAMES.clear();
    }
}
