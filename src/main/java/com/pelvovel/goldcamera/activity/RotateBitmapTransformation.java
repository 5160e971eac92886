/*
 * A Glide transformation that rotates each loaded bitmap by the angle of frames.orientation. The
 * disk cache key combines frames.imageUrl and that angle, so each rotation of each image is cached
 * separately.
 */
package com.pelvovel.goldcamera.activity;

import android.graphics.Bitmap;
import android.graphics.Matrix;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

import java.security.MessageDigest;

class RotateBitmapTransformation extends BitmapTransformation {
    final ActivityFrames frames;

    RotateBitmapTransformation(ActivityFrames frames) {
        this.frames = frames;
    }

    @Override
    protected Bitmap transform(@NonNull BitmapPool pool, @NonNull Bitmap toTransform, int outWidth, int outHeight) {
        Matrix matrix = new Matrix();
        matrix.postRotate(frames.orientation.getAngle());
        // Rotates the whole source bitmap and ignores outWidth and outHeight; at 90 degrees, a
        // 400x300 bitmap becomes 300x400, with filtering off.
        return Bitmap.createBitmap(toTransform, 0, 0, toTransform.getWidth(), toTransform.getHeight(), matrix, false);
    }

    @Override
    public void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {
        // For example, an image URL followed by "90". The angle is read at each call, so a changed
        // orientation gives a new key.
        messageDigest.update((frames.imageUrl + frames.orientation.getAngle()).getBytes());
    }
}
