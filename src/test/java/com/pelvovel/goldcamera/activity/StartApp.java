package com.pelvovel.goldcamera.activity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import androidx.core.content.FileProvider;
import androidx.lifecycle.ViewModelProvider;

import com.pelvovel.cameraplus.sdk.cache.CacheDatabase;
import com.pelvovel.cameraplus.sdk.userevent.PostEventDatabase;
import com.pelvovel.goldcamera.util.ImageAlbumsUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;
import java.util.function.BooleanSupplier;

import stubs.camera.StandInCameras;
import stubs.server.StubServer;

/**
 * The start command (README): starts the stand-in server, then the app from the launcher intent its manifest
 * declares, as a device's home screen does, and saves a screenshot of the screen it shows to target/start.png.
 * It does the host's part only (grants and accepts nothing). Not a test: surefire runs only *Test classes.
 * The helpers are the host's part for the start tests too.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = StartApp.DeviceSurface.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        StubServer server = StubServer.start(18080, 443, new File("stubs/server/data"));
        try {
            ActivityController<?> shown = follow(launch(null));
            idle(3000, () -> false);
            screenshot(shown.get(), new File("target/start.png"));
        } finally {
            server.stop();
        }
    }

    /** Starts the launcher activity, with the camera stand-in installed, as the home screen does. */
    static ActivityController<?> launch(Bundle extras) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        StandInCameras.install(app);
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        intent.setClassName(app, app.getPackageManager().resolveActivity(intent, 0).activityInfo.name);
        return start(extras == null ? intent : intent.putExtras(extras));
    }

    static ActivityController<?> start(Intent intent) throws Exception {
        ActivityController<?> controller = Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
        idle(1000, () -> false);
        return controller;
    }

    /** While the shown activity has started another one, shows that one and stops (and, if finishing, destroys) it. */
    static ActivityController<?> follow(ActivityController<?> shown) throws Exception {
        Intent next;
        while ((next = shadowOf(shown.get()).getNextStartedActivity()) != null && next.getComponent() != null) {
            shown.pause();
            ActivityController<?> started = start(next);
            shown.stop();
            if (shown.get().isFinishing()) {
                shown.destroy();
            }
            shown = started;
        }
        return shown;
    }

    /** Runs the main looper for up to the given time, until the condition holds. */
    static boolean idle(long millis, BooleanSupplier until) throws InterruptedException {
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (until.getAsBoolean()) {
                return true;
            }
        }
        return until.getAsBoolean();
    }

    /**
     * The app's process ends: the singletons its app left in this JVM (its databases, cached file paths, view model
     * factory) go, so that the next test's app builds its object graph afresh from its own start.
     */
    static void endProcess() {
        for (Class<?> type : new Class<?>[]{PostEventDatabase.class, CacheDatabase.class, ImageAlbumsUtils.class}) {
            ReflectionHelpers.setStaticField(type, "instance", null);
        }
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        ReflectionHelpers.setStaticField(ViewModelProvider.AndroidViewModelFactory.class, "sInstance", null);
    }

    /** A GPS fix, as the device's location service gives it. */
    static Location fix(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(5);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return location;
    }

    static void screenshot(Activity activity, File file) throws Exception {
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot of " + activity.getClass().getSimpleName() + ": " + file.getAbsolutePath());
    }

    /** A device's surface: the size the app asks for with setFixedSize comes back in surfaceChanged. */
    @Implements(SurfaceView.class)
    public static class DeviceSurface extends ShadowSurfaceView {
        private final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
            @Override
            public void setFixedSize(int width, int height) {
                new Handler(Looper.getMainLooper()).post(() -> emitSurfaceChanged(PixelFormat.RGBX_8888, width, height));
            }
        };

        @Implementation
        @Override
        protected SurfaceHolder getHolder() {
            return holder;
        }

        @Override
        public FakeSurfaceHolder getFakeSurfaceHolder() {
            return holder;
        }
    }
}
