package com.pelvovel.goldcamera.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.Rect;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.MeteringRectangle;
import android.provider.Settings;
import android.widget.PopupWindow;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextSwitcher;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.pelvovel.cameraplus.sdk.user.User;
import com.pelvovel.goldcamera.GoldCamera;
import com.pelvovel.goldcamera.ar.ARController;
import com.pelvovel.goldcamera.ar.MainActivity;
import com.pelvovel.goldcamera.cameratopbar.FlashController;
import com.pelvovel.goldcamera.cameratopbar.TopBarViewModel;
import com.pelvovel.goldcamera.checkinmenu.CheckinMenuViewModel;
import com.pelvovel.goldcamera.common.BundleLaunchKey;
import com.pelvovel.goldcamera.onboarding.OnboardingViewModel;
import com.pelvovel.goldcamera.framepager.FramePage;
import com.pelvovel.goldcamera.framepager.FramePagerViewModel;
import com.pelvovel.goldcamera.framepager.StickerFramePage;
import com.pelvovel.goldcamera.root.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import ai.deepar.ar.DeepAR;
import stubs.camera.StandInCameras;
import stubs.server.StubServer;

/**
 * The camera screen's jobs, reached as a returning user reaches them: the launcher (terms accepted, permissions
 * granted) hands on to the camera screen, on the stand-in camera and the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = StartApp.DeviceSurface.class)
public class CameraScreenTest {
    private StubServer server;
    private ServerSocket slowServer;
    private ActivityController<ActivityCamera> controller;
    private ActivityCamera camera;
    private boolean firstUse;
    private boolean locationGranted = true;

    @Before
    public void startServer() throws Exception {
        // AndroidViewModels come from a factory kept for the process; each test has its own Application
        ReflectionHelpers.setStaticField(ViewModelProvider.AndroidViewModelFactory.class, "sInstance", null);
        server = StubServer.start(18080, 0, new File("stubs/server/data"));
    }

    @After
    public void stop() throws Exception {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        if (slowServer != null) {
            slowServer.close();
        } else {
            server.stop();
        }
    }

    /**
     * The launcher, with the given extras, hands on to the camera screen, whose preview then runs. A returning user
     * has seen the onboarding and the hints.
     */
    @SuppressWarnings("unchecked")
    private void startCamera(Bundle launchExtras) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        if (!firstUse) {
            app.getSharedPreferences("PREF_USER_INFO", 0).edit().putBoolean("shouldShowOnboarding", false)
                    .putBoolean("shouldShowIntroFirstTime", false).putBoolean("shouldShowIntroHintSecondTime", false)
                    .putBoolean("shouldShowIntroHintFirstTime", false).commit();
        }
        app.getSharedPreferences("AppIntro", 0).edit().putBoolean("Camera Permission", true)
                .putBoolean("Storage Permission", true).putBoolean("Location Permission", true).commit();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.RECORD_AUDIO);
        if (locationGranted) {
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        }
        User user = GoldCamera.getInstance().getUserRepository().getUser();
        user.setAcceptPermissionTerms(true);
        GoldCamera.getInstance().getUserRepository().updateUser(user);
        controller = (ActivityController<ActivityCamera>) StartApp.follow(StartApp.launch(launchExtras));
        camera = controller.get();
        waitFor(() -> request() != null);
    }

    private void openCamera(Intent intent) throws InterruptedException {
        controller = Robolectric.buildActivity(ActivityCamera.class, intent).setup();
        camera = controller.get();
        waitFor(() -> request() != null);
    }

    private void startCamera() throws Exception {
        startCamera(null);
    }

    private Object resources() {
        return resources(camera);
    }

    private static Object resources(android.app.Activity screen) {
        return ReflectionHelpers.getField(ReflectionHelpers.getField(screen, "previewController"), "context");
    }

    private CameraDevice device() {
        return device(camera);
    }

    private static CameraDevice device(android.app.Activity screen) {
        return ReflectionHelpers.callInstanceMethod(
                ReflectionHelpers.callInstanceMethod(resources(screen), "getCameraController"), "getDevice");
    }

    /** The repeating request the camera runs now, or null. */
    private CaptureRequest request() {
        CameraCaptureSession session = ReflectionHelpers.callInstanceMethod(
                ReflectionHelpers.callInstanceMethod(resources(), "getSessionController"), "getSession");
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

    /** Runs the main looper while the camera and server threads work, up to 30 s. */
    private void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 3000 && !done.getAsBoolean(); i++) {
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
        waitFor(() -> request() != null && device() != null && StandInCameras.FRONT.equals(device().getId()));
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
        // the switch ends with the flash off, on the screen and in the video request
        TopBarViewModel topBar = androidx.lifecycle.ViewModelProviders.of(camera).get(TopBarViewModel.class);
        waitFor(() -> topBar.getFlashState().getValue() == FlashController.State.OFF && request() != null
                && request().get(CaptureRequest.CONTROL_AF_MODE) == CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO);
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

    /** A GPS fix, as the device's location service gives it. */
    private void locate(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(5);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) camera.getSystemService(android.content.Context.LOCATION_SERVICE)).simulateLocation(location);
        idle();
    }

    private FramePagerViewModel pager() {
        return androidx.lifecycle.ViewModelProviders.of(camera).get(FramePagerViewModel.class);
    }

    private CheckinMenuViewModel menu() {
        return androidx.lifecycle.ViewModelProviders.of(camera).get(CheckinMenuViewModel.class);
    }

    private ListView menuList() {
        Fragment fragment = camera.getSupportFragmentManager().findFragmentByTag("checkinMenu");
        return fragment.getView().findViewById(R.id.menuListView);
    }

    /** The name and distance rows the place menu shows. */
    private List<String> menuRows() {
        ListView list = menuList();
        List<String> rows = new ArrayList<>();
        for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            rows.add(((TextView) row.findViewById(R.id.nameTextView)).getText() + " "
                    + ((TextView) row.findViewById(R.id.distanceTextView)).getText());
        }
        return rows;
    }

    private void tapMenuRow(String name) {
        ListView list = menuList();
        int position = list.getHeaderViewsCount() + menuRows().indexOf(name);
        assertTrue(list.performItemClick(list.getAdapter().getView(position, null, list), position, position));
        idle();
    }

    private FramePage.FrameType currentPage() {
        FramePage page = pager().getCurrentPage().getValue();
        return page == null ? null : page.getFrameType();
    }

    @Test
    public void placeMenuListsNearbyPlacesAndAChosenPlaceLoadsItsFramesToSwipeAndMove() throws Exception {
        startCamera();
        // the first check-in, before a fix, selects the two global frames: the badge counts them
        TextView badge = (TextView) bottomBar(R.id.badgeTextView);
        waitFor(() -> badge.getVisibility() == View.VISIBLE && badge.getText().toString().equals("2"));

        locate(52.516275, 13.377704);
        click(bottomBar(R.id.filterButton));
        assertTrue(menu().isMenuVisible().getValue());
        assertEquals(View.GONE, badge.getVisibility());
        waitFor(() -> menuRows().contains("Museum Island 1.02 miles"));
        assertTrue(menuRows().toString(), menuRows().contains("Brandenburg Gate 0.00 miles"));
        // the fix's check-in reloads the global frames; the user taps once they are in
        idle();
        waitFor(() -> Boolean.TRUE.equals(pager().areAllPagesProcessed().getValue()));

        tapMenuRow("Museum Island 1.02 miles");
        waitFor(() -> currentPage() == FramePage.FrameType.IMAGE);
        assertEquals(false, menu().isMenuVisible().getValue());
        assertEquals(1021, pager().getCurrentPage().getValue().getFrame().getFrameInfo().getId());

        waitFor(() -> pager().getPages().getValue().size() == 6);
        RecyclerView frames = camera.findViewById(R.id.frameRecyclerView);
        frames.scrollBy(frames.getWidth(), 0);
        waitFor(() -> currentPage() == FramePage.FrameType.STICKER);
        StickerFramePage sticker = (StickerFramePage) pager().getCurrentPage().getValue();
        assertEquals(1022, sticker.getFrame().getFrameInfo().getId());

        // drag the sticker with one finger, then turn and spread it with two
        View motion = frames.findViewHolderForAdapterPosition(pager().getCurrentIndex().getValue())
                .itemView.findViewById(R.id.motionView);
        waitFor(() -> ReflectionHelpers.getField(motion, "entity") != null);
        android.graphics.PointF center = ReflectionHelpers.callInstanceMethod(
                ReflectionHelpers.getField(motion, "entity"), "absoluteCenter");
        int[] at = new int[2];
        motion.getLocationInWindow(at);
        float x = at[0] + center.x, y = at[1] + center.y, startX = sticker.getX(), startY = sticker.getY();
        touch(MotionEvent.ACTION_DOWN, x, y);
        for (int i = 1; i <= 3; i++) {
            touch(MotionEvent.ACTION_MOVE, x + 10 * i, y + 10 * i);
        }
        touch(MotionEvent.ACTION_UP, x + 30, y + 30);
        assertTrue(sticker.getX() > startX && sticker.getY() > startY);
        float size = sticker.getScale(), turn = sticker.getRotation();
        x += 30;
        y += 30;
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x, y, x - 100, y);
        for (int i = 1; i <= 6; i++) {
            touch(MotionEvent.ACTION_MOVE, x + 8 * i, y - 6 * i, x - 100 - 8 * i, y + 6 * i);
        }
        touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x + 48, y - 36, x - 148, y + 36);
        touch(MotionEvent.ACTION_UP, x + 48, y - 36);
        assertTrue(sticker.getScale() > size);
        assertTrue(sticker.getRotation() != turn);
        assertEquals(FramePage.FrameType.STICKER, currentPage());
    }

    @Test
    public void anArPlaceRunsItsEffectOnTheFrontCamera() throws Exception {
        startCamera();
        locate(52.516275, 13.377704);
        click(bottomBar(R.id.filterButton));
        waitFor(() -> menuRows().contains("Brandenburg Gate AR 0.00 miles"));
        idle();
        waitFor(() -> Boolean.TRUE.equals(pager().areAllPagesProcessed().getValue()));

        tapMenuRow("Brandenburg Gate AR 0.00 miles");
        waitFor(() -> currentPage() == FramePage.FrameType.AR);
        waitFor(() -> request() != null && device() != null && StandInCameras.FRONT.equals(device().getId()));
        DeepAR deepAR = ((ARController) ReflectionHelpers.getField(camera, "arController")).getDeepAR();
        waitFor(() -> String.valueOf(deepAR.getEffect("0")).endsWith("effect.deepar")
                || String.valueOf(deepAR.getEffect("1")).endsWith("effect.deepar"));
        assertEquals(false, topBar(R.id.effectButton).isEnabled());
    }

    /** In place of the stand-in server: one that takes connections and never answers, as over a poor connection. */
    private void slowConnection() throws IOException {
        server.stop();
        slowServer = new ServerSocket(18080, 50, InetAddress.getByName("127.0.0.1"));
        Thread thread = new Thread(() -> {
            List<Socket> held = new ArrayList<>();
            try {
                while (true) {
                    held.add(slowServer.accept());
                }
            } catch (IOException closed) {
                for (Socket socket : held) {
                    try {
                        socket.close();
                    } catch (IOException ignored) {
                    }
                }
            }
        });
        thread.setDaemon(true);
        thread.start();
    }

    private TextView alertTitle() {
        return camera.getSupportFragmentManager().findFragmentByTag("checkinMenu").getView().findViewById(R.id.alertTitleTextView);
    }

    private void waitForAlert(String title) throws InterruptedException {
        waitFor(() -> alertTitle().isShown() && title.contentEquals(alertTitle().getText()));
    }

    private void tapAlert() {
        click(camera.getSupportFragmentManager().findFragmentByTag("checkinMenu").getView()
                .findViewById(R.id.alertDescriptionTextView));
    }

    private void resume() {
        controller.pause().resume();
        idle();
    }

    @Test
    public void placeMenuAlertsShowAndActOnTaps() throws Exception {
        slowConnection();
        locationGranted = false;
        startCamera();
        click(bottomBar(R.id.filterButton));
        waitForAlert("ENABLE LOCATION SERVICES");
        tapAlert();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(camera).getNextStartedActivity().getAction());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locationManager = (LocationManager) camera.getSystemService(android.content.Context.LOCATION_SERVICE);
        shadowOf(locationManager).setLocationEnabled(false);
        resume();
        waitForAlert("LOCATION SERVICES OFF");
        tapAlert();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(camera).getNextStartedActivity().getAction());

        shadowOf(locationManager).setLocationEnabled(true);
        resume();
        waitForAlert("CANNOT DETERMINE LOCATION");
        locate(38.691584, -9.215977);
        // the first check-in never comes back: after 5 s the connection counts as slow; a tap checks in again
        waitForAlert("JUST A SECOND");
        tapAlert();
        List<String> loadingTitles = Arrays.asList(camera.getResources().getStringArray(R.array.loading_titles));
        waitFor(() -> loadingTitles.contains(alertTitle().getText().toString()));
    }

    @Test
    public void onboardingRunsOnFirstUseOnlyAndHintsShowOnTheirSessions() throws Exception {
        firstUse = true;
        startCamera();
        TextView coachMark = camera.findViewById(R.id.onboardingCoachMark);
        assertTrue(coachMark.isShown());
        assertEquals(camera.getString(R.string.onboarding_start), coachMark.getText().toString());
        assertEquals(View.VISIBLE, bottomBar(R.id.geoFeatureDot).getVisibility());
        assertEquals(View.GONE, bottomBar(R.id.galleryFeatureDot).getVisibility());
        // tap to focus waits while the coach marks cover the preview
        touch(MotionEvent.ACTION_DOWN, 160, 200);
        touch(MotionEvent.ACTION_UP, 160, 200);
        assertNull(ReflectionHelpers.getField(camera.findViewById(R.id.drawingViewCameraUtil), "focusRect"));

        click((View) coachMark.getParent());
        assertEquals(camera.getString(R.string.onboarding_gallery), coachMark.getText().toString());
        assertEquals(View.VISIBLE, bottomBar(R.id.galleryFeatureDot).getVisibility());
        waitFor(() -> pager().getPages().getValue() != null && pager().getPages().getValue().size() == 6);
        click((View) coachMark.getParent());
        assertNull(camera.getSupportFragmentManager().findFragmentByTag("onboarding"));
        // with the coach marks gone, the global frames' badge and the first-session hint show
        assertEquals("2", ((TextView) bottomBar(R.id.badgeTextView)).getText().toString());
        assertEquals(View.VISIBLE, bottomBar(R.id.badgeTextView).getVisibility());
        View hint = camera.findViewById(R.id.hintRelativeLayout);
        ImageView hintImage = camera.findViewById(R.id.hintImageView);
        assertEquals(View.VISIBLE, hint.getVisibility());
        assertEquals(R.drawable.intro_hint, shadowOf(hintImage.getDrawable()).getCreatedFromResId());
        touch(MotionEvent.ACTION_DOWN, 160, 200);
        assertEquals(View.GONE, hint.getVisibility());
        touch(MotionEvent.ACTION_UP, 160, 200);

        // a later session (the third): no coach marks, the third-session hint, and the place hint on a first choice
        controller.pause().stop().destroy();
        GoldCamera.getInstance().getUserRepository().updateSessionCount(3);
        openCamera(new Intent(RuntimeEnvironment.getApplication(), ActivityCamera.class));
        assertNull(camera.getSupportFragmentManager().findFragmentByTag("onboarding"));
        assertNull(androidx.lifecycle.ViewModelProviders.of(camera).get(OnboardingViewModel.class).getStep().getValue());
        ImageView laterHint = camera.findViewById(R.id.hintImageView);
        waitFor(() -> laterHint.getDrawable() != null);
        assertEquals(R.drawable.ic_hint_two, shadowOf(laterHint.getDrawable()).getCreatedFromResId());
        click(bottomBar(R.id.filterButton));
        waitFor(() -> menu().getCells().getValue() != null);
        ListView list = menuList();
        assertTrue(list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0));
        waitFor(() -> shadowOf(laterHint.getDrawable()).getCreatedFromResId() == R.drawable.ic_hint_one);
        assertEquals(View.VISIBLE, camera.findViewById(R.id.hintRelativeLayout).getVisibility());
    }

    @Test
    public void settingsOpenThePrivacyScreenAndTheGalleryButtonTheGalleryPreview() throws Exception {
        startCamera();
        click(topBar(R.id.settingsButton));
        assertEquals(ActivityPrivacyPolicy.class.getName(), shadowOf(camera).getNextStartedActivity().getComponent().getClassName());
        click(bottomBar(R.id.galleryButton));
        assertEquals(ActivityGalleryPreview.class.getName(), shadowOf(camera).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aPartnerLaunchOpensOnTheFrontCameraWithASettingsPopup() throws Exception {
        Bundle launch = new Bundle();
        launch.putString(BundleLaunchKey.KEY, "partner-dev-key");
        launch.putString(BundleLaunchKey.SECRET, "partner-dev-secret");
        launch.putString(BundleLaunchKey.ENVIRONMENT, "DEVELOPMENT");
        launch.putBoolean(BundleLaunchKey.CAMERA, true);
        startCamera(launch);
        assertEquals(StandInCameras.FRONT, device().getId());
        assertTrue(menu().isMenuVisible().getValue());
        click(topBar(R.id.imagebutton_topbar_launchsettings));
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        assertNotNull(popup.getContentView().findViewById(R.id.button_settings_privacy));
        assertNull(shadowOf(camera).getNextStartedActivity());
    }

    @Test
    public void theArScreenRunsTheArPreviewOnTheFrontCameraBetweenThePanels() throws Exception {
        startCamera();
        camera.openARActivity();
        Intent intent = shadowOf(camera).getNextStartedActivity();
        ActivityController<MainActivity> ar = Robolectric.buildActivity(MainActivity.class, intent).setup();
        try {
            waitFor(() -> device(ar.get()) != null && StandInCameras.FRONT.equals(device(ar.get()).getId()));
            int top = ((android.view.ViewGroup.MarginLayoutParams) ar.get().findViewById(R.id.arSurfaceView)
                    .getLayoutParams()).topMargin;
            assertTrue(top > 0);
            assertEquals(camera.findViewById(R.id.topBarFragment).getHeight(), top);
        } finally {
            ar.pause().stop().destroy();
        }
    }
}
