/*
 * Exercises CameraView as the README's example uses it. start() puts a new CameraView into a fresh
 * layout, adds a callback that records preview start and the JPEG taken, and returns what the
 * view's start returns: false in the Camera1 tests, which then use a SurfaceView, and true on
 * camera2, which uses a TextureView. Camera1 tests register a camera with ShadowCamera and emit
 * the preview surface size by hand. Camera2 tests install StandInCameras and give the TextureView
 * a SurfaceTexture. waitFor then runs the main looper until the camera thread's callbacks have
 * arrived. The plain Application config keeps the app's own application class out of these tests.
 */
package com.pelvovel.goldcamera.camera2.cameraview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.camera2.CameraMetadata;
import android.media.CamcorderProfile;
import android.os.Looper;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;

import java.io.File;
import java.time.Duration;

import stubs.camera.StandInCameras;

/** The README's CameraView example, on each back end. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CameraViewTest {
    /**
     * JUnit builds a new instance for each test, so every test gets its own activity and fresh
     * fields.
     */
    private Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private CameraView cameraView;
    private byte[] photo;
    /**
     * Tests reset this before a change so that waiting for it waits for the next preview start.
     */
    private boolean previewStarted;

    /** ShadowCamera keeps its cameras between tests. */
    @After
    public void removeCamera1() {
        // ShadowCamera's camera list is static, so without clearing it a camera added in one test
        // would still be there in the next.
        ShadowCamera.clearCameraInfo();
    }

    /** The example up to start(): a CameraView in the layout, with a callback. */
    private boolean start() {
        cameraView = new CameraView(activity);
        FrameLayout layout = new FrameLayout(activity);
        layout.addView(cameraView);
        activity.setContentView(layout);
        cameraView.addCallback(new CameraView.Callback() {
            @Override
            public void onPreviewStarted(CameraView view) {
                previewStarted = true;
            }

            @Override
            public void onPictureTaken(CameraView view, byte[] jpeg) {
                photo = jpeg;
            }
        });
        // The caller asserts which back end opened from this result.
        return cameraView.start();
    }

    private <T extends View> T preview(Class<T> type) {
        // Only direct children are searched; finding none fails the test with the type's name.
        for (int i = 0; i < cameraView.getChildCount(); i++) {
            if (type.isInstance(cameraView.getChildAt(i))) {
                return type.cast(cameraView.getChildAt(i));
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    /** Runs the main looper while the stand-in camera's thread works, up to 10 s. */
    private void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        // At most 1000 rounds of idling plus 10 ms sleep, about 10 s; the assert after the loop
        // fails the test if the condition never held.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    private void assertPhoto(int width, int height) {
        assertNotNull(photo);
        BitmapFactory.Options size = new BitmapFactory.Options();
        // With bounds-only decoding, the JPEG's width and height are read without building a
        // bitmap; comparing them as one "WxH" string shows both in a failure.
        size.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(photo, 0, photo.length, size);
        assertEquals(width + "x" + height, size.outWidth + "x" + size.outHeight);
    }

    @Test
    public void camera1TakesAPictureOnRobolectricsCamera() throws Exception {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = 90;
        ShadowCamera.addCameraInfo(0, back);

        // No camera2 camera, so the view falls back to Camera1 on a SurfaceView.
        assertFalse(start());
        // Emitting the surface change tells the Camera1 back end its preview surface is ready;
        // only then is the camera open.
        shadowOf(preview(SurfaceView.class)).getFakeSurfaceHolder().emitSurfaceChanged(PixelFormat.RGBX_8888, 480, 640);
        assertTrue(cameraView.isCameraOpened());

        cameraView.takePicture();
        // The photo's size, 800x600, does not follow from the 480x640 surface given above.
        assertPhoto(800, 600);
        cameraView.stop();
        assertFalse(cameraView.isCameraOpened());
    }

    /** Starts on the stand-in camera2 device and waits for the preview. */
    private void startCamera2() throws InterruptedException {
        StandInCameras.install(activity);

        assertTrue(start());
        TextureView textureView = preview(TextureView.class);
        SurfaceTexture surfaceTexture = new SurfaceTexture(false);
        textureView.setSurfaceTexture(surfaceTexture);
        // The listener is called by hand with a 1080x1440 surface, since no real texture becomes
        // available here.
        textureView.getSurfaceTextureListener().onSurfaceTextureAvailable(surfaceTexture, 1080, 1440);
        waitFor(() -> previewStarted);
        // The preview runs a moment before anything is tapped: its first frames arrive.
        long firstFrames = System.currentTimeMillis() + 200;
        waitFor(() -> System.currentTimeMillis() > firstFrames);
    }

    @Test
    public void camera2TakesAPictureOnTheStandInCamera() throws Exception {
        startCamera2();

        cameraView.takePicture();
        waitFor(() -> photo != null);
        // The photo comes out 1440x1080, width and height swapped against the surface size given
        // above.
        assertPhoto(1440, 1080);
        cameraView.stop();
        assertFalse(cameraView.isCameraOpened());
    }

    @Test
    public void camera2KeepsAutoFocusOffAndTheChosenEffectAndSceneModeOverNewSessions() throws Exception {
        startCamera2();
        cameraView.setAutoFocus(false);
        assertFalse(cameraView.getAutoFocus());

        previewStarted = false;
        // Effect and scene mode are passed as the string forms of CameraMetadata constants; each
        // change starts a new session, so the test waits for the preview to start again each time.
        cameraView.setEffect(String.valueOf(CameraMetadata.CONTROL_EFFECT_MODE_MONO));
        waitFor(() -> previewStarted);
        previewStarted = false;
        cameraView.setMode(String.valueOf(CameraMetadata.CONTROL_SCENE_MODE_NIGHT));
        waitFor(() -> previewStarted);
        // After two new sessions, auto focus is still off and the last applied effect and mode are
        // the ones chosen.
        assertFalse(cameraView.getAutoFocus());
        assertEquals(String.valueOf(CameraMetadata.CONTROL_EFFECT_MODE_MONO), cameraView.getLastAppliedEffect());
        assertEquals(String.valueOf(CameraMetadata.CONTROL_SCENE_MODE_NIGHT), cameraView.getLastAppliedMode());
    }

    @Test
    public void camera1StopsARecordingStoppedWithinASecondTwice() throws Exception {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        // A 480P profile for camera 0 gives the recorder a profile to use; without one recording
        // has nothing to configure from.
        ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_480P,
                ShadowCamcorderProfile.createProfile(0, CamcorderProfile.QUALITY_480P, 2, 2, 2_000_000, 30, 640, 480, 3, 96_000, 44_100, 1));
        assertFalse(start());
        shadowOf(preview(SurfaceView.class)).getFakeSurfaceHolder().emitSurfaceChanged(PixelFormat.RGBX_8888, 480, 640);
        // The stand-in camera lists no video sizes; a device's does.
        cameraView.getCameraParameters().set("video-size-values", "640x480");

        cameraView.startRecordingVideo(new File(activity.getCacheDir(), "clip.mp4").getPath(), 0, 0, 90, false);
        // idleFor advances the looper's clock by 100 ms without real waiting, so the first stop
        // comes well within a second of the start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        cameraView.stopRecordingVideo();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // The second stop comes after recording has already been stopped; the camera must still be
        // open afterwards.
        cameraView.stopRecordingVideo();
        assertTrue(cameraView.isCameraOpened());
    }
}
