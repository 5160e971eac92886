package com.pelvovel.cameraplus.sdk.util;

import android.graphics.Bitmap;
import android.graphics.Matrix;

public class BitmapUtils {

    /**
     * Scales to newWidth, keeping the aspect ratio, so the height may fall short of or pass
     * newHeight; the caller places it within that height.
     */
    public static Bitmap getResizedBitmap(Bitmap bitmap, int newWidth, int newHeight) {
        int height = Math.round(bitmap.getHeight() * (newWidth / (float) bitmap.getWidth()));
        return Bitmap.createScaledBitmap(bitmap, newWidth, height, true);
    }

    /**
     * Turns clockwise by the given degrees; 90 and 270 swap width and height.
     */
    public static Bitmap getRotatedBitmap(Bitmap bitmap, int degrees) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }
}
