package com.pelvovel.goldcamera.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.MeteringRectangle;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Size;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextSwitcher;
import android.widget.TextView;

import com.pelvovel.cameraplus.sdk.user.User;
import com.pelvovel.goldcamera.GoldCamera;
import com.pelvovel.goldcamera.camera.AutoFitSurfaceView;
import com.pelvovel.goldcamera.camera.CameraConfig;
import com.pelvovel.goldcamera.root.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import stubs.camera.StandInCameras;
import stubs.server.StubServer;

/**
 * The camera screen's jobs, reached as a returning user reaches them: the launcher (terms accepted, permissions
 * granted) hands on to the camera screen, on the stand-in camera and the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraScreenTest {
    private StubServer server;
    private ActivityController<ActivityCamera> controller;
    private ActivityCamera camera;

    @Before
    public void startServer() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        server = StubServer.start(18080, 0, new File("stubs/server/data"));
    }

    @After
    public void stop() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        server.stop();
    }

    /**
     * The launcher, with the given extras, hands on to the camera screen, whose preview then runs. A returning user
     * has seen the onboarding and the hints.
     */
    private void startCamera(Intent launch, boolean firstUse) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        if (!firstUse) {
            app.getSharedPreferences("PREF_USER_INFO", 0).edit().putBoolean("shouldShowOnboarding", false)
                    .putBoolean("shouldShowIntroFirstTime", false).putBoolean("shouldShowIntroHintSecondTime", false)
                    .putBoolean("shouldShowIntroHintFirstTime", false).commit();
        }
        StandInCameras.install(app);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.RECORD_AUDIO);
        User user = GoldCamera.getInstance().getUserRepository().getUser();
        user.setAcceptPermissionTerms(true);
        GoldCamera.getInstance().getUserRepository().updateUser(user);
        ActivityLaunch launcher = Robolectric.buildActivity(ActivityLaunch.class, launch).setup().get();
        idle();
        Intent next = shadowOf(launcher).getNextStartedActivity();
        assertEquals(ActivityCamera.class.getName(), next.getComponent().getClassName());
        controller = Robolectric.buildActivity(ActivityCamera.class, next).setup();
        camera = controller.get();
        waitFor(() -> request() != null);
    }

    private void startCamera() throws Exception {
        startCamera(new Intent(RuntimeEnvironment.getApplication(), ActivityLaunch.class), false);
    }

    private Object resources() {
        return ReflectionHelpers.getField(ReflectionHelpers.getField(camera, "previewController"), "context");
    }

    private CameraDevice device() {
        return ReflectionHelpers.callInstanceMethod(
                ReflectionHelpers.callInstanceMethod(resources(), "getCameraController"), "getDevice");
    }

    /**
     * The repeating request the camera runs now, or null. Like a device, it gives the preview surface the size the
     * app asks for.
     */
    private CaptureRequest request() {
        Object resources = resources();
        CameraConfig config = ReflectionHelpers.callInstanceMethod(resources, "getVideoConfig");
        Size size = ReflectionHelpers.callInstanceMethod(resources, "getSize");
        if (config != null && !config.getBestSize().equals(size)) {
            AutoFitSurfaceView view = camera.findViewById(R.id.autofitsurfaceview_camera_preview);
            shadowOf(view).getFakeSurfaceHolder().emitSurfaceChanged(PixelFormat.RGBX_8888,
                    config.getBestSize().getWidth(), config.getBestSize().getHeight());
        }
        CameraCaptureSession session = ReflectionHelpers.callInstanceMethod(
                ReflectionHelpers.callInstanceMethod(resources, "getSessionController"), "getSession");
        Object repeating = session == null ? null : ReflectionHelpers.getField(Shadow.extract(session), "repeating");
        return repeating == null ? null : ReflectionHelpers.getField(repeating, "request");
    }

    /** Waits until the running request holds the value. */
    private <T> void waitForRequest(CaptureRequest.Key<T> key, T value) throws InterruptedException {
        waitFor(() -> request() != null && value.equals(request().get(key)));
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper while the camera and server threads work, up to 10 s. */
    private void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            idle();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    private View topBar(int id) {
        return camera.findViewById(R.id.topBarFragment).findViewById(id);
    }

    private View bottomBar(int id) {
        return camera.findViewById(R.id.bottomBarFragment).findViewById(id);
    }

    private void click(View view) {
        assertTrue(view.performClick());
        idle();
    }

    private void touch(int action, float... xy) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[xy.length / 2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xy.length / 2];
        for (int i = 0; i < properties.length; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        long now = SystemClock.uptimeMillis();
        camera.dispatchTouchEvent(MotionEvent.obtain(now, now, action, properties.length, properties, coords,
                0, 0, 1, 1, 0, 0, 0, 0));
        idle();
    }

    @Test
    public void previewStartsOnTheBackCameraAndFlipTurnsToTheFront() throws Exception {
        startCamera();
        assertEquals(StandInCameras.BACK, device().getId());

        click(bottomBar(R.id.toggleButton));
        waitFor(() -> device() != null && StandInCameras.FRONT.equals(device().getId()) && request() != null);
    }

    @Test
    public void flashCyclesAutoOnOffInPhotoAndOnOffInVideoAndHdrReachesTheRequest() throws Exception {
        startCamera();
        waitForRequest(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH);
        click(topBar(R.id.flashButton));
        waitForRequest(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON_ALWAYS_FLASH);
        click(topBar(R.id.flashButton));
        waitForRequest(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
        click(topBar(R.id.flashButton));
        waitForRequest(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH);

        click(topBar(R.id.hdrButton));
        waitForRequest(CaptureRequest.CONTROL_SCENE_MODE, CaptureRequest.CONTROL_SCENE_MODE_HDR);

        click(bottomBar(R.id.imagebutton_bottombar_videomode));
        waitForRequest(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO);
        assertEquals(CaptureRequest.FLASH_MODE_OFF, (int) request().get(CaptureRequest.FLASH_MODE));
        click(topBar(R.id.flashButton));
        waitForRequest(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_TORCH);
        click(topBar(R.id.flashButton));
        waitForRequest(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF);

        click(bottomBar(R.id.imagebutton_bottombar_cameramode));
        waitForRequest(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH);
    }

    @Test
    public void effectAndSceneModeDialogsListTheCamerasValuesAndApplyTheChoice() throws Exception {
        startCamera();
        click(topBar(R.id.effectButton));
        AlertDialog effects = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(5, effects.getListView().getCount());
        assertEquals("Sepia", effects.getListView().getItemAtPosition(3));
        shadowOf(effects).clickOnItem(3);
        waitForRequest(CaptureRequest.CONTROL_EFFECT_MODE, CaptureRequest.CONTROL_EFFECT_MODE_SEPIA);

        click(topBar(R.id.modeButton));
        AlertDialog modes = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(6, modes.getListView().getCount());
        int night = -1;
        for (int i = 0; i < 6; i++) {
            if ("Night".equals(modes.getListView().getItemAtPosition(i))) {
                night = i;
            }
        }
        shadowOf(modes).clickOnItem(night);
        waitForRequest(CaptureRequest.CONTROL_SCENE_MODE, CaptureRequest.CONTROL_SCENE_MODE_NIGHT);
        assertEquals(CaptureRequest.CONTROL_MODE_USE_SCENE_MODE, (int) request().get(CaptureRequest.CONTROL_MODE));
    }

    @Test
    public void pinchZoomCropsTheSensorAndTapFocusesWithASquare() throws Exception {
        startCamera();
        touch(MotionEvent.ACTION_DOWN, 100, 200);
        touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 200, 150, 250);
        for (int i = 1; i <= 5; i++) {
            touch(MotionEvent.ACTION_MOVE, 100 - 10 * i, 200 - 10 * i, 150 + 10 * i, 250 + 10 * i);
        }
        touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 50, 150, 200, 300);
        touch(MotionEvent.ACTION_UP, 50, 150);
        // five steps of 0.05 from 1x: 1.25x of the 4000x3000 array
        waitForRequest(CaptureRequest.SCALER_CROP_REGION, new Rect(400, 300, 3600, 2700));

        touch(MotionEvent.ACTION_DOWN, 160, 200);
        touch(MotionEvent.ACTION_UP, 160, 200);
        waitFor(() -> request().get(CaptureRequest.CONTROL_AF_REGIONS) != null);
        MeteringRectangle region = request().get(CaptureRequest.CONTROL_AF_REGIONS)[0];
        assertEquals(CaptureRequest.CONTROL_AF_MODE_AUTO, (int) request().get(CaptureRequest.CONTROL_AF_MODE));
        assertTrue(region.getWidth() > 0);
        Object drawing = camera.findViewById(R.id.drawingViewCameraUtil);
        assertTrue(ReflectionHelpers.<Boolean>getField(drawing, "focusActive"));
        Rect square = ReflectionHelpers.getField(drawing, "focusRect");
        assertEquals(square.width(), square.height());
    }

    /** Robolectric's ViewAnimator keeps its own current child, so the text shown is read off both children. */
    private String shown(TextSwitcher switcher) {
        return ((TextView) switcher.getChildAt(0)).getText() + "" + ((TextView) switcher.getChildAt(1)).getText();
    }

    @Test
    public void selfTimerCyclesTwoFiveTenSecondsAndCountsDown() throws Exception {
        startCamera();
        ImageButton timer = (ImageButton) topBar(R.id.timerButton);
        int[] icons = {R.drawable.timer_two_sec, R.drawable.timer_five_sec, R.drawable.timer_ten_sec, R.drawable.timer_off,
                R.drawable.timer_two_sec};
        for (int icon : icons) {
            click(timer);
            assertEquals(icon, shadowOf(timer.getDrawable()).getCreatedFromResId());
        }
        click(bottomBar(R.id.cameraButton));
        TextSwitcher countdown = camera.findViewById(R.id.textSwitcherCameraTimer);
        assertEquals(View.VISIBLE, countdown.getVisibility());
        assertEquals("2", shown(countdown));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.VISIBLE, countdown.getVisibility());
        assertEquals("1", shown(countdown));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(View.GONE, countdown.getVisibility());
    }

    @Test
    public void buttonsTurnWithTheDevice() throws Exception {
        startCamera();
        Object orientationListener = ReflectionHelpers.getField(camera, "orientationListener");
        ReflectionHelpers.callInstanceMethod(orientationListener, "onOrientationChanged",
                ReflectionHelpers.ClassParameter.from(int.class, 270));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(90f, topBar(R.id.flashButton).getRotation(), 0.01f);
        assertEquals(90f, bottomBar(R.id.cameraButton).getRotation(), 0.01f);
        assertEquals(90f, bottomBar(R.id.filterButtonContainer).getRotation(), 0.01f);
    }
}
