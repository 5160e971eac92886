/*
 * Drives the app's start from the launcher under Robolectric, using StartApp's launch, follow and
 * idle helpers to build activities, move on to the ones they start, and run the main looper until
 * a condition holds. Each test sets up its own host side. It may grant permissions, answer
 * permission prompts through answer, mark a returning user, or start the stub server when it needs
 * the network. After every test, stopServer stops any server and calls StartApp.endProcess, so
 * singletons from one test's app do not reach the next. Event tests read the app events either
 * from the local PostEventDatabase queue or from what the stub server received.
 */
package com.pelvovel.goldcamera.activity;

import static com.pelvovel.goldcamera.activity.StartApp.follow;
import static com.pelvovel.goldcamera.activity.StartApp.idle;
import static com.pelvovel.goldcamera.activity.StartApp.launch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.LocationManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.webkit.WebView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProviders;

import com.google.android.gms.measurement.AppMeasurementService;
import com.google.gson.JsonObject;
import com.pelvovel.cameraplus.sdk.permission.AndroidPermissionChecker;
import com.pelvovel.cameraplus.sdk.user.User;
import com.pelvovel.cameraplus.sdk.userevent.PostEventDatabase;
import com.pelvovel.cameraplus.sdk.userevent.SessionEventEntity;
import com.pelvovel.goldcamera.GoldCamera;
import com.pelvovel.goldcamera.checkinmenu.CheckinMenuViewModel;
import com.pelvovel.goldcamera.location.LocationStatus;
import com.pelvovel.goldcamera.permission.PermissionActivity;
import com.pelvovel.goldcamera.root.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;

import stubs.server.StubServer;
import timber.log.Timber;

/** The start's jobs, from the launcher, as a new user tries them. Run under flock /tmp/stub-ports.lock. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = StartApp.DeviceSurface.class)
public class StartTest {
    /**
     * The Application Robolectric built for this test; permission grants, preferences and system
     * services all go through it.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Stays null unless the test called startServer, which is why stopServer checks it.
     */
    private StubServer server;

    /**
     * JUnit runs this after every test, including failed ones, so a thrown assertion still frees
     * the server and the app's singletons.
     */
    @After
    public void stopServer() {
        // Most tests never start the server, so there may be nothing to stop.
        if (server != null) {
            server.stop();
        }
        // Without this, the next test's app would reuse this one's databases, FileProvider path
        // cache and view model factory instead of building them from its own start.
        StartApp.endProcess();
    }

    private void startServer() throws Exception {
        // Fixed ports and a data directory on disk, so only tests that reach the network pay for
        // starting it.
        server = StubServer.start(18080, 443, new File("stubs/server/data"));
    }

    /** What a first start leaves behind: terms accepted, camera and storage granted. */
    private void returningUser() {
        User user = GoldCamera.getInstance().getUserRepository().getUser();
        user.setAcceptPermissionTerms(true);
        // The flag is set on the fetched user and only takes effect once that user is written back
        // through the repository.
        GoldCamera.getInstance().getUserRepository().updateUser(user);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** The user answers the system prompt the screen asked for (it pauses the screen); gives the request code. */
    private int answer(ActivityController<?> screen, boolean grant, boolean askAgain) throws Exception {
        // Assumes the screen has asked for something; if no request was made this is null and the
        // next lines throw.
        ShadowActivity.PermissionsRequest request = shadowOf(screen.get()).getLastRequestedPermission();
        // The prompt covers the screen, so the result arrives between a pause and a resume, in
        // that order.
        screen.pause();
        if (grant) {
            // A grant covers every permission in the request.
            shadowOf(app).grantPermissions(request.requestedPermissions);
        } else {
            // A refusal sets the rationale flag only for the first permission: askAgain true lets
            // the app explain and ask again, false behaves like "don't ask again".
            shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(request.requestedPermissions[0], askAgain);
        }
        // The results array has a single entry, so this models a request for one permission.
        screen.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        screen.resume();
        // The condition is always false, so this always runs the full 100 ms, letting work posted
        // by the result and the resume run.
        idle(100, () -> false);
        return request.requestCode;
    }

    private View introShown(ActivityController<?> launcher) throws Exception {
        // Up to 5 s for the intro background to appear; the assert fails the test otherwise, and
        // the returned view is the one tests tap to go on.
        View background = launcher.get().findViewById(R.id.imageview_intro_background);
        assertTrue(idle(5000, () -> background.getVisibility() == View.VISIBLE));
        return background;
    }

    @Test
    public void firstStartShowsIntro() throws Exception {
        ActivityController<?> launcher = launch(null);
        introShown(launcher);
        // A first start with no extras shows the intro text that asks for all permissions.
        assertEquals(app.getString(R.string.permission_all),
                ((TextView) launcher.get().findViewById(R.id.textview_intro_description)).getText().toString());
        // The launcher has started nothing else; it stays on the intro.
        assertNull(shadowOf(launcher.get()).getNextStartedActivity());
        // Remote Config can't be reached: the default intro type, kept for later starts.
        assertEquals("b", PreferenceManager.getDefaultSharedPreferences(app).getString("intro_type", null));
    }

    @Test
    public void tapThroughAcceptsTermsThenAsksCameraStorageLocationAndOpensCamera() throws Exception {
        ActivityController<?> launcher = launch(null);
        // Tapping the background opens the modal holding the accept button.
        introShown(launcher).performClick();
        assertEquals(View.VISIBLE, launcher.get().findViewById(R.id.container_intro_modal).getVisibility());
        launcher.get().findViewById(R.id.button_intro_accept).performClick();
        // Accepting writes the terms flag into the user repository.
        assertTrue(GoldCamera.getInstance().getUserRepository().getUser().hasAcceptPermissionTerms());
        // Three granted prompts follow in turn, with request codes 4, 5 and 2; after the first,
        // the "AppIntro" preferences hold camera_state 1, and -1 would mean it was never written.
        assertEquals(4, answer(launcher, true, true));
        assertEquals(1, app.getSharedPreferences("AppIntro", 0).getInt("camera_state", -1));
        assertEquals(5, answer(launcher, true, true));
        assertEquals(2, answer(launcher, true, true));
        // After the last grant the launcher starts ActivityCamera and finishes itself.
        Intent next = shadowOf(launcher.get()).getNextStartedActivity();
        assertEquals(ActivityCamera.class.getName(), next.getComponent().getClassName());
        assertTrue(launcher.get().isFinishing());
    }

    @Test
    public void otherIntroTypeAcceptsTermsInPermissionActivity() throws Exception {
        // commit writes synchronously, so the stored intro type is in place before launch.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("intro_type", "a").commit();
        ActivityController<?> launcher = launch(null);
        // follow pauses and stops the launcher and returns the activity it started.
        ActivityController<?> terms = follow(launcher);
        assertEquals(PermissionActivity.class, terms.get().getClass());
        terms.get().findViewById(R.id.button_permission_accept).performClick();
        assertTrue(terms.get().isFinishing());
        // The terms screen finishes; the test takes it down fully and brings the launcher back
        // through restart and resume, the order the system uses when the top activity goes.
        terms.pause().stop().destroy();
        launcher.restart().resume();
        // Back on the launcher, the first prompt asked has code 4, the same code as in the
        // tap-through test.
        assertEquals(4, shadowOf(launcher.get()).getLastRequestedPermission().requestCode);
    }

    @Test
    public void refusingCameraAsksAgainThenOffersSettings() throws Exception {
        ActivityController<?> launcher = launch(null);
        introShown(launcher).performClick();
        launcher.get().findViewById(R.id.button_intro_accept).performClick();
        // A refusal that still allows asking again yields a dialog whose positive button reads
        // "CHOOSE AGAIN".
        answer(launcher, false, true);
        AlertDialog again = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("CHOOSE AGAIN", again.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        // Kept only to compare identities: after the tap, a different request object shows the
        // prompt was asked again.
        ShadowActivity.PermissionsRequest first = shadowOf(launcher.get()).getLastRequestedPermission();
        again.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(100, () -> false);
        assertTrue(first != shadowOf(launcher.get()).getLastRequestedPermission());
        // A second refusal, now with asking again off, still has code 4 and yields a dialog
        // offering the settings page.
        assertEquals(4, answer(launcher, false, false));
        AlertDialog settings = (AlertDialog) ShadowDialog.getLatestDialog();
        settings.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(100, () -> false);
        Intent page = shadowOf(launcher.get()).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, page.getAction());
        // The intent's data is a package URI; its scheme-specific part is the app's package name.
        assertEquals(app.getPackageName(), page.getData().getSchemeSpecificPart());
    }

    @Test
    public void secondStartGoesStraightOnToGalleryPhoto() throws Exception {
        // With terms accepted and permissions granted, the launcher does not stop at the intro.
        returningUser();
        Bundle extras = new Bundle();
        extras.putBoolean("fromGallery", true);
        extras.putString("photoUri", "content://media/external/images/media/7");
        // launch already idled for a second inside start, so the activity the launcher started has
        // been recorded by then.
        Intent next = shadowOf(launch(extras).get()).getNextStartedActivity();
        assertEquals(ActivityGalleryPreview.class.getName(), next.getComponent().getClassName());
        // The photo URI passes through to the preview unchanged.
        assertEquals("content://media/external/images/media/7", next.getStringExtra("photoUri"));
    }

    @Test
    public void partnerLaunchIsLaunchedModeAndRegistersUnderQaHost() throws Exception {
        startServer();
        // System.out is captured because the request log line checked at the end is printed there;
        // autoflush keeps the captured text current.
        PrintStream out = System.out;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setOut(new PrintStream(log, true));
        try {
            // Only camera and storage are granted, so one further prompt comes up, the one
            // answered with code 2 below.
            shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            Bundle extras = new Bundle();
            extras.putString("apiKey", "partner-dev-key");
            extras.putString("apiSecret", "partner-dev-secret");
            extras.putString("apiEnvironment", "DEVELOPMENT");
            extras.putString("bundleId", "com.partner.app");
            extras.putBoolean("fromFrontCamera", true);
            ActivityController<?> launcher = launch(extras);
            // Launching with partner extras puts the app state into launched mode.
            assertTrue(GoldCamera.getInstance().getAppState().isLaunched());
            assertEquals(2, answer(launcher, true, true));
            // peek leaves the intent queued, so follow on the next line can still move to the
            // camera.
            assertTrue(shadowOf(launcher.get()).peekNextStartedActivity().getBooleanExtra("fromFrontCamera", false));
            assertEquals(ActivityCamera.class, follow(launcher).get().getClass());
            // Registration runs in the background; this waits up to 30 s for the stub server to
            // receive a user, whose apikey and bundle must match the extras.
            assertTrue(idle(30000, () -> !server.users().isEmpty()));
            JsonObject user = server.users().get(0);
            assertEquals("partner-dev-key", user.get("apikey").getAsString());
            assertEquals("com.partner.app", user.get("bundle").getAsString());
            assertTrue(log.toString().contains("POST https://qa.api.example/app/user/register -> 200"));
        } finally {
            // Restores the real stream and prints what was captured, so the run's output stays
            // visible even when an assertion failed.
            System.setOut(out);
            System.out.print(log);
        }
    }

    /** The app events the reporter queued. */
    private List<String> appEvents() throws Exception {
        // Runs the query on a fresh single thread and blocks on get for the result, keeping the
        // database call off the main thread.
        return Executors.newSingleThreadExecutor().submit(() -> {
            List<String> names = new ArrayList<>();
            for (SessionEventEntity event : PostEventDatabase.getDatabase(app).sessionEventDao().getUnprocessedEvents()) {
                // Only names starting with app_ are kept; other session events are dropped.
                if (event.getEventName().startsWith("app_")) {
                    names.add(event.getEventName());
                }
            }
            return names;
        }).get();
    }

    /** The app events on the stand-in server, in the order they came. */
    private List<String> appEventsOnServer() {
        List<String> names = new ArrayList<>();
        // Filters the server's session events the same way appEvents does, so both lists compare
        // with the same expected names.
        for (JsonObject event : server.sessionEvents()) {
            if (event.get("event_name").getAsString().startsWith("app_")) {
                names.add(event.get("event_name").getAsString());
            }
        }
        return names;
    }

    @Test
    public void openForegroundBackgroundAndCloseReachTheServer() throws Exception {
        startServer();
        returningUser();
        // A returning user goes straight from the launcher to the camera screen.
        ActivityController<?> camera = follow(launch(null));
        // The user leaves once the preview runs, and comes back once the screen has let go of the camera.
        assertTrue(idle(5000, () -> CameraScreen.request(camera.get()) != null));
        camera.pause().stop();
        // Coming back only after the processing handler is gone makes the second foreground reopen
        // the camera from scratch.
        assertTrue(idle(5000, () -> ReflectionHelpers.callInstanceMethod(CameraScreen.resources(camera.get()), "getProcessingHandler") == null));
        camera.restart().resume();
        assertTrue(idle(5000, () -> CameraScreen.request(camera.get()) != null));
        camera.pause().stop().destroy();
        // Each pause and stop gives app_background, each return app_foreground, and the final
        // destroy app_close; the server must receive them in this order within 30 s, and the
        // failure message shows what it got.
        List<String> expected = Arrays.asList("app_open", "app_foreground", "app_background", "app_foreground", "app_background", "app_close");
        assertTrue(appEventsOnServer().toString(), idle(30000, () -> appEventsOnServer().equals(expected)));
    }

    @Test
    public void rotationIsNeitherBackgroundNorClose() throws Exception {
        ActivityController<?> launcher = launch(null);
        // Copies the current configuration and changes only the orientation, so nothing else about
        // the configuration changes.
        Configuration landscape = new Configuration(launcher.get().getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // The expected list below has one foreground and then one background from the later pause
        // and stop, so the rotation itself must add neither a background nor a close.
        launcher.configurationChange(landscape);
        launcher.pause().stop();
        // No server runs here; the fixed 3 s lets the reporter queue its events locally before
        // appEvents reads them.
        idle(3000, () -> false);
        assertEquals(Arrays.asList("app_open", "app_foreground", "app_background"), appEvents());
    }

    @Test
    public void locationGivenToDeviceReachesAppAndIsFound() throws Exception {
        returningUser();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        assertEquals(ActivityCamera.class, follow(launch(null)).get().getClass());
        LocationStatus status = new LocationStatus(new AndroidPermissionChecker(app), GoldCamera.getInstance().getLocation());
        // An observer makes the LiveData active; the empty lambda ignores the values, and only
        // getValue is read.
        status.hasLocationBeenFound().observeForever(found -> { });
        status.onActivityResume();
        // Before any fix arrives, resuming leaves the status at not found.
        assertFalse(status.hasLocationBeenFound().getValue());
        // The fix carries 5 m accuracy and the current wall-clock and elapsed times, built by
        // StartApp.fix.
        shadowOf((LocationManager) app.getSystemService(Application.LOCATION_SERVICE)).simulateLocation(StartApp.fix(52.516275, 13.377704));
        assertTrue(idle(3000, () -> GoldCamera.getInstance().getLocation().getValue() != null));
        // Latitude must match to within 1e-6 degrees.
        assertEquals(52.516275, GoldCamera.getInstance().getLocation().getValue().getLatitude(), 1e-6);
        assertTrue(status.hasLocationBeenFound().getValue());
    }

    @Test
    public void locationServiceOffAlertTapAsksToTurnItOn() throws Exception {
        startServer();
        returningUser();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The location service is off before launch, so the camera screen finds it off on its
        // first check.
        shadowOf((LocationManager) app.getSystemService(Application.LOCATION_SERVICE)).setLocationEnabled(false);
        Activity camera = follow(launch(null)).get();
        // ViewModelProviders.of on the same activity returns the same CheckinMenuViewModel
        // instance the camera screen uses, so its alert can be read here.
        CheckinMenuViewModel menu = ViewModelProviders.of((FragmentActivity) camera).get(CheckinMenuViewModel.class);
        assertTrue(idle(5000, () -> menu.getAlert().getValue() != null
                && menu.getAlert().getValue().getTitle().equals("LOCATION SERVICES OFF")));
        menu.getAlert().getValue().onTapped();
        idle(500, () -> false);
        // Tapping the alert opens the system's location source settings.
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(camera).getNextStartedActivity().getAction());
    }

    @Test
    public void speedTestAtStartOnlyLogs() throws Exception {
        // Synchronized because Timber may log from the background threads that run the downloads.
        List<Throwable> failedDownloads = Collections.synchronizedList(new ArrayList<>());
        Timber.Tree tree = new Timber.Tree() {
            @Override
            protected void log(int priority, String tag, String message, Throwable t) {
                if (t instanceof UnknownHostException && String.valueOf(t.getMessage()).contains("www.google.com")) {
                    failedDownloads.add(t);
                }
            }
        };
        Timber.plant(tree);
        try {
            ActivityController<?> launcher = launch(null);
            // At least ten such failures within 20 s, and the intro still showing afterwards,
            // means the failing speed test does not block the start.
            assertTrue(idle(20000, () -> failedDownloads.size() >= 10));
            introShown(launcher);
        } finally {
            // Uprooted in finally so this tree does not keep collecting in later tests.
            Timber.uproot(tree);
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void privacyScreenWatermarkSwitchVersionAndPages() throws Exception {
        // Built directly, without the launcher, since this screen needs no start flow.
        ActivityPrivacyPolicy settings = Robolectric.buildActivity(ActivityPrivacyPolicy.class).setup().get();
        assertNull(settings.getSupportActionBar());
        Switch watermark = settings.findViewById(R.id.watermarkSwitch);
        // The watermark starts on; one tap turns it off in both the app state and the
        // "ShowWatermark" preference, whose default of true means a missing key would fail.
        assertTrue(watermark.isChecked());
        watermark.performClick();
        assertFalse(GoldCamera.getInstance().getAppState().isShowWatermark());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("ShowWatermark", true));
        assertEquals("v. 2.9.2", ((TextView) settings.findViewById(R.id.textview_version_details)).getText().toString());
        WebView page = settings.findViewById(R.id.webView);
        settings.findViewById(R.id.textview_privacy_policy).performClick();
        // Each link shows the web view and loads its page; the back arrow hides the page again.
        assertEquals(View.VISIBLE, page.getVisibility());
        assertEquals("https://docs.example/privacypolicy.html", shadowOf(page).getLastLoadedUrl());
        settings.findViewById(R.id.img_ic_back).performClick();
        assertEquals(View.INVISIBLE, page.getVisibility());
        settings.findViewById(R.id.textview_terms_conditions).performClick();
        assertEquals("https://docs.example/termsofuse.html", shadowOf(page).getLastLoadedUrl());
        // the header's next frame shows the page's whole title
        TextView header = settings.findViewById(R.id.textview_headerText);
        // Draws one frame of the window into a 320x480 bitmap, so the header has been drawn with
        // its new title before its layout is read.
        settings.getWindow().getDecorView().draw(new Canvas(Bitmap.createBitmap(320, 480, Bitmap.Config.ARGB_8888)));
        // The first line ending at the title's length means the whole title fits on one line.
        assertEquals("Terms & Conditions".length(), header.getLayout().getLineEnd(0));
        settings.findViewById(R.id.img_ic_back).performClick();
        // The first back tap hides the page, the second finishes the screen.
        settings.findViewById(R.id.img_ic_back).performClick();
        assertTrue(settings.isFinishing());
    }

    @Test
    public void feedbackPageClosesThroughItsHook() throws Exception {
        // The host's part: Play services binds the app's measurement service, which gives the instance id.
        AppMeasurementService service = Robolectric.buildService(AppMeasurementService.class).create().get();
        // Binding the measurement service component now returns this service's binder, as Play
        // services would hand it over.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AppMeasurementService.class),
                service.onBind(new Intent("com.google.android.gms.measurement.START").setClass(app, AppMeasurementService.class)));
        Activity feedback = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        WebView page = feedback.findViewById(R.id.webview_web_main);
        // The page loads only once the instance id is known, so this waits up to 10 s for any URL
        // at all.
        assertTrue(idle(10000, () -> shadowOf(page).getLastLoadedUrl() != null));
        assertTrue(shadowOf(page).getLastLoadedUrl().startsWith("https://feedback.example/?id="));
        ((FeedbackActivity.WebInterface) shadowOf(page).getJavascriptInterface("Android")).closeSurvey();
        assertTrue(feedback.isFinishing());
    }
}
