package com.pelvovel.goldcamera.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.exifinterface.media.ExifInterface;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.RecyclerView;

import com.pelvovel.cameraplus.sdk.exif.ExifMetadata;
import com.pelvovel.cameraplus.sdk.post.PostEntity;
import com.pelvovel.goldcamera.GoldCamera;
import com.pelvovel.goldcamera.framepager.FramePage;
import com.pelvovel.goldcamera.gallery.GalleryFramePagerViewModel;
import com.pelvovel.goldcamera.root.R;
import com.pelvovel.goldcamera.util.FileUtils;
import com.pelvovel.goldcamera.util.ImageAlbumsUtils;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.Executors;

/** Framing a gallery photo, from the gallery launch with a photo. */
public class GalleryFramesTest extends GalleryPhone {

    /**
     * The extras mark the launch as coming from the gallery and pass the photo's Uri as a string;
     * StartApp.follow then opens the screen the launch hands on to.
     */
    private ActivityController<?> galleryLaunch(Uri photo) throws Exception {
        Bundle extras = new Bundle();
        extras.putBoolean("fromGallery", true);
        extras.putString("photoUri", photo.toString());
        return StartApp.follow(StartApp.launch(extras));
    }

    /** The menu's place rows (row 0 is the place-less "around me" row). */
    private static ListView places(ActivityController<?> screen, int rows) throws Exception {
        ListView places = screen.get().findViewById(R.id.menuListView);
        // Waits for exactly this many rows. For example, 3 is the "around me" row plus two places,
        // and 1 is that row alone.
        waitFor(() -> places.getChildCount() == rows);
        return places;
    }

    private static String place(ListView places, int row) {
        return ((TextView) places.getChildAt(row).findViewById(R.id.nameTextView)).getText().toString();
    }

    @Test
    public void galleryPhotoShowsThePlacesOfItsExifPlaceAndDateUnlessToggledOff() throws Exception {
        ActivityController<?> gallery = galleryLaunch(addPhoto("berlin", JULY_2019, GATE_LAT, GATE_LNG));
        // Only the launched photo is paged, and this launch hides the delete button.
        assertEquals(1, ((androidx.viewpager.widget.ViewPager) gallery.get().findViewById(R.id.photoViewPager)).getAdapter().getCount());
        assertEquals(View.GONE, gallery.get().findViewById(R.id.deleteButton).getVisibility());
        ListView places = places(gallery, 3);
        assertEquals("Brandenburg Gate", place(places, 1));
        assertEquals("Museum Island", place(places, 2));
        assertEquals("Berlin, Berlin", ((TextView) gallery.get().findViewById(R.id.locationTextView)).getText().toString());
        assertEquals("12:00 PM, July 1, 2019", ((TextView) gallery.get().findViewById(R.id.dateTimeTextView)).getText().toString());

        // The switch starts checked. Turning it off leaves only row 0, and turning it back on
        // brings both place rows back.
        Switch timeTravel = gallery.get().findViewById(R.id.toggleSwitch);
        assertTrue(timeTravel.isChecked());
        timeTravel.performClick();
        places(gallery, 1);
        timeTravel.performClick();
        assertEquals("Museum Island", place(places(gallery, 3), 2));
    }

    @Test
    public void framesThePhotoAtAPlaceSwipingFramesAndStampThenSavesACopyWithExifAndPost() throws Exception {
        Uri photo = addPhoto("berlin", JULY_2019, GATE_LAT, GATE_LNG);
        ActivityController<?> gallery = galleryLaunch(photo);
        ListView places = places(gallery, 3);
        // Clicks child 1 at position 1 with id 1, which is the Brandenburg Gate row.
        places.performItemClick(places.getChildAt(1), 1, 1);
        ActivityController<?> cancelled = next(gallery);
        cancelled.get().findViewById(R.id.buttonCancel).performClick();
        assertTrue(cancelled.get().isFinishing());
        // ActivityController moves a screen through its lifecycle only when told to, so the
        // cancelled screen is taken down and the gallery restarted by hand.
        cancelled.pause().stop().destroy();
        gallery.restart().resume();

        // The filter button reopens the menu, so the place rows are looked up and waited for
        // again.
        gallery.get().findViewById(R.id.filterButton).performClick();
        places = places(gallery, 3);
        places.performItemClick(places.getChildAt(1), 1, 1);
        ActivityController<?> frames = next(gallery);
        // The frames screen's view model reports which frame page is current.
        GalleryFramePagerViewModel pager = ViewModelProviders.of((FragmentActivity) frames.get()).get(GalleryFramePagerViewModel.class);
        waitFor(() -> frameShown(pager, 1011));
        View stamp = frames.get().findViewById(R.id.imageview_frames_date_stamp);
        View stampButton = frames.get().findViewById(R.id.button_frames_stamp);
        // The frame shows a date itself, so the stamp starts off.
        assertEquals(View.GONE, stamp.getVisibility());
        stampButton.performClick();
        assertEquals(View.VISIBLE, stamp.getVisibility());
        stampButton.performClick();
        assertEquals(View.GONE, stamp.getVisibility());
        RecyclerView pages = frames.get().findViewById(R.id.frameRecyclerView);
        // Scrolling by one full width moves to the next page, frame 1012.
        pages.scrollBy(pages.getWidth(), 0);
        waitFor(() -> frameShown(pager, 1012));
        // On frame 1012 this click makes the stamp visible, so the stamp is on when the copy is
        // saved.
        stampButton.performClick();
        assertEquals(View.VISIBLE, stamp.getVisibility());

        frames.get().findViewById(R.id.buttonSave).performClick();
        waitFor(() -> frames.get().isFinishing());
        // Takes the app's first listed image as the saved copy; it must differ from the original
        // photo.
        Uri copy = Uri.parse(ImageAlbumsUtils.getInstance().getListImages().get(0).getUri());
        assertNotEquals(photo, copy);
        ExifInterface exif = new ExifInterface(FileUtils.getRealPathFromUri(copy, app));
        // The copy keeps the source photo's EXIF date and latitude and records frame 1012 in its
        // user comment.
        assertEquals("2019:07:01 12:00:00", exif.getAttribute(ExifInterface.TAG_DATETIME));
        assertEquals(GATE_LAT, exif.getLatLong()[0], 0.0001);
        assertEquals(1012, ExifMetadata.deserialize(exif.getAttribute(ExifInterface.TAG_USER_COMMENT)).getFrameId());
        // The repository is read on a separate thread, and get() blocks until that read returns.
        PostEntity post = Executors.newSingleThreadExecutor().submit(
                () -> GoldCamera.getInstance().getPlatform().getPostRepository().getPost(copy.toString())).get();
        assertEquals(1012, post.getFrameId());
        // The server receives the post asynchronously, so the test waits for it before checking
        // its source.
        waitFor(() -> server.posts().size() == 1);
        assertEquals("gallery_past", server.posts().get(0).get("source").getAsString());
    }

    /**
     * The current page, and its frame, can be null while the pager is still loading, so both are
     * checked before the id.
     */
    private static boolean frameShown(GalleryFramePagerViewModel pager, int frameId) {
        FramePage page = pager.getCurrentPage().getValue();
        return page != null && page.getFrame() != null && page.getFrame().getFrameInfo().getId() == frameId;
    }
}
