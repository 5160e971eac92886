package com.pelvovel.goldcamera.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;

import androidx.exifinterface.media.ExifInterface;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProviders;

import com.pelvovel.cameraplus.sdk.exif.ExifMetadata;
import com.pelvovel.goldcamera.framepager.FramePage;
import com.pelvovel.goldcamera.gallery.GalleryFramePagerViewModel;
import com.pelvovel.goldcamera.launchgallery.LaunchGalleryActivity;
import com.pelvovel.goldcamera.root.R;
import com.pelvovel.goldcamera.util.FileUtils;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/** The launch-gallery screen: one photo (extra photoUri) to frame, save and share. */
public class LaunchGalleryTest extends GalleryPhone {

    /** The app started as usual; then the screen opened with the photo (nothing in the app opens it). */
    @SuppressWarnings("unchecked")
    private ActivityController<LaunchGalleryActivity> open(Uri photo) throws Exception {
        ActivityController<?> camera = StartApp.follow(StartApp.launch(null));
        camera.get().startActivity(new Intent(app, LaunchGalleryActivity.class).putExtra("photoUri", photo.toString()));
        return (ActivityController<LaunchGalleryActivity>) StartApp.follow(camera);
    }

    @Test
    public void picksAPlaceOfThePhotoAndSavesAFramedCopy() throws Exception {
        Uri photo = addPhoto("berlin", JULY_2019, GATE_LAT, GATE_LNG);
        LaunchGalleryActivity screen = open(photo).get();
        screen.findViewById(R.id.imagebutton_launchgallery_open).performClick();
        ListView places = screen.findViewById(R.id.menuListView);
        waitFor(() -> places.getChildCount() == 3);
        places.performItemClick(places.getChildAt(1), 1, 1);
        GalleryFramePagerViewModel pager = ViewModelProviders.of((FragmentActivity) screen).get(GalleryFramePagerViewModel.class);
        waitFor(() -> {
            FramePage page = pager.getCurrentPage().getValue();
            return page != null && page.getFrame() != null && page.getFrame().getFrameInfo().getId() == 1012;
        });
        assertEquals(View.GONE, screen.findViewById(R.id.view_launchgallery_blocker).getVisibility());

        screen.findViewById(R.id.button_launchgallery_save).performClick();
        waitFor(() -> !photo.equals(ReflectionHelpers.getField(screen, "photoUri")));
        Uri copy = ReflectionHelpers.getField(screen, "photoUri");
        ExifInterface exif = new ExifInterface(FileUtils.getRealPathFromUri(copy, app));
        assertEquals(GATE_LAT, exif.getLatLong()[0], 0.0001);
        assertEquals(1012, ExifMetadata.deserialize(exif.getAttribute(ExifInterface.TAG_USER_COMMENT)).getFrameId());
        waitFor(() -> server.posts().size() == 1);
        assertEquals("gallery_past", server.posts().get(0).get("source").getAsString());
    }
}
