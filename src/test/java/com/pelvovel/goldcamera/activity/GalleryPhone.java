package com.pelvovel.goldcamera.activity;

import static com.pelvovel.goldcamera.activity.StartApp.follow;
import static com.pelvovel.goldcamera.activity.StartApp.idle;
import static com.pelvovel.goldcamera.activity.StartApp.launch;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import androidx.exifinterface.media.ExifInterface;
import androidx.viewpager.widget.ViewPager;

import com.pelvovel.cameraplus.sdk.user.User;
import com.pelvovel.goldcamera.GoldCamera;
import com.pelvovel.goldcamera.adapter.RecyclePagerAdapter;
import com.pelvovel.goldcamera.components.ZoomImageView;
import com.pelvovel.goldcamera.root.R;
import com.pelvovel.goldcamera.util.BitmapUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowScaleGestureDetector;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ShortBuffer;
import java.util.function.BooleanSupplier;

import stubs.media.StandInMediaStore;
import stubs.server.StubServer;

/**
 * A returning user's phone for the gallery tests: terms accepted; internet (granted at install), camera, storage and
 * location granted; the media provider holding the photos and videos a test adds (files in DCIM/Camera); the
 * stand-in server up. Screens open as the app hands them on (StartApp.follow). Real graphics: the app measures and
 * draws text and bitmaps. Run under flock /tmp/stub-ports.lock.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class GalleryPhone {
    /** 1 July 2019, 12:00 Berlin time: the photos' EXIF date. */
    static final long JULY_2019 = 1561975200000L;
    /** Next to the Brandenburg Gate, a place of the stand-in server. */
    static final double GATE_LAT = 52.5163, GATE_LNG = 13.3777;
    final Application app = RuntimeEnvironment.getApplication();
    StubServer server;

    @Before
    public void setUpPhone() throws Exception {
        // Robolectric's native graphics look up their JNI classes on first use; a first use on a worker thread of the
        // camera screen was seen to fail ("Class not found: java/nio/ShortBuffer") and abort the VM, so a first use
        // happens here, on the main thread.
        Bitmap.createBitmap(1, 1, Bitmap.Config.RGB_565).copyPixelsToBuffer(ShortBuffer.allocate(1));
        server = StubServer.start(18080, 443, new File("stubs/server/data"));
        StandInMediaStore.install();
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION);
        User user = GoldCamera.getInstance().getUserRepository().getUser();
        user.setAcceptPermissionTerms(true);
        GoldCamera.getInstance().getUserRepository().updateUser(user);
    }

    @After
    public void stopServer() {
        server.stop();
        StartApp.endProcess();
    }

    Uri addPhoto(String name, long dateTaken, double lat, double lng) throws Exception {
        return addPhoto(cameraFolder(), name, dateTaken, lat, lng);
    }

    /** A 300x400 JPEG with EXIF date (JULY_2019 local time) and place, and its media row. */
    Uri addPhoto(File folder, String name, long dateTaken, double lat, double lng) throws Exception {
        folder.mkdirs();
        File file = new File(folder, name + ".jpg");
        Bitmap bitmap = Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(BitmapUtils.getByteDataFromBitmap(bitmap));
        }
        ExifInterface exif = new ExifInterface(file.getPath());
        exif.setLatLong(lat, lng);
        exif.setAttribute(ExifInterface.TAG_DATETIME, "2019:07:01 12:00:00");
        exif.saveAttributes();
        ContentValues values = row(file, dateTaken, "image/jpeg");
        values.put("latitude", lat);
        values.put("longitude", lng);
        return app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }

    /** A 2:05 video row (its file holds no frames: nothing here decodes video). */
    Uri addVideo(String name, long dateTaken) throws Exception {
        File file = new File(cameraFolder(), name + ".mp4");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[1024]);
        }
        ContentValues values = row(file, dateTaken, "video/mp4");
        values.put("duration", 125000);
        return app.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
    }

    private static File cameraFolder() {
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");
        dir.mkdirs();
        return dir;
    }

    private static ContentValues row(File file, long dateTaken, String mimeType) {
        ContentValues values = new ContentValues();
        values.put("_data", file.getPath());
        values.put("title", file.getName());
        values.put("datetaken", dateTaken);
        values.put("date_modified", dateTaken / 1000);
        values.put("mime_type", mimeType);
        values.put("_size", file.length());
        return values;
    }

    /** From the launcher to the camera screen, then its gallery button. */
    @SuppressWarnings("unchecked")
    ActivityController<ActivityGalleryPreview> galleryFromCamera() throws Exception {
        ActivityController<?> camera = follow(launch(null));
        camera.get().findViewById(R.id.galleryButton).performClick();
        return (ActivityController<ActivityGalleryPreview>) follow(camera);
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        assertTrue("timed out", idle(30000, condition));
    }

    /** Waits for the screen to start another (an app, a chooser or a screen of its own) and gives its Intent. */
    static Intent started(Activity screen) throws InterruptedException {
        waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
        return shadowOf(screen).getNextStartedActivity();
    }

    /** Waits for the screen to start one of the app's screens and shows that one (StartApp.follow). */
    static ActivityController<?> next(ActivityController<?> screen) throws Exception {
        waitFor(() -> shadowOf(screen.get()).peekNextStartedActivity() != null);
        return follow(screen);
    }

    /** Installs another app whose activity takes ACTION_SEND and ACTION_EDIT of these types. */
    void installApp(String packageName, String... mimeTypes) throws Exception {
        ComponentName component = new ComponentName(packageName, packageName + ".Main");
        ShadowPackageManager packages = shadowOf(app.getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        packages.installPackage(info);
        packages.addActivityIfNotPresent(component);
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SEND);
        filter.addAction(Intent.ACTION_EDIT);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String type : mimeTypes) {
            filter.addDataType(type);
        }
        packages.addIntentFilterForActivity(component, filter);
    }

    /** The view of the pager's page at that position (null while it is not in the pager). */
    static View page(ViewPager pager, int position) {
        RecyclePagerAdapter.ViewHolder holder = ((RecyclePagerAdapter<?>) pager.getAdapter()).getViewHolder(position);
        return holder == null ? null : holder.itemView;
    }

    /** The pager's page at that position shows its picture. */
    static boolean pictureShown(ViewPager pager, int position) {
        View page = pager.getAdapter() == null ? null : page(pager, position);
        return page != null && ((ZoomImageView) page.findViewById(R.id.imageView)).getDrawable().getIntrinsicWidth() > 0;
    }

    /** A line the app logged (Timber to android.util.Log). */
    static boolean logged(String message) {
        return ShadowLog.getLogs().stream().anyMatch(log -> log.msg.equals(message));
    }

    static void tap(View view) {
        long t = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /**
     * A pinch on a zoom view. Robolectric's ScaleGestureDetector measures no fingers: its shadow hands the view's
     * listener the scale factor set here, as the detector does while two fingers spread.
     */
    static void pinch(ZoomImageView view, float factor) {
        ScaleGestureDetector detector = ReflectionHelpers.getField(view, "scaleDetector");
        ShadowScaleGestureDetector shadow = Shadow.extract(detector);
        shadow.setScaleFactor(factor);
        shadow.setFocusXY(view.getWidth() / 2f, view.getHeight() / 2f);
        shadow.getListener().onScale(detector);
    }
}
