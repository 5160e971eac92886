package com.pelvovel.cameraplus.sdk;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.location.Address;
import android.location.Geocoder;
import android.os.Looper;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;

import com.pelvovel.cameraplus.sdk.checkin.Checkin;
import com.pelvovel.cameraplus.sdk.checkin.CheckinRequest;
import com.pelvovel.cameraplus.sdk.checkin.FrameInfo;
import com.pelvovel.cameraplus.sdk.checkin.PointOfInterest;
import com.pelvovel.cameraplus.sdk.common.GeoLocation;
import com.pelvovel.cameraplus.sdk.platform.CameraPlusPlatform;
import com.pelvovel.goldcamera.GoldCamera;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import stubs.server.StubServer;

/**
 * The SDK tests' shared part: the stand-in server for each test, the app's platform with the credentials the launcher
 * gives it, and waits that keep the paused main looper running.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = SdkTestBase.DeviceGeocoder.class)
public abstract class SdkTestBase {
    protected final Application app = RuntimeEnvironment.getApplication();
    protected StubServer server;

    @Before
    public void startServer() throws Exception {
        server = startServer(443);
        DeviceGeocoder.addresses.clear();
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    /** A TLS port of 0 serves HTTP alone, whose config carries no CloudFront settings. */
    static StubServer startServer(int tlsPort) throws Exception {
        return StubServer.start(18080, tlsPort, new File("stubs/server/data"));
    }

    /** As the launcher does without partner extras: the manifest's credentials; the platform then loads its config. */
    protected CameraPlusPlatform platform() {
        GoldCamera.getInstance().setCredentials();
        return GoldCamera.getInstance().getPlatform();
    }

    protected static GeoLocation at(double lat, double lng) {
        GeoLocation location = new GeoLocation();
        location.setLatitude(lat);
        location.setLongitude(lng);
        return location;
    }

    /** Checks in through the platform's controller and waits for the request's checkin (null when it failed). */
    protected static Checkin checkIn(CameraPlusPlatform platform, GeoLocation location) {
        CheckinRequest request = platform.getCheckinController().updateCheckin(location);
        return next(request.getCheckin());
    }

    protected static FrameInfo frame(Checkin checkin, int id) {
        List<FrameInfo> frames = new ArrayList<>(checkin.getGlobalFrameInfoList());
        for (PointOfInterest poi : checkin.getPois()) {
            frames.addAll(poi.getFrameInfoList());
        }
        for (FrameInfo frame : frames) {
            if (frame.getId() == id) {
                return frame;
            }
        }
        throw new AssertionError("no frame " + id);
    }

    /** Idles the main looper until done, for at most 30 s. */
    protected static void await(String what, BooleanSupplier done) {
        long end = System.nanoTime() + 30_000_000_000L;
        while (!done.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.nanoTime() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts a call that answers one callback and waits for the answer. */
    protected static <T> T answer(Consumer<Consumer<T>> call) {
        AtomicBoolean done = new AtomicBoolean();
        AtomicReference<T> value = new AtomicReference<>();
        call.accept(v -> {
            value.set(v);
            done.set(true);
        });
        await("an answer", done::get);
        return value.get();
    }

    /** The next value the live data dispatches (its current one, if it has one). */
    protected static <T> T next(LiveData<T> data) {
        AtomicBoolean done = new AtomicBoolean();
        AtomicReference<T> value = new AtomicReference<>();
        Observer<T> observer = v -> {
            value.set(v);
            done.set(true);
        };
        data.observeForever(observer);
        await("live data", done::get);
        data.removeObserver(observer);
        return value.get();
    }

    /** Room refuses the main thread. */
    protected static <T> T off(Callable<T> call) throws Exception {
        return Executors.newSingleThreadExecutor().submit(call).get();
    }

    /** Whether the app logged a line containing the text (Timber's trees write to Log). */
    protected static boolean logged(String text) {
        return ShadowLog.getLogs().stream().anyMatch(item -> item.msg.contains(text));
    }

    /** Stands in for the device's geocoding service: answers the addresses a test sets, else none. */
    @Implements(Geocoder.class)
    public static class DeviceGeocoder {
        static final List<Address> addresses = new ArrayList<>();

        @Implementation
        protected static boolean isPresent() {
            return true;
        }

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            return new ArrayList<>(addresses);
        }
    }
}
