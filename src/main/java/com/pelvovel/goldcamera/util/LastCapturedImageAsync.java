/*
 * Off the main thread, loads the full media timeline through the ImageAlbumsUtils singleton and
 * shows its first (newest-modified) item in the given ImageView with Glide. ImageAlbumsUtils.init
 * must have run before execute.
 */
package com.pelvovel.goldcamera.util;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.pelvovel.goldcamera.util.ImageAlbumsUtils.GalleryPhoto;

import java.util.List;

public class LastCapturedImageAsync extends AsyncTask<Void, Void, GalleryPhoto> {
    private ImageView imageView;

    public LastCapturedImageAsync(Context context, ImageView imageView) {
        this.imageView = imageView;
        imageView.getMeasuredWidth();
        imageView.getMeasuredHeight();
    }

    @Override
    protected GalleryPhoto doInBackground(Void... voids) {
        List<GalleryPhoto> galleryTimelineImages = ImageAlbumsUtils.getInstance().getGalleryTimelineImages();
        // Reading the timeline also deletes watermarked images as a side effect.
        return (galleryTimelineImages == null || galleryTimelineImages.size() <= 0) ? null : galleryTimelineImages.get(0);
    }

    @Override
    protected void onPostExecute(GalleryPhoto photo) {
        super.onPostExecute(photo);
        if (photo != null) {
            Glide.with(this.imageView).load(photo.getUri()).into(this.imageView);
        } else {
            // Colour 0 is fully transparent, so the view is blanked when there is no media.
            ColorDrawable colorDrawable = new ColorDrawable(0);
            this.imageView.setImageDrawable(colorDrawable);
        }
    }
}
