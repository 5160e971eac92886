package com.pelvovel.goldcamera.camerautility;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.location.Location;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.pelvovel.cameraplus.sdk.common.Callback;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import timber.log.Timber;

/**
 * Saves JPEG photos to the public camera folder (DCIM/Camera, where the app's videos go and the
 * gallery's "camera" album lives) and adds their MediaStore rows.
 */
public class MediaSaver {
    private final ContentResolver contentResolver;

    public MediaSaver(ContentResolver contentResolver) {
        this.contentResolver = contentResolver;
    }

    /**
     * Writes the file {@code title}.jpg (with a number added when the name is taken) and its row,
     * on the caller's thread, then calls back with the row's Uri, or null when either failed.
     * dateTaken and dateModified are in milliseconds; the location is stored when not null.
     */
    public void addImage(byte[] jpeg, String title, long dateTaken, long dateModified,
                         Location location, String description, int width, int height,
                         int orientation, Callback<Uri> callback) {
        Uri uri = null;
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");
        dir.mkdirs();
        File file = new File(dir, title + ".jpg");
        for (int i = 1; file.exists(); i++) {
            file = new File(dir, title + "_" + i + ".jpg");
        }
        try {
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(jpeg);
            }
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.TITLE, title);
            values.put(MediaStore.Images.Media.DISPLAY_NAME, file.getName());
            values.put(MediaStore.Images.Media.DESCRIPTION, description);
            values.put(MediaStore.Images.Media.DATE_TAKEN, dateTaken);
            values.put(MediaStore.Images.Media.DATE_MODIFIED, dateModified / 1000);
            values.put(MediaStore.Images.Media.DATE_ADDED, dateModified / 1000);
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
            values.put(MediaStore.Images.Media.ORIENTATION, orientation);
            values.put(MediaStore.Images.Media.DATA, file.getAbsolutePath());
            values.put(MediaStore.Images.Media.SIZE, jpeg.length);
            values.put(MediaStore.Images.Media.WIDTH, width);
            values.put(MediaStore.Images.Media.HEIGHT, height);
            if (location != null) {
                values.put(MediaStore.Images.Media.LATITUDE, location.getLatitude());
                values.put(MediaStore.Images.Media.LONGITUDE, location.getLongitude());
            }
            uri = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        } catch (IOException | RuntimeException e) {
            Timber.e(e);
        }
        if (uri == null) {
            file.delete();
        }
        callback.onComplete(uri);
    }
}
