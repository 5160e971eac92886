package com.pelvovel.goldcamera.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.pelvovel.goldcamera.components.ZoomImageView;
import com.pelvovel.goldcamera.root.R;
import com.pelvovel.goldcamera.util.ImageAlbumsUtils;

import org.junit.Test;

import java.util.List;

/** The gallery's jobs from the camera screen's gallery button. */
public class GalleryPreviewTest extends GalleryPhone {

    @Test
    public void browsesAllMediaNewestFirstZoomsAndTapTogglesBars() throws Exception {
        Uri older = addPhoto("older", JULY_2019, GATE_LAT, GATE_LNG);
        Uri clip = addVideo("clip", JULY_2019 + 60_000);
        Uri newest = addPhoto("newest", JULY_2019 + 120_000, GATE_LAT, GATE_LNG);
        ActivityGalleryPreview gallery = galleryFromCamera().get();
        ViewPager pager = gallery.findViewById(R.id.photoViewPager);
        waitFor(() -> pictureShown(pager, 0));

        List<ImageAlbumsUtils.GalleryPhoto> shown = ImageAlbumsUtils.getInstance().getListImages();
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(newest.toString(), shown.get(0).getUri());
        assertEquals(clip.toString(), shown.get(1).getUri());
        assertEquals(older.toString(), shown.get(2).getUri());
        assertEquals(View.VISIBLE, page(pager, 1).findViewById(R.id.imageButtonVideoPlay).getVisibility());

        ZoomImageView photo = page(pager, 0).findViewById(R.id.imageView);
        pinch(photo, 2.5f);
        assertEquals(2.5f, photo.getCurrentZoom(), 0.01f);

        View topBar = gallery.findViewById(R.id.topBar);
        assertEquals(View.VISIBLE, topBar.getVisibility());
        tap(photo);
        StartApp.idle(100, () -> false);
        assertEquals(View.INVISIBLE, topBar.getVisibility());
        assertEquals(View.INVISIBLE, gallery.findViewById(R.id.bottomBar).getVisibility());
    }
}
