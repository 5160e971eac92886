package com.pelvovel.goldcamera.util;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

/**
 * App-side bitmap helpers (the SDK's com.pelvovel.cameraplus.sdk.util.BitmapUtils is a different
 * class).
 */
public class BitmapUtils {

    /**
     * The JPEG bytes (quality 100) that MediaSaver.addImage stores as the photo file.
     */
    public static byte[] getByteDataFromBitmap(Bitmap bitmap) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
        return stream.toByteArray();
    }
}
