/*
 * Exercises ActivityCamera from end to end. Each test starts the screen through CameraScreen, then
 * acts through clicks, touches, location fixes and dialog picks. It checks what reaches the camera
 * by reading keys off the repeating CaptureRequest, or checks view states, view models, started
 * intents and popups. Camera and server work happens off the main thread, so checks that depend on
 * it poll with waitFor or waitForRequest, while effects that need only the looper are checked
 * right after idle. Place names, distances and frame ids come from the stub server's data, and
 * device ids come from StandInCameras.
 */
package com.pelvovel.goldcamera.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Rect;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.MeteringRectangle;
import android.provider.Settings;
import android.widget.PopupWindow;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextSwitcher;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pelvovel.goldcamera.GoldCamera;
import com.pelvovel.goldcamera.ar.ARController;
import com.pelvovel.goldcamera.ar.MainActivity;
import com.pelvovel.goldcamera.cameratopbar.FlashController;
import com.pelvovel.goldcamera.cameratopbar.TopBarViewModel;
import com.pelvovel.goldcamera.common.BundleLaunchKey;
import com.pelvovel.goldcamera.onboarding.OnboardingViewModel;
import com.pelvovel.goldcamera.framepager.FramePage;
import com.pelvovel.goldcamera.framepager.StickerFramePage;
import com.pelvovel.goldcamera.root.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import ai.deepar.ar.DeepAR;
import stubs.camera.StandInCameras;

/**
 * The camera screen's jobs, reached as a returning user reaches them.
 */
public class CameraScreenTest extends CameraScreen {
    @Test
    public void previewStartsOnTheBackCameraAndFlipTurnsToTheFront() throws Exception {
        startCamera();
        // The back camera is expected to open by default for a returning user with no launch
        // extras.
        assertEquals(StandInCameras.BACK, device().getId());

        click(bottomBar(R.id.toggleButton));
        // Flipping closes one session and opens another, so the request and device are polled
        // until both exist again on the front id.
        waitFor(() -> request() != null && device() != null && StandInCameras.FRONT.equals(device().getId()));
    }

    @Test
    public void flashCyclesAutoOnOffInPhotoAndOnOffInVideoAndHdrReachesTheRequest() throws Exception {
        startCamera();
        // In photo mode, AUTO flash maps to AE mode ON_AUTO_FLASH. Each click then steps through
        // ALWAYS_FLASH (on) and plain ON (off), and back to AUTO.
        waitForRequest(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH);
        click(topBar(R.id.flashButton));
        waitForRequest(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON_ALWAYS_FLASH);
        click(topBar(R.id.flashButton));
        waitForRequest(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
        click(topBar(R.id.flashButton));
        waitForRequest(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH);

        click(topBar(R.id.hdrButton));
        // HDR is applied as a scene mode on the repeating request.
        waitForRequest(CaptureRequest.CONTROL_SCENE_MODE, CaptureRequest.CONTROL_SCENE_MODE_HDR);

        click(bottomBar(R.id.imagebutton_bottombar_videomode));
        // the switch ends with the flash off, on the screen and in the video request
        TopBarViewModel topBar = androidx.lifecycle.ViewModelProviders.of(camera).get(TopBarViewModel.class);
        // CONTINUOUS_VIDEO autofocus marks the video session's request. Waiting for it, together
        // with the OFF flash state, means the mode switch is complete before FLASH_MODE is read.
        waitFor(() -> topBar.getFlashState().getValue() == FlashController.State.OFF && request() != null
                && request().get(CaptureRequest.CONTROL_AF_MODE) == CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO);
        assertEquals(CaptureRequest.FLASH_MODE_OFF, (int) request().get(CaptureRequest.FLASH_MODE));
        // Video flash has only two states, which map to FLASH_MODE TORCH and OFF.
        click(topBar(R.id.flashButton));
        waitForRequest(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_TORCH);
        click(topBar(R.id.flashButton));
        waitForRequest(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF);
        click(topBar(R.id.flashButton));
        waitForRequest(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_TORCH);

        // back in photo mode with the torch on, the photo mode's choice (AUTO) comes back
        click(bottomBar(R.id.imagebutton_bottombar_cameramode));
        waitForRequest(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH);
        // The condition never holds, so this idles for the whole second. Any late flash update
        // then lands before the state is asserted.
        StartApp.idle(1000, () -> false);
        assertEquals(FlashController.State.AUTO, topBar.getFlashState().getValue());
        assertEquals(CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH, (int) request().get(CaptureRequest.CONTROL_AE_MODE));
    }

    @Test
    public void photoFlashAutoComesBackAfterVideoAnArPlaceAndAnImagePlace() throws Exception {
        // Checks that photo mode's AUTO flash survives video mode, an AR place, which uses the
        // front camera, and an image place.
        startCamera();
        waitForRequest(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH);
        click(bottomBar(R.id.imagebutton_bottombar_videomode));
        // choosePlace sets its fix and opens the menu. The menu is opened again below to pick the
        // image place.
        choosePlace("Brandenburg Gate AR 0.00 miles");
        waitFor(() -> currentPage() == FramePage.FrameType.AR);
        click(bottomBar(R.id.filterButton));
        waitFor(() -> menuRows().contains("Museum Island 1.02 miles"));
        tapMenuRow("Museum Island 1.02 miles");
        waitFor(() -> currentPage() == FramePage.FrameType.IMAGE);

        click(bottomBar(R.id.imagebutton_bottombar_cameramode));
        TopBarViewModel topBar = androidx.lifecycle.ViewModelProviders.of(camera).get(TopBarViewModel.class);
        StartApp.idle(1000, () -> false);
        assertEquals(FlashController.State.AUTO, topBar.getFlashState().getValue());
        waitForRequest(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH);
    }

    @Test
    public void effectAndSceneModeDialogsListTheCamerasValuesAndApplyTheChoice() throws Exception {
        startCamera();
        click(topBar(R.id.effectButton));
        AlertDialog effects = (AlertDialog) ShadowDialog.getLatestDialog();
        // Five entries are expected from the back camera's effect list, with Sepia at position 3.
        assertEquals(5, effects.getListView().getCount());
        assertEquals("Sepia", effects.getListView().getItemAtPosition(3));
        shadowOf(effects).clickOnItem(3);
        waitForRequest(CaptureRequest.CONTROL_EFFECT_MODE, CaptureRequest.CONTROL_EFFECT_MODE_SEPIA);

        click(topBar(R.id.modeButton));
        AlertDialog modes = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(6, modes.getListView().getCount());
        int night = -1;
        // Night is found by its label rather than by a fixed position, so the list's order does
        // not matter.
        for (int i = 0; i < 6; i++) {
            if ("Night".equals(modes.getListView().getItemAtPosition(i))) {
                night = i;
            }
        }
        shadowOf(modes).clickOnItem(night);
        waitForRequest(CaptureRequest.CONTROL_SCENE_MODE, CaptureRequest.CONTROL_SCENE_MODE_NIGHT);
        // A scene mode only takes effect when CONTROL_MODE is USE_SCENE_MODE, so both keys are
        // checked.
        assertEquals(CaptureRequest.CONTROL_MODE_USE_SCENE_MODE, (int) request().get(CaptureRequest.CONTROL_MODE));
    }

    @Test
    public void pinchZoomCropsTheSensorAndTapFocusesWithASquare() throws Exception {
        startCamera();
        touch(MotionEvent.ACTION_DOWN, 100, 200);
        // The second finger lands 50 px right of and 50 px below the first. Each of the five moves
        // spreads both fingers 10 px further apart on each axis.
        touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 200, 150, 250);
        for (int i = 1; i <= 5; i++) {
            touch(MotionEvent.ACTION_MOVE, 100 - 10 * i, 200 - 10 * i, 150 + 10 * i, 250 + 10 * i);
        }
        touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 50, 150, 200, 300);
        touch(MotionEvent.ACTION_UP, 50, 150);
        // five steps of 0.05 from 1x: 1.25x of the 4000x3000 array
        waitForRequest(CaptureRequest.SCALER_CROP_REGION, new Rect(400, 300, 3600, 2700));

        // A single tap, with no second finger, sets an autofocus region and switches to AUTO
        // autofocus.
        touch(MotionEvent.ACTION_DOWN, 160, 200);
        touch(MotionEvent.ACTION_UP, 160, 200);
        waitFor(() -> request().get(CaptureRequest.CONTROL_AF_REGIONS) != null);
        MeteringRectangle region = request().get(CaptureRequest.CONTROL_AF_REGIONS)[0];
        assertEquals(CaptureRequest.CONTROL_AF_MODE_AUTO, (int) request().get(CaptureRequest.CONTROL_AF_MODE));
        assertTrue(region.getWidth() > 0);
        Object drawing = camera.findViewById(R.id.drawingViewCameraUtil);
        // The drawing view's focus flag and square show the tap on screen. The square must have
        // equal width and height.
        assertTrue(ReflectionHelpers.<Boolean>getField(drawing, "focusActive"));
        Rect square = ReflectionHelpers.getField(drawing, "focusRect");
        assertEquals(square.width(), square.height());
    }

    @Test
    public void twoTapsWithinFiveSecondsEndManualFocusAndLetTheMainThreadIdle() throws Exception {
        startCamera();
        touch(MotionEvent.ACTION_DOWN, 160, 200);
        touch(MotionEvent.ACTION_UP, 160, 200);
        // Two seconds of looper time pass between the taps, so the second tap falls inside the
        // first tap's five seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        touch(MotionEvent.ACTION_DOWN, 160, 200);
        touch(MotionEvent.ACTION_UP, 160, 200);
        // focus is timed by the wall clock: five seconds pass for real, then both resets fall due on the looper
        StartApp.idle(5500, () -> false);
        // Moves the system clock past both resets' due times, so the looper considers them ready.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(8));
        int ran = 0;
        // Runs tasks one at a time up to 10000. A task that keeps reposting itself then fails the
        // assertion instead of hanging an idle() call.
        for (; ran < 10000 && !shadowOf(Looper.getMainLooper()).isIdle(); ran++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        assertTrue("the main thread never idles", ran < 10000);
        // Once manual focus ends, the request goes back to continuous picture autofocus.
        waitForRequest(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
    }

    /** Robolectric's ViewAnimator keeps its own current child, so the text shown is read off both children. */
    private String shown(TextSwitcher switcher) {
        // The empty string makes + join the two CharSequences as text.
        return ((TextView) switcher.getChildAt(0)).getText() + "" + ((TextView) switcher.getChildAt(1)).getText();
    }

    @Test
    public void selfTimerCyclesTwoFiveTenSecondsAndCountsDown() throws Exception {
        startCamera();
        ImageButton timer = (ImageButton) topBar(R.id.timerButton);
        // Five clicks run 2 s, 5 s, 10 s, off and back to 2 s, so the shutter below starts a
        // 2-second countdown.
        int[] icons = {R.drawable.timer_two_sec, R.drawable.timer_five_sec, R.drawable.timer_ten_sec, R.drawable.timer_off,
                R.drawable.timer_two_sec};
        for (int icon : icons) {
            click(timer);
            assertEquals(icon, shadowOf(timer.getDrawable()).getCreatedFromResId());
        }
        click(bottomBar(R.id.cameraButton));
        TextSwitcher countdown = camera.findViewById(R.id.textSwitcherCameraTimer);
        assertEquals(View.VISIBLE, countdown.getVisibility());
        // The countdown shows 2 at once, 1 after a second, and hides after two more seconds.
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
        // The listener is called directly with 270 degrees. Buttons in both bars are expected at
        // 90 degrees once half a second of looper time has passed.
        ReflectionHelpers.callInstanceMethod(orientationListener, "onOrientationChanged",
                ReflectionHelpers.ClassParameter.from(int.class, 270));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(90f, topBar(R.id.flashButton).getRotation(), 0.01f);
        assertEquals(90f, bottomBar(R.id.cameraButton).getRotation(), 0.01f);
        assertEquals(90f, bottomBar(R.id.filterButtonContainer).getRotation(), 0.01f);
    }

    @Test
    public void placeMenuListsNearbyPlacesAndAChosenPlaceLoadsItsFramesToSwipeAndMove() throws Exception {
        startCamera();
        // the first check-in, before a fix, selects the two global frames: the badge counts them
        TextView badge = (TextView) bottomBar(R.id.badgeTextView);
        // The badge polls for 2 because the global frames arrive from the server after the screen
        // starts.
        waitFor(() -> badge.getVisibility() == View.VISIBLE && badge.getText().toString().equals("2"));

        locate(52.516275, 13.377704);
        click(bottomBar(R.id.filterButton));
        assertTrue(menu().isMenuVisible().getValue());
        // Opening the menu hides the badge.
        assertEquals(View.GONE, badge.getVisibility());
        // Distances are measured from the fix just given, so the place at the fix shows 0.00
        // miles.
        waitFor(() -> menuRows().contains("Museum Island 1.02 miles"));
        assertTrue(menuRows().toString(), menuRows().contains("Brandenburg Gate 0.00 miles"));
        // the fix's check-in reloads the global frames; the user taps once they are in
        idle();
        waitFor(() -> Boolean.TRUE.equals(pager().areAllPagesProcessed().getValue()));

        tapMenuRow("Museum Island 1.02 miles");
        waitFor(() -> currentPage() == FramePage.FrameType.IMAGE);
        assertEquals(false, menu().isMenuVisible().getValue());
        // The chosen place's frame is the current page after the tap.
        assertEquals(1021, pager().getCurrentPage().getValue().getFrame().getFrameInfo().getId());

        // Six pages must be loaded before the swipe, so there is a next page to reach.
        waitFor(() -> pager().getPages().getValue().size() == 6);
        RecyclerView frames = camera.findViewById(R.id.frameRecyclerView);
        // Scrolling by one frame width moves the pager to the next page, which holds this place's
        // sticker frame.
        frames.scrollBy(frames.getWidth(), 0);
        waitFor(() -> currentPage() == FramePage.FrameType.STICKER);
        StickerFramePage sticker = (StickerFramePage) pager().getCurrentPage().getValue();
        assertEquals(1022, sticker.getFrame().getFrameInfo().getId());

        // drag the sticker with one finger, then turn and spread it with two
        View motion = frames.findViewHolderForAdapterPosition(pager().getCurrentIndex().getValue())
                .itemView.findViewById(R.id.motionView);
        // The sticker entity is attached after the page binds, so it is polled for before its
        // centre is read.
        waitFor(() -> ReflectionHelpers.getField(motion, "entity") != null);
        android.graphics.PointF center = ReflectionHelpers.callInstanceMethod(
                ReflectionHelpers.getField(motion, "entity"), "absoluteCenter");
        int[] at = new int[2];
        motion.getLocationInWindow(at);
        // The entity's centre is relative to the motion view. Adding the view's window position
        // gives the window coordinates the activity's touch dispatch expects.
        float x = at[0] + center.x, y = at[1] + center.y, startX = sticker.getX(), startY = sticker.getY();
        touch(MotionEvent.ACTION_DOWN, x, y);
        for (int i = 1; i <= 3; i++) {
            // Three moves of 10 px drag the sticker 30 px right and down, so both coordinates must
            // grow.
            touch(MotionEvent.ACTION_MOVE, x + 10 * i, y + 10 * i);
        }
        touch(MotionEvent.ACTION_UP, x + 30, y + 30);
        assertTrue(sticker.getX() > startX && sticker.getY() > startY);
        float size = sticker.getScale(), turn = sticker.getRotation();
        x += 30;
        y += 30;
        touch(MotionEvent.ACTION_DOWN, x, y);
        // The second finger starts 100 px left of the first, on a level line.
        touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x, y, x - 100, y);
        for (int i = 1; i <= 6; i++) {
            // Each step moves the fingers apart by 16 px in x and 12 px in y. After six steps they
            // are 196 px apart across and 72 px apart down, about 209 px, so the scale grows. The
            // line between them tilts by roughly 20 degrees, so the rotation changes.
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
        choosePlace("Brandenburg Gate AR 0.00 miles");
        // An AR place switches to the front camera.
        waitFor(() -> currentPage() == FramePage.FrameType.AR);
        waitFor(() -> request() != null && device() != null && StandInCameras.FRONT.equals(device().getId()));
        DeepAR deepAR = ((ARController) ReflectionHelpers.getField(camera, "arController")).getDeepAR();
        // The effect may be loaded into either slot, so both are checked for the effect file.
        waitFor(() -> String.valueOf(deepAR.getEffect("0")).endsWith("effect.deepar")
                || String.valueOf(deepAR.getEffect("1")).endsWith("effect.deepar"));
        // Effects are disabled while an AR frame runs.
        assertEquals(false, topBar(R.id.effectButton).isEnabled());
    }

    private TextView alertTitle() {
        // Alerts are drawn inside the check-in menu fragment, so its title is looked up there.
        return camera.getSupportFragmentManager().findFragmentByTag("checkinMenu").getView().findViewById(R.id.alertTitleTextView);
    }

    private void waitForAlert(String title) throws InterruptedException {
        // contentEquals compares with any CharSequence the view returns.
        waitFor(() -> alertTitle().isShown() && title.contentEquals(alertTitle().getText()));
    }

    private void tapAlert() {
        click(camera.getSupportFragmentManager().findFragmentByTag("checkinMenu").getView()
                .findViewById(R.id.alertDescriptionTextView));
    }

    private void resume() {
        // A pause and resume makes the screen check permission and location state again, which
        // moves the alert on.
        controller.pause().resume();
        idle();
    }

    @Test
    public void placeMenuAlertsShowAndActOnTaps() throws Exception {
        // The server must be unresponsive before the screen starts, so no check-in ever answers.
        slowConnection();
        locationGranted = false;
        startCamera();
        click(bottomBar(R.id.filterButton));
        waitForAlert("ENABLE LOCATION SERVICES");
        tapAlert();
        // With no location permission, tapping the alert opens the app's details settings.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(camera).getNextStartedActivity().getAction());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locationManager = (LocationManager) camera.getSystemService(android.content.Context.LOCATION_SERVICE);
        // With the permission granted but location services off, the alert changes and its tap
        // opens the location source settings.
        shadowOf(locationManager).setLocationEnabled(false);
        resume();
        waitForAlert("LOCATION SERVICES OFF");
        tapAlert();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(camera).getNextStartedActivity().getAction());

        shadowOf(locationManager).setLocationEnabled(true);
        resume();
        // With services on but no fix yet, the alert says the location cannot be determined.
        waitForAlert("CANNOT DETERMINE LOCATION");
        locate(38.691584, -9.215977);
        // the first check-in never comes back: after 5 s the connection counts as slow; a tap checks in again
        waitForAlert("JUST A SECOND");
        tapAlert();
        List<String> loadingTitles = Arrays.asList(camera.getResources().getStringArray(R.array.loading_titles));
        // After the tap, the title becomes one of the loading titles from the resource array.
        waitFor(() -> loadingTitles.contains(alertTitle().getText().toString()));
    }

    @Test
    public void onboardingRunsOnFirstUseOnlyAndHintsShowOnTheirSessions() throws Exception {
        // No onboarding flags are written, so the coach marks start and the geo feature dot shows
        // first.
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
        // A null focus square means the tap was not acted on while the coach marks were up.
        assertNull(ReflectionHelpers.getField(camera.findViewById(R.id.drawingViewCameraUtil), "focusRect"));

        // Tapping the coach mark's parent moves to the next step, here the gallery step with its
        // dot.
        click((View) coachMark.getParent());
        assertEquals(camera.getString(R.string.onboarding_gallery), coachMark.getText().toString());
        assertEquals(View.VISIBLE, bottomBar(R.id.galleryFeatureDot).getVisibility());
        // The pages must be loaded before onboarding ends, since the badge and hint below depend
        // on them.
        waitFor(() -> pager().getPages().getValue() != null && pager().getPages().getValue().size() == 6);
        click((View) coachMark.getParent());
        // The second tap ends onboarding and removes its fragment.
        assertNull(camera.getSupportFragmentManager().findFragmentByTag("onboarding"));
        // with the coach marks gone, the global frames' badge and the first-session hint show
        assertEquals("2", ((TextView) bottomBar(R.id.badgeTextView)).getText().toString());
        assertEquals(View.VISIBLE, bottomBar(R.id.badgeTextView).getVisibility());
        View hint = camera.findViewById(R.id.hintRelativeLayout);
        ImageView hintImage = camera.findViewById(R.id.hintImageView);
        assertEquals(View.VISIBLE, hint.getVisibility());
        assertEquals(R.drawable.intro_hint, shadowOf(hintImage.getDrawable()).getCreatedFromResId());
        touch(MotionEvent.ACTION_DOWN, 160, 200);
        // The hint hides on touch down, before the finger lifts.
        assertEquals(View.GONE, hint.getVisibility());
        touch(MotionEvent.ACTION_UP, 160, 200);

        // a later session (the third): no coach marks, the third-session hint, and the place hint on a first choice
        controller.pause().stop().destroy();
        // Setting the session count to 3 before reopening gives the third-session hint.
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
        // Position 0 is tapped without skipping headers, as any first choice is enough to show the
        // place hint.
        assertTrue(list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0));
        waitFor(() -> shadowOf(laterHint.getDrawable()).getCreatedFromResId() == R.drawable.ic_hint_one);
        assertEquals(View.VISIBLE, camera.findViewById(R.id.hintRelativeLayout).getVisibility());
    }

    @Test
    public void settingsOpenThePrivacyScreenAndTheGalleryButtonTheGalleryPreview() throws Exception {
        startCamera();
        click(topBar(R.id.settingsButton));
        // The settings button starts the privacy policy screen, and the gallery button starts the
        // gallery preview.
        assertEquals(ActivityPrivacyPolicy.class.getName(), shadowOf(camera).getNextStartedActivity().getComponent().getClassName());
        click(bottomBar(R.id.galleryButton));
        assertEquals(ActivityGalleryPreview.class.getName(), shadowOf(camera).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aPartnerLaunchOpensOnTheFrontCameraWithASettingsPopup() throws Exception {
        Bundle launch = new Bundle();
        // Launch extras with a key, a secret, an environment and the camera flag make the launcher
        // treat this as a partner launch.
        launch.putString(BundleLaunchKey.KEY, "partner-dev-key");
        launch.putString(BundleLaunchKey.SECRET, "partner-dev-secret");
        launch.putString(BundleLaunchKey.ENVIRONMENT, "DEVELOPMENT");
        launch.putBoolean(BundleLaunchKey.CAMERA, true);
        startCamera(launch);
        // A partner launch opens on the front camera with the place menu already visible.
        assertEquals(StandInCameras.FRONT, device().getId());
        assertTrue(menu().isMenuVisible().getValue());
        click(topBar(R.id.imagebutton_topbar_launchsettings));
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        assertNotNull(popup.getContentView().findViewById(R.id.button_settings_privacy));
        // The partner's settings button shows a popup instead of starting an activity.
        assertNull(shadowOf(camera).getNextStartedActivity());
    }

    @Test
    public void theArScreenRunsTheArPreviewOnTheFrontCameraBetweenThePanels() throws Exception {
        startCamera();
        // The AR screen is started by intent and then built from that same intent.
        camera.openARActivity();
        Intent intent = shadowOf(camera).getNextStartedActivity();
        ActivityController<MainActivity> ar = Robolectric.buildActivity(MainActivity.class, intent).setup();
        try {
            waitFor(() -> device(ar.get()) != null && StandInCameras.FRONT.equals(device(ar.get()).getId()));
            int top = ((android.view.ViewGroup.MarginLayoutParams) ar.get().findViewById(R.id.arSurfaceView)
                    .getLayoutParams()).topMargin;
            assertTrue(top > 0);
            // The surface's top margin equals the height of the camera screen's top bar.
            assertEquals(camera.findViewById(R.id.topBarFragment).getHeight(), top);
            // no title bar above the surface: it starts where the camera screen's top panel ends
            int[] at = new int[2];
            ar.get().findViewById(R.id.arSurfaceView).getLocationInWindow(at);
            assertEquals(top, at[1]);
        } finally {
            // Tearing down the AR screen in finally releases its camera even when an assertion
            // fails, before stop() tears down the camera screen.
            ar.pause().stop().destroy();
        }
    }
}
