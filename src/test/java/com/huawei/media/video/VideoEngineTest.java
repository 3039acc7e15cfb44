/*
 * Drives the video engine's capture, encoder and renderer classes under Robolectric and checks
 * what reaches the engine's side through ShadowJNIBridge and ShadowKirinEncoder. The Camera1 test
 * registers a shadow camera, allocates a capture on it and feeds preview callbacks by hand. The
 * Camera2 test runs session setup on the capture's own handler looper, and idles or pauses that
 * looper to order its callbacks against start and stop calls. The encoder test retries onFrame
 * until the codec frees an input buffer, then takes the encoded frame from a blocking queue. The
 * renderer test checks the static index table that ViERenderer keeps for its surfaces.
 */
package com.huawei.media.video;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraManager;
import android.view.SurfaceView;

import com.huawei.media.video.capture.Camera2VideoCaptureImpl;
import com.huawei.media.video.capture.VideoCaptureBase;
import com.huawei.media.video.capture.VideoCaptureDevInfoCameraImpl;
import com.huawei.media.video.capture.VideoCaptureFactory;
import com.huawei.media.video.codec.KirinEncoder;
import com.huawei.media.video.codec.ShadowKirinEncoder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/**
 * The video engine's Java side driven as its native library drives it, with the native library's
 * part played by ShadowJNIBridge and ShadowKirinEncoder. The engine needs none of the app, so a
 * plain Application hosts it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class VideoEngineTest {
    /**
     * Robolectric's application context, which the device list, the camera service and renderer
     * creation all take.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * One front camera with orientation 270 is registered at id 0, so the device list has exactly
     * one entry and that orientation reads back. A 320×240 NV21 preview frame is 320*240*3/2 =
     * 115200 bytes. Its first and last bytes are marked so the array compare catches a truncated
     * or shifted copy.
     */
    @Test
    public void cameraPreviewFrameReachesTheEngine() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        info.orientation = 270;
        ShadowCamera.addCameraInfo(0, info);
        VideoCaptureDeviceInfo devices = VideoCaptureDevInfoCameraImpl.createVideoCaptureDeviceInfoAndroid(0, context);
        assertEquals(1, devices.numberOfDevices());
        String name = devices.getDeviceUniqueName(0);
        assertEquals(270, devices.getOrientation(name));

        // 102: the capture that listens to the preview through a texture, on the camera's own looper
        VideoCapture capture = devices.allocateCamera(0, 42L, 102, name);
        // startCapture returns 0 on success, and the size it is given decides which preview
        // buffers count as the capture's own.
        assertEquals(0, capture.startCapture(320, 240, 15, ImageFormat.NV21));
        byte[] frame = new byte[320 * 240 * 3 / 2];
        frame[0] = 7;
        frame[frame.length - 1] = 9;
        // invokePreviewCallback calls the callback the capture registered on its Camera, as if the
        // camera had delivered the frame.
        shadowOf(((VideoCaptureBase) capture).camera).invokePreviewCallback(frame);
        // a frame of another size is not the capture's and is dropped
        shadowOf(((VideoCaptureBase) capture).camera).invokePreviewCallback(new byte[100]);

        // Only the full-size frame is forwarded, so exactly one record arrives, tagged with the
        // native context 42 that was passed to allocateCamera.
        assertEquals(1, ShadowJNIBridge.CAMERA_FRAMES.size());
        ShadowJNIBridge.CameraFrame got = ShadowJNIBridge.CAMERA_FRAMES.get(0);
        assertEquals(42L, got.nativeContext);
        assertEquals(12, got.format);
        assertArrayEquals(frame, got.data);
        assertEquals(0, capture.destroyCapture());
    }

    /**
     * A camera "0" with default characteristics is registered with the shadow CameraManager so
     * that initCapture can open it. mCameraDevice is already set when initCapture returns, but
     * session creation runs on mHandler's looper and only moves on when that looper is idled.
     */
    @Test
    public void camera2CaptureRestartsStopsAndIsDestroyedAsTheEngineAsks() {
        CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        shadowOf(manager).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics());
        Camera2VideoCaptureImpl capture = (Camera2VideoCaptureImpl) VideoCaptureFactory.createCapture2(42L);
        assertEquals(0, capture.initCapture(0, context));
        assertNotNull(capture.mCameraDevice);
        ShadowLooper cameraLooper = shadowOf(capture.mHandler.getLooper());

        // The session is read only after idle() has run the queued callbacks on the camera looper.
        assertEquals(0, capture.startCapture(320, 240, 15, 0));
        cameraLooper.idle();
        CameraCaptureSession first = capture.mCaptureSession;
        assertNotNull(first);
        // a start with a new size and no stop between makes a session on the new reader
        assertEquals(0, capture.startCapture(640, 480, 15, 0));
        cameraLooper.idle();
        assertNotSame(first, capture.mCaptureSession);
        // The image reader is rebuilt at the new width, and its surface is among the outputs the
        // new session uses.
        assertEquals(640, capture.mImageReader.getWidth());
        assertTrue(capture.outputSurfaceList.contains(capture.mImageReader.getSurface()));

        // a stop that comes before the session is configured leaves none running
        assertEquals(0, capture.stopCapture());
        // Pausing the camera looper holds back the session callbacks, so the stop below is handled
        // before the session that the start asked for is configured. idle() then runs those
        // callbacks, and the test checks that no session is left.
        cameraLooper.pause();
        assertEquals(0, capture.startCapture(320, 240, 15, 0));
        assertEquals(0, capture.stopCapture());
        cameraLooper.idle();
        assertNull(capture.mCaptureSession);
        // unPause returns the camera looper to normal running before the capture is destroyed.
        cameraLooper.unPause();

        // A second destroyCapture still returns 0, so destroying twice is accepted.
        assertEquals(0, capture.destroyCapture());
        assertEquals(0, capture.destroyCapture());
    }

    /**
     * The encoder is built with native object 0x5151, and init at 16×16 takes the path without GL,
     * the buffer mode of the test's name.
     */
    @Test
    public void bufferModeEncoderHandsEncodedFrameToTheEngine() throws Exception {
        KirinEncoder encoder = new KirinEncoder(0x5151L, 1);
        assertEquals(0, encoder.init(0, 16, 16, 500, 30, 66, 0, false, 0, false, false));
        assertFalse(encoder.isUsingGl());
        // The Y plane is 16*16 = 256 bytes and the UV array is half that, 128, so onFrame gets 384
        // bytes. The first Y byte and the last UV byte are marked to catch a misplaced copy.
        byte[] y = new byte[16 * 16];
        byte[] uv = new byte[16 * 16 / 2];
        y[0] = 1;
        uv[uv.length - 1] = 2;
        // input buffers come free on the codec's callback thread
        int result = -1;
        // onFrame returns -1 while no input buffer is free. The loop retries every 10 ms for up to
        // 200 tries, about 2 s, and stops at the first other result.
        for (int i = 0; i < 200 && result == -1; i++) {
            result = encoder.onFrame(y, uv, y.length + uv.length, 3000L, 0);
            if (result == -1) {
                Thread.sleep(10);
            }
        }
        assertEquals(0, result);

        // Encoded frames come out on the codec's thread, so the queue is polled with a 5 s
        // timeout, and a null result means none arrived.
        ShadowKirinEncoder.EncodedFrame got = ShadowKirinEncoder.ENCODED_FRAMES.poll(5, TimeUnit.SECONDS);
        assertNotNull(got);
        // The frame carries the native object given to the constructor, the 16×16 size and the
        // timestamp 3000 given to onFrame.
        assertEquals(0x5151L, got.nativeObject);
        assertEquals(16, got.width);
        assertEquals(16, got.height);
        assertEquals(3000L, got.timestamp);
        assertFalse(got.isIframe);
        // the host's codec passes the frame through unchanged
        byte[] expected = new byte[y.length + uv.length];
        System.arraycopy(y, 0, expected, 0, y.length);
        System.arraycopy(uv, 0, expected, y.length, uv.length);
        assertArrayEquals(expected, got.data);
        encoder.uninit();
    }

    /**
     * Creating renderers with true also makes getRemoteRenderUseMediaCodecPreview report true.
     * Each surface gets its own positive index, a second lookup by surface gives the same index,
     * and a lookup by index gives back the same object.
     */
    @Test
    public void renderersAreKeptByIndexAsTheSdkAsks() {
        SurfaceView first = ViERenderer.createRenderer(context, true);
        SurfaceView second = ViERenderer.createRenderer(context, true);
        assertTrue(ViERenderer.getRemoteRenderUseMediaCodecPreview());

        int firstIndex = ViERenderer.getIndexOfSurface(first);
        int secondIndex = ViERenderer.getIndexOfSurface(second);
        assertTrue(firstIndex > 0);
        assertTrue(secondIndex > 0);
        assertNotEquals(firstIndex, secondIndex);
        assertEquals(firstIndex, ViERenderer.getIndexOfSurface(first));
        assertSame(second, (SurfaceView) ViERenderer.getSurfaceFromIndex(secondIndex));

        // Clearing one index empties only that slot, and index 0 yields null.
        ViERenderer.setSurfaceNullFromIndex(firstIndex);
        assertNull(ViERenderer.getSurfaceFromIndex(firstIndex));
        assertSame(second, ViERenderer.getSurfaceFromIndex(secondIndex));
        assertNull(ViERenderer.getSurfaceFromIndex(0));
    }
}
