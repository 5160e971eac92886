/*
 * Drives the camera screen for tests. Each test starts a stub server on port 18080, seeds the
 * preferences, permissions and stored user that a returning user would have, and goes through the
 * launcher, which hands over to ActivityCamera. The camera device and its running capture request
 * are read through private fields and the shadowed session, so tests can assert on what reaches
 * the camera. Each step that changes the screen ends by idling the paused main looper, and waitFor
 * polls a condition while camera and server threads run. slowConnection replaces the server with a
 * socket that never answers, and stop then closes that socket instead.
 */
package com.pelvovel.goldcamera.activity;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CaptureRequest;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import com.pelvovel.cameraplus.sdk.user.User;
import com.pelvovel.goldcamera.GoldCamera;
import com.pelvovel.goldcamera.checkinmenu.CheckinMenuViewModel;
import com.pelvovel.goldcamera.framepager.FramePage;
import com.pelvovel.goldcamera.framepager.FramePagerViewModel;
import com.pelvovel.goldcamera.root.R;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import stubs.server.StubServer;

/**
 * The camera screen as a returning user reaches it: the launcher (terms accepted, permissions granted) hands on to
 * the camera screen, on the stand-in camera and the stand-in server. The user's steps for the camera screen's tests.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = StartApp.DeviceSurface.class)
abstract class CameraScreen {
    /**
     * Once slowConnection runs, this server is already stopped, so stop() does not stop it again.
     */
    StubServer server;
    ServerSocket slowServer;
    /**
     * Set by startCamera or openCamera. It stays null when a test never reaches the screen, and
     * stop() then skips the teardown.
     */
    ActivityController<ActivityCamera> controller;
    ActivityCamera camera;
    /**
     * When true, startCamera writes no onboarding or hint flags, so the screen behaves as on first
     * use.
     */
    boolean firstUse;
    /**
     * When false, fine location is not granted. Tests that need the place menu's location alerts
     * set this before startCamera.
     */
    boolean locationGranted = true;

    @Before
    public void startServer() throws Exception {
        // AndroidViewModels come from a factory kept for the process; each test has its own Application
        ReflectionHelpers.setStaticField(ViewModelProvider.AndroidViewModelFactory.class, "sInstance", null);
        // Started before each test so the launcher's first requests find it. slowConnection later
        // rebinds the same port.
        server = StubServer.start(18080, 0, new File("stubs/server/data"));
    }

    @After
    public void stop() throws Exception {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        // slowConnection has already stopped server. Closing slowServer makes its accept loop
        // throw, and that loop then closes the sockets it held.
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
    void startCamera(Bundle launchExtras) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        if (!firstUse) {
            // commit() writes synchronously, so the launcher reads these flags on its first start.
            app.getSharedPreferences("PREF_USER_INFO", 0).edit().putBoolean("shouldShowOnboarding", false)
                    .putBoolean("shouldShowIntroFirstTime", false).putBoolean("shouldShowIntroHintSecondTime", false)
                    .putBoolean("shouldShowIntroHintFirstTime", false).commit();
        }
        // Marks each permission intro page as done. Otherwise the launcher would stop to ask
        // again.
        app.getSharedPreferences("AppIntro", 0).edit().putBoolean("Camera Permission", true)
                .putBoolean("Storage Permission", true).putBoolean("Location Permission", true).commit();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.RECORD_AUDIO);
        // Location is granted only when a test wants it, so the menu's permission alert can be
        // reached.
        if (locationGranted) {
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        }
        // The stored user has already accepted the permission terms, so the launcher goes on to
        // the camera.
        User user = GoldCamera.getInstance().getUserRepository().getUser();
        user.setAcceptPermissionTerms(true);
        GoldCamera.getInstance().getUserRepository().updateUser(user);
        // The launcher's controller is followed to the activity it starts, and here that activity
        // must be the camera screen.
        controller = (ActivityController<ActivityCamera>) StartApp.follow(StartApp.launch(launchExtras));
        camera = controller.get();
        // The screen counts as started only once a repeating request runs, which means the preview
        // is live.
        waitFor(() -> request() != null);
    }

    void openCamera(Intent intent) throws InterruptedException {
        // Starts the camera screen directly with the given intent, with no launcher and no
        // preference seeding, as a later session would.
        controller = Robolectric.buildActivity(ActivityCamera.class, intent).setup();
        camera = controller.get();
        waitFor(() -> request() != null);
    }

    void startCamera() throws Exception {
        startCamera(null);
    }

    Object resources() {
        return resources(camera);
    }

    static Object resources(android.app.Activity screen) {
        // The preview controller's context holds the camera and session controllers that device()
        // and request() read.
        return ReflectionHelpers.getField(ReflectionHelpers.getField(screen, "previewController"), "context");
    }

    CameraDevice device() {
        return device(camera);
    }

    static CameraDevice device(android.app.Activity screen) {
        return ReflectionHelpers.callInstanceMethod(
                ReflectionHelpers.callInstanceMethod(resources(screen), "getCameraController"), "getDevice");
    }

    /** The repeating request the camera runs now, or null. */
    CaptureRequest request() {
        return request(camera);
    }

    static CaptureRequest request(android.app.Activity screen) {
        CameraCaptureSession session = ReflectionHelpers.callInstanceMethod(
                ReflectionHelpers.callInstanceMethod(resources(screen), "getSessionController"), "getSession");
        // Null both before a session exists and before that session has set a repeating request.
        Object repeating = session == null ? null : ReflectionHelpers.getField(Shadow.extract(session), "repeating");
        return repeating == null ? null : ReflectionHelpers.getField(repeating, "request");
    }

    /** Waits until the running request holds the value. */
    <T> void waitForRequest(CaptureRequest.Key<T> key, T value) throws InterruptedException {
        // value must be non-null, since equals is called on it. The key is read afresh on each
        // poll.
        waitFor(() -> request() != null && value.equals(request().get(key)));
    }

    void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper while the camera and server threads work, up to 30 s. */
    void waitFor(BooleanSupplier done) throws InterruptedException {
        // 3000 rounds with a 10 ms sleep give roughly 30 s. The condition is checked once more
        // after the loop, so it passes even when it is first met on the last round.
        for (int i = 0; i < 3000 && !done.getAsBoolean(); i++) {
            idle();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    View topBar(int id) {
        return camera.findViewById(R.id.topBarFragment).findViewById(id);
    }

    View bottomBar(int id) {
        return camera.findViewById(R.id.bottomBarFragment).findViewById(id);
    }

    void click(View view) {
        // performClick returns false when the view has no click listener, so a click on an inert
        // view fails the test.
        assertTrue(view.performClick());
        idle();
    }

    void touch(int action, float... xy) {
        // Each x,y pair is one pointer. Halving the length drops an odd trailing value. Pointer
        // ids equal their indexes, so a POINTER_DOWN shifted to index 1 refers to the second pair.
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
        // The event and down times are both now. After the coordinates come meta state and button
        // state (0), x and y precision (1), and device, edge flags, source and flags (all 0).
        camera.dispatchTouchEvent(MotionEvent.obtain(now, now, action, properties.length, properties, coords,
                0, 0, 1, 1, 0, 0, 0, 0));
        idle();
    }

    /** A GPS fix, as the device's location service gives it. */
    void locate(double latitude, double longitude) {
        // The fix goes through the shadowed LocationManager, so the app's location listeners
        // receive it as if it came from the device.
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.LOCATION_SERVICE))
                .simulateLocation(StartApp.fix(latitude, longitude));
        idle();
    }

    FramePagerViewModel pager() {
        // Scoped to the activity, so this is the same instance the screen's fragments use.
        return androidx.lifecycle.ViewModelProviders.of(camera).get(FramePagerViewModel.class);
    }

    CheckinMenuViewModel menu() {
        return androidx.lifecycle.ViewModelProviders.of(camera).get(CheckinMenuViewModel.class);
    }

    ListView menuList() {
        Fragment fragment = camera.getSupportFragmentManager().findFragmentByTag("checkinMenu");
        return fragment.getView().findViewById(R.id.menuListView);
    }

    /** The name and distance rows the place menu shows. */
    List<String> menuRows() {
        ListView list = menuList();
        List<String> rows = new ArrayList<>();
        // Starts past the header views, which have no name or distance text. getView with no
        // recycled view inflates a fresh row to read.
        for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            rows.add(((TextView) row.findViewById(R.id.nameTextView)).getText() + " "
                    + ((TextView) row.findViewById(R.id.distanceTextView)).getText());
        }
        return rows;
    }

    void tapMenuRow(String name) {
        ListView list = menuList();
        // name must match a whole row as menuRows builds it, that is name, a space, then distance.
        int position = list.getHeaderViewsCount() + menuRows().indexOf(name);
        // performItemClick is true only when an item click listener handled the tap.
        assertTrue(list.performItemClick(list.getAdapter().getView(position, null, list), position, position));
        idle();
    }

    FramePage.FrameType currentPage() {
        FramePage page = pager().getCurrentPage().getValue();
        // Null while the pager has no current page yet.
        return page == null ? null : page.getFrameType();
    }

    /** In place of the stand-in server: one that takes connections and never answers, as over a poor connection. */
    void slowConnection() throws IOException {
        server.stop();
        // Binds the port the server had, on loopback with a backlog of 50, so the app's requests
        // connect but get no reply.
        slowServer = new ServerSocket(18080, 50, InetAddress.getByName("127.0.0.1"));
        Thread thread = new Thread(() -> {
            List<Socket> held = new ArrayList<>();
            try {
                while (true) {
                    // Accepted sockets are held and never read or written, so each request waits
                    // without an answer.
                    held.add(slowServer.accept());
                }
            } catch (IOException closed) {
                // Reached once stop() closes slowServer and accept throws. The held connections
                // are then closed.
                for (Socket socket : held) {
                    try {
                        socket.close();
                    } catch (IOException ignored) {
                    }
                }
            }
        });
        // A daemon thread, so a blocked accept cannot keep the JVM alive.
        thread.setDaemon(true);
        thread.start();
    }

    /** With a fix at the Brandenburg Gate, the place menu's row chosen once the frames of the fix are in. */
    void choosePlace(String row) throws InterruptedException {
        locate(52.516275, 13.377704);
        click(bottomBar(R.id.filterButton));
        waitFor(() -> menuRows().contains(row));
        // Lets the fix's check-in results reach the pager before its processed flag is read.
        idle();
        waitFor(() -> Boolean.TRUE.equals(pager().areAllPagesProcessed().getValue()));
        tapMenuRow(row);
    }
}
