/*
 * Checks three rules behind the gallery jobs. First, a shared photo is replaced by a watermarked
 * copy only when the setting is on and its post has a frame. Second, a photo without a place,
 * opened from the gallery, offers to turn photo information off and lists places near the phone.
 * Third, a framed copy that is framed again keeps its first frame's id in the EXIF user comment.
 * The tests seed photos and posts through the base class and drive screens through StartApp. To
 * follow saves, they read the launch-gallery screen's view model and its private photoUri field.
 */
package com.pelvovel.goldcamera.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.exifinterface.media.ExifInterface;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.pelvovel.cameraplus.sdk.checkin.FrameInfo;
import com.pelvovel.cameraplus.sdk.exif.ExifMetadata;
import com.pelvovel.cameraplus.sdk.post.PostRepository;
import com.pelvovel.goldcamera.GoldCamera;
import com.pelvovel.goldcamera.gallery.GalleryFramePagerViewModel;
import com.pelvovel.goldcamera.launchgallery.LaunchGalleryActivity;
import com.pelvovel.goldcamera.root.R;
import com.pelvovel.goldcamera.util.FileUtils;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/** Rules the gallery jobs rest on. */
public class GalleryRulesTest extends GalleryPhone {

    @Test
    public void sharedPhotoIsWatermarkedOnlyWithTheSettingOnAndAFramedPost() throws Exception {
        // The plain photo is newer, so it is page 0 and the framed photo is page 1.
        Uri framed = addPhoto("framed", JULY_2019, GATE_LAT, GATE_LNG);
        Uri plain = addPhoto("plain", JULY_2019 + 60_000, GATE_LAT, GATE_LNG);
        FrameInfo frame = new FrameInfo();
        frame.setId(1011);
        PostRepository posts = GoldCamera.getInstance().getPlatform().getPostRepository();
        posts.addNewPost(framed.toString(), frame, 0, true, true);
        // The plain photo's post has a null frame, so only the other photo counts as framed.
        posts.addNewPost(plain.toString(), null, 0, true, true);
        installApp("com.example.share", "image/*");
        ActivityGalleryPreview gallery = galleryFromCamera().get();
        ViewPager pager = gallery.findViewById(R.id.photoViewPager);
        waitFor(() -> pictureShown(pager, 0));

        gallery.findViewById(R.id.shareButton).performClick();
        // A post without a frame is shared by its own URI, even with the watermark setting on.
        assertEquals(plain, ((Intent) started(gallery).getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM));
        pager.setCurrentItem(1);
        // With the setting off, the framed photo is also shared by its own URI. So a watermarked
        // copy needs both the setting and a framed post.
        GoldCamera.getInstance().getAppState().setShowWatermark(false);
        gallery.findViewById(R.id.shareButton).performClick();
        assertEquals(framed, ((Intent) started(gallery).getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void photoWithoutPlaceOffersToTurnOffPhotoInformation() throws Exception {
        Bundle extras = new Bundle();
        extras.putBoolean("fromGallery", true);
        // The photo gets coordinates 0, 0, which is the photo-without-a-place case. The
        // fromGallery and photoUri extras start the app on that photo.
        extras.putString("photoUri", addPhoto("nowhere", JULY_2019, 0, 0).toString());
        ActivityController<?> gallery = StartApp.follow(StartApp.launch(extras));
        // The phone knows where it is (in Lisbon), so only the photo's place is missing.
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(38.6916);
        here.setLongitude(-9.2160);
        here.setAccuracy(5);
        here.setTime(System.currentTimeMillis());
        here.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        // The simulated fix goes through the shadow location manager, which gives the screen the
        // phone's own place.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        TextView alert = gallery.get().findViewById(R.id.alertTitleTextView);
        // Waits until the alert's title reads Uh-Oh and its parent panel is visible.
        waitFor(() -> "Uh-Oh".contentEquals(alert.getText()) && ((View) alert.getParent()).getVisibility() == View.VISIBLE);
        // Tapping the description turns the photo-information switch off.
        gallery.get().findViewById(R.id.alertDescriptionTextView).performClick();
        assertFalse(((Switch) gallery.get().findViewById(R.id.toggleSwitch)).isChecked());
        ListView places = gallery.get().findViewById(R.id.menuListView);
        // Two rows appear, and row 1 is a named place near the simulated location.
        waitFor(() -> places.getChildCount() == 2);
        assertEquals("Belém Tower", ((TextView) places.getChildAt(1).findViewById(R.id.nameTextView)).getText().toString());
    }

    @Test
    public void framedCopyFramedAgainKeepsItsFirstFramesPhotoInformation() throws Exception {
        Uri photo = addPhoto("berlin", JULY_2019, GATE_LAT, GATE_LNG);
        ActivityController<?> camera = StartApp.follow(StartApp.launch(null));
        camera.get().startActivity(new Intent(app, LaunchGalleryActivity.class).putExtra("photoUri", photo.toString()));
        // The camera screen starts the launch-gallery screen with the photo, and follow brings
        // that screen up.
        LaunchGalleryActivity screen = (LaunchGalleryActivity) StartApp.follow(camera).get();
        ListView places = screen.findViewById(R.id.menuListView);
        waitFor(() -> places.getChildCount() == 3);
        // After three place rows load, row 1 is picked.
        places.performItemClick(places.getChildAt(1), 1, 1);
        GalleryFramePagerViewModel pager = ViewModelProviders.of((FragmentActivity) screen).get(GalleryFramePagerViewModel.class);
        // Five pages plus a current page with a frame mean the place's frames have loaded.
        waitFor(() -> pager.getPages().getValue() != null && pager.getPages().getValue().size() == 5
                && pager.getCurrentPage().getValue() != null && pager.getCurrentPage().getValue().getFrame() != null);
        int first = pager.getCurrentPage().getValue().getFrame().getFrameInfo().getId();
        screen.findViewById(R.id.button_launchgallery_save).performClick();
        // Saving swaps the screen's private photoUri for the new copy's URI, so a change in that
        // field marks the save as done.
        waitFor(() -> !photo.equals(ReflectionHelpers.getField(screen, "photoUri")));
        Uri copy = ReflectionHelpers.getField(screen, "photoUri");

        RecyclerView pages = screen.findViewById(R.id.frameRecyclerView);
        // the place's choice shows its first or (when all its pages came at once) its second frame: the swipe goes
        // to the other one
        int next = pager.getCurrentIndex().getValue() + 1;
        // Scrolls one full width forward if the next page has a frame, otherwise one width back to
        // the other framed page.
        pages.scrollBy(pager.getPages().getValue().get(next).getFrame() != null ? pages.getWidth() : -pages.getWidth(), 0);
        waitFor(() -> pager.getCurrentPage().getValue().getFrame() != null
                && pager.getCurrentPage().getValue().getFrame().getFrameInfo().getId() != first);
        // The second save runs on the copy, which makes a copy of the copy.
        screen.findViewById(R.id.button_launchgallery_save).performClick();
        waitFor(() -> !copy.equals(ReflectionHelpers.getField(screen, "photoUri")));
        Uri copyOfCopy = ReflectionHelpers.getField(screen, "photoUri");
        ExifInterface exif = new ExifInterface(FileUtils.getRealPathFromUri(copyOfCopy, app));
        // The copy of the copy still carries the first frame's id in its EXIF user comment, not
        // the second frame's id.
        assertEquals(first, ExifMetadata.deserialize(exif.getAttribute(ExifInterface.TAG_USER_COMMENT)).getFrameId());
    }
}
