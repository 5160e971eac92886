/*
 * Scales any bitmap to a fixed 300x400 without filtering, ignoring its aspect ratio.
 */
package com.pelvovel.cameraplus.sdk.render.thumbnail;

import android.graphics.Bitmap;

public class ThumbnailRenderer {
    public static Bitmap renderThumbnail(Bitmap bitmap) {
        return Bitmap.createScaledBitmap(bitmap, 300, 400, false);
    }
}
