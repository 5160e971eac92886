package com.pelvovel.goldcamera.util;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.exifinterface.media.ExifInterface;

import com.pelvovel.cameraplus.sdk.checkin.FrameInfo;
import com.pelvovel.cameraplus.sdk.common.GeoLocation;
import com.pelvovel.cameraplus.sdk.common.ScreenOrientation;
import com.pelvovel.cameraplus.sdk.exif.ExifMetadata;
import com.pelvovel.goldcamera.camera.CaptureRequest;
import com.pelvovel.goldcamera.camerautility.MediaSaver;
import com.pelvovel.goldcamera.framepager.FramePage;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import timber.log.Timber;

/**
 * Puts captured photos and videos into the gallery (MediaStore). Photos get the place and the
 * frame's metadata in EXIF (GPS tags, and the ExifMetadata JSON in the user comment), which the
 * gallery reads back.
 */
public class ContentUtil {
    private static final String DESCRIPTION = "Created by Camera+";

    /**
     * A camera JPEG is in the sensor's landscape layout. As in VideoRecordTask, it is mirrored for
     * the front camera and turned a quarter clockwise to the portrait screen, where the overlay
     * (rendered for the capture's orientation on a portrait canvas) is drawn over it; the result
     * is turned to the capture's screen orientation. Returns the new content Uri, or null.
     */
    public static Uri savePhoto(Context context, byte[] jpeg, File overlay, CaptureRequest request) {
        Bitmap photo = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        if (photo == null) {
            return null;
        }
        Matrix matrix = new Matrix();
        if (request.isFrontCamera()) {
            matrix.postScale(-1, 1);
        }
        matrix.postRotate(90);
        Bitmap portrait = Bitmap.createBitmap(photo, 0, 0, photo.getWidth(), photo.getHeight(), matrix, true)
                .copy(Bitmap.Config.ARGB_8888, true);
        Bitmap frame = overlay == null ? null : BitmapFactory.decodeFile(overlay.getAbsolutePath());
        if (frame != null) {
            new Canvas(portrait).drawBitmap(frame, null,
                    new Rect(0, 0, portrait.getWidth(), portrait.getHeight()), new Paint(Paint.FILTER_BITMAP_FLAG));
        }
        return save(context, turn(portrait, request.getScreenOrientation()), request);
    }

    /**
     * The AR screenshot already shows what the screen showed (effect, mirroring), so it is only
     * turned to the capture's screen orientation.
     */
    public static Uri saveARPhoto(Context context, byte[] jpeg, CaptureRequest request) {
        Bitmap photo = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        return photo == null ? null : save(context, turn(photo, request.getScreenOrientation()), request);
    }

    /**
     * Adds the MediaStore row of a recorded MP4 (already in the public camera folder).
     */
    public static Uri saveVideo(ContentResolver contentResolver, File file, long durationMs) {
        long now = System.currentTimeMillis();
        String name = file.getName();
        ContentValues values = new ContentValues();
        values.put(MediaStore.Video.Media.TITLE, name.substring(0, name.lastIndexOf('.') < 0 ? name.length() : name.lastIndexOf('.')));
        values.put(MediaStore.Video.Media.DISPLAY_NAME, name);
        values.put(MediaStore.Video.Media.DESCRIPTION, DESCRIPTION);
        values.put(MediaStore.Video.Media.DATE_TAKEN, now);
        values.put(MediaStore.Video.Media.DATE_MODIFIED, now / 1000);
        values.put(MediaStore.Video.Media.DATE_ADDED, now / 1000);
        values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
        values.put(MediaStore.Video.Media.DATA, file.getAbsolutePath());
        values.put(MediaStore.Video.Media.SIZE, file.length());
        values.put(MediaStore.Video.Media.DURATION, durationMs);
        try {
            return contentResolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
        } catch (RuntimeException e) {
            Timber.e(e);
            return null;
        }
    }

    /**
     * Portrait screens keep the portrait picture; the others turn it back by their angle, as
     * ActivityFrames does.
     */
    private static Bitmap turn(Bitmap bitmap, ScreenOrientation orientation) {
        if (orientation == null || orientation.isPortrait()) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(-orientation.getAngle());
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    private static Uri save(Context context, Bitmap bitmap, CaptureRequest request) {
        File temp = null;
        try {
            temp = File.createTempFile("capture", ".jpg", context.getCacheDir());
            try (FileOutputStream out = new FileOutputStream(temp)) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
            }
            Date now = new Date();
            GeoLocation geoLocation = request.getGeoLocation() != null ? request.getGeoLocation() : new GeoLocation();
            FramePage page = request.getFramePage();
            FrameInfo frameInfo = page != null && page.getFrame() != null ? page.getFrame().getFrameInfo() : null;

            ExifInterface exif = new ExifInterface(temp.getAbsolutePath());
            exif.setAttribute(ExifInterface.TAG_DATETIME,
                    new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US).format(now));
            if (geoLocation.isLocationSet()) {
                exif.setLatLong(geoLocation.getLatitude(), geoLocation.getLongitude());
            }
            if (frameInfo != null || geoLocation.isLocationInfoSet()) {
                ExifMetadata metadata = new ExifMetadata();
                metadata.setUserCommentMetadata(frameInfo, geoLocation, TimeZone.getDefault());
                exif.setAttribute(ExifInterface.TAG_USER_COMMENT, metadata.serialize());
            }
            exif.saveAttributes();

            Uri[] saved = new Uri[1];
            String title = String.format("Camera_%s", new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(now));
            new MediaSaver(context.getContentResolver()).addImage(readFile(temp), title,
                    now.getTime(), now.getTime(),
                    geoLocation.isLocationSet() ? geoLocation.getLocation() : null, DESCRIPTION,
                    bitmap.getWidth(), bitmap.getHeight(), 0, uri -> saved[0] = uri);
            return saved[0];
        } catch (IOException e) {
            Timber.e(e);
            return null;
        } finally {
            if (temp != null) {
                temp.delete();
            }
        }
    }

    private static byte[] readFile(File file) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[65536];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }
}
