/*
 * Drives the gallery preview screen under Robolectric. Each test seeds photos or videos through
 * the base class helpers, opens the gallery from the camera screen's gallery button, and waits
 * until the first page is ready. It then clicks buttons and checks what the screen started or
 * changed. The ImageAlbumsUtils singleton holds the shared list and current image, and the tests
 * read it to confirm order, deletion and album picks. Activities a click starts are read with
 * started() or brought up with StartApp.follow, so every check comes after the click that causes
 * it.
 */
package com.pelvovel.goldcamera.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.database.Cursor;
import android.os.Environment;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.VideoView;

import android.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.pelvovel.cameraplus.sdk.checkin.FrameInfo;
import com.pelvovel.goldcamera.GoldCamera;
import com.pelvovel.goldcamera.components.ZoomImageView;
import com.pelvovel.goldcamera.root.R;
import com.pelvovel.goldcamera.util.ImageAlbumsUtils;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.util.List;

/** The gallery's jobs from the camera screen's gallery button. */
public class GalleryPreviewTest extends GalleryPhone {

    @Test
    public void browsesAllMediaNewestFirstZoomsAndTapTogglesBars() throws Exception {
        // Capture times are a minute apart with the video in the middle, so newest-first order
        // puts the newest photo at 0, the clip at 1 and the older photo at 2.
        Uri older = addPhoto("older", JULY_2019, GATE_LAT, GATE_LNG);
        Uri clip = addVideo("clip", JULY_2019 + 60_000);
        Uri newest = addPhoto("newest", JULY_2019 + 120_000, GATE_LAT, GATE_LNG);
        ActivityGalleryPreview gallery = galleryFromCamera().get();
        ViewPager pager = gallery.findViewById(R.id.photoViewPager);
        // Waiting for page 0's picture means the adapter and the singleton's list are loaded
        // before the counts and order below are read.
        waitFor(() -> pictureShown(pager, 0));

        List<ImageAlbumsUtils.GalleryPhoto> shown = ImageAlbumsUtils.getInstance().getListImages();
        // The video gets a page of its own, so the count is 3.
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(newest.toString(), shown.get(0).getUri());
        assertEquals(clip.toString(), shown.get(1).getUri());
        assertEquals(older.toString(), shown.get(2).getUri());
        // Page 1 is the clip, and a video page shows a play button.
        assertEquals(View.VISIBLE, page(pager, 1).findViewById(R.id.imageButtonVideoPlay).getVisibility());

        ZoomImageView photo = page(pager, 0).findViewById(R.id.imageView);
        // The pinch uses a factor of 2.5, and the view should end at 2.5, within 0.01.
        pinch(photo, 2.5f);
        assertEquals(2.5f, photo.getCurrentZoom(), 0.01f);

        View topBar = gallery.findViewById(R.id.topBar);
        assertEquals(View.VISIBLE, topBar.getVisibility());
        // A single tap on the photo hides both bars. The idle lets the posted hide run before the
        // visibility checks.
        tap(photo);
        StartApp.idle(100, () -> false);
        assertEquals(View.INVISIBLE, topBar.getVisibility());
        assertEquals(View.INVISIBLE, gallery.findViewById(R.id.bottomBar).getVisibility());
    }

    @Test
    public void sharesFramedPhotoWatermarkedAndVideoThroughChooserRecordingTheChosenApp() throws Exception {
        Uri clip = addVideo("clip", JULY_2019);
        Uri framed = addPhoto("framed", JULY_2019 + 60_000, GATE_LAT, GATE_LNG);
        FrameInfo frame = new FrameInfo();
        frame.setId(1011);
        // Adds a post for the photo's URI with a frame whose id is 1011, so page 0 counts as
        // framed. The clip is older, so it is page 1.
        GoldCamera.getInstance().getPlatform().getPostRepository().addNewPost(framed.toString(), frame, 0, true, true);
        // An installed app that takes both images and videos gives the chooser a target for each
        // media type.
        installApp("com.example.share", "image/*", "video/*");
        ActivityGalleryPreview gallery = galleryFromCamera().get();
        ViewPager pager = gallery.findViewById(R.id.photoViewPager);
        waitFor(() -> pictureShown(pager, 0));

        gallery.findViewById(R.id.shareButton).performClick();
        Intent chooser = started(gallery);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Uri shared = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The framed photo is not shared by its own URI. The stream is the app's file provider
        // serving a file under files/temp, and that file must be non-empty.
        assertEquals(app.getPackageName() + ".fileprovider", shared.getAuthority());
        assertTrue(new File(app.getFilesDir(), "temp/" + shared.getLastPathSegment()).length() > 0);
        // The chooser tells the app which app the user picked.
        app.sendBroadcast(new Intent("com.pelvovel.goldcamera.SHARE_ACTION")
                .putExtra(Intent.EXTRA_CHOSEN_COMPONENT, new ComponentName("com.example.share", "com.example.share.Main")));
        // The broadcast's chosen component is logged as a share_channel_more event, with the class
        // written in the short package/.class form.
        waitFor(() -> logged("Post event: share_channel_more com.example.share/.Main"));

        // After moving to the clip's page, the idle lets the page change settle before share is
        // clicked again.
        pager.setCurrentItem(1);
        StartApp.idle(100, () -> false);
        gallery.findViewById(R.id.shareButton).performClick();
        send = started(gallery).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("video/*", send.getType());
        assertEquals(clip, send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void editOffersTheEditorsInAChooser() throws Exception {
        Uri photo = addPhoto("photo", JULY_2019, GATE_LAT, GATE_LNG);
        installApp("com.example.editor", "image/*");
        ActivityGalleryPreview gallery = galleryFromCamera().get();
        waitFor(() -> pictureShown(gallery.findViewById(R.id.photoViewPager), 0));
        gallery.findViewById(R.id.editButton).performClick();
        // Edit opens a chooser that wraps an ACTION_EDIT intent, and its data is the shown photo's
        // URI.
        Intent chooser = started(gallery);
        Intent edit = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_EDIT, edit.getAction());
        assertEquals(photo, edit.getData());
    }

    @Test
    public void deleteAsksFirstThenRemovesTheShownPhoto() throws Exception {
        // The second photo is newer, so it is page 0 and is the one the delete button targets.
        Uri kept = addPhoto("kept", JULY_2019, GATE_LAT, GATE_LNG);
        Uri doomed = addPhoto("doomed", JULY_2019 + 60_000, GATE_LAT, GATE_LNG);
        ActivityGalleryPreview gallery = galleryFromCamera().get();
        ViewPager pager = gallery.findViewById(R.id.photoViewPager);
        waitFor(() -> pictureShown(pager, 0));

        gallery.findViewById(R.id.deleteButton).performClick();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Image will be deleted.", shadowOf(ask).getMessage().toString());
        // Cancelling with the negative button leaves both pages in place.
        ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertEquals(2, pager.getAdapter().getCount());

        // This time the delete is confirmed. After the idle, one page remains and the singleton's
        // current image moves to the remaining photo.
        gallery.findViewById(R.id.deleteButton).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        StartApp.idle(100, () -> false);
        assertEquals(1, pager.getAdapter().getCount());
        assertEquals(kept.toString(), ImageAlbumsUtils.getInstance().getCurrentImageUri().getUri());
        // The deleted URI now returns an empty cursor, so the row is gone from the media store and
        // not only from the pager.
        try (Cursor rows = app.getContentResolver().query(doomed, null, null, null, null)) {
            assertEquals(0, rows.getCount());
        }
    }

    @Test
    public void videoPagePlaysTheVideoUntilItEnds() throws Exception {
        Uri clip = addVideo("clip", JULY_2019);
        ActivityController<ActivityGalleryPreview> gallery = galleryFromCamera();
        ViewPager pager = gallery.get().findViewById(R.id.photoViewPager);
        // A video page has no picture to wait for, so this waits only for the adapter and the
        // first page.
        waitFor(() -> pager.getAdapter() != null && page(pager, 0) != null);
        page(pager, 0).findViewById(R.id.imageButtonVideoPlay).performClick();
        // Play starts the player activity, and StartApp.follow brings it up from the gallery's
        // controller.
        ActivityVideoPlayer player = (ActivityVideoPlayer) StartApp.follow(gallery).get();
        ShadowVideoView video = shadowOf((VideoView) player.findViewById(R.id.video_view));
        assertEquals(clip.toString(), video.getVideoURIString());
        // A dialog is open while the video prepares. The prepared callback closes it and starts
        // playback.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        video.getOnPreparedListener().onPrepared(null);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
        // When the video completes, the player finishes itself.
        video.getOnCompletionListener().onCompletion(null);
        assertTrue(player.isFinishing());
    }

    @Test
    public void albumsListOpensAnAlbumsGridWhosePickIsShown() throws Exception {
        // One photo in the camera's folder and two in Pictures/Trips make two albums. Within
        // Trips, tokyo is the newer of the two.
        addPhoto("camera", JULY_2019, GATE_LAT, GATE_LNG);
        File trips = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Trips");
        Uri lisbon = addPhoto(trips, "lisbon", JULY_2019 + 60_000, 38.6916, -9.2160);
        addPhoto(trips, "tokyo", JULY_2019 + 120_000, 35.6595, 139.7006);
        ActivityController<ActivityGalleryPreview> gallery = galleryFromCamera();
        gallery.get().findViewById(R.id.moreButton).performClick();
        ActivityController<?> albums = StartApp.follow(gallery);
        RecyclerView list = albums.get().findViewById(R.id.recyclerViewAlbums);
        waitFor(() -> list.getChildCount() == 2);
        // Trips is the first card, and its count of two photos is shown in parentheses.
        View tripsCard = list.getChildAt(0);
        assertEquals("Trips", ((TextView) tripsCard.findViewById(R.id.textViewAlbumName)).getText().toString());
        assertEquals("(2)", ((TextView) tripsCard.findViewById(R.id.textViewAlbumCount)).getText().toString());

        // Picking an album finishes the albums list and starts that album's grid.
        tripsCard.findViewById(R.id.card_view).performClick();
        assertTrue(albums.get().isFinishing());
        ActivityController<?> grid = StartApp.follow(albums);
        GridView cells = grid.get().findViewById(R.id.gridViewGallery);
        waitFor(() -> cells.getChildCount() == 2);
        // Cell 1 is lisbon, because the grid lists the newer tokyo first.
        cells.performItemClick(cells.getChildAt(1), 1, 1);
        assertTrue(grid.get().isFinishing());
        // The pick finishes the grid and becomes the singleton's current image.
        assertEquals(lisbon.toString(), ImageAlbumsUtils.getInstance().getCurrentImageUri().getUri());
        // The grid is torn down and the gallery restarted, so it reloads. The pager then holds
        // only the picked album's two photos and opens on lisbon at index 1.
        grid.pause().stop().destroy();
        gallery.restart().resume();
        ViewPager pager = gallery.get().findViewById(R.id.photoViewPager);
        waitFor(() -> pager.getAdapter() != null && pager.getCurrentItem() == 1);
        assertEquals(2, pager.getAdapter().getCount());
    }

    @Test
    public void emptyGallerySaysThereIsNothingToShow() throws Exception {
        ActivityGalleryPreview gallery = galleryFromCamera().get();
        // No media was added, so the album button shows a dialog and starts no activity.
        gallery.findViewById(R.id.albumButton).performClick();
        assertEquals("No Content to display", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertNull(shadowOf(gallery).getNextStartedActivity());
    }

    @Test
    public void fiveQuickTapsOnTheTitleMailTheLogs() throws Exception {
        addPhoto("photo", JULY_2019, GATE_LAT, GATE_LNG);
        ActivityGalleryPreview gallery = galleryFromCamera().get();
        View title = gallery.findViewById(R.id.sendLogsButton);
        // Four taps start nothing, even after a 500 ms idle. The fifth tap, after that gap, still
        // counts and sends the logs.
        for (int i = 0; i < 4; i++) {
            title.performClick();
        }
        StartApp.idle(500, () -> false);
        assertNull(shadowOf(gallery).getNextStartedActivity());
        title.performClick();
        // The fifth tap opens a chooser for an rfc822 mail. The mail carries a log file from the
        // external cache, served through the app's file provider, and the file must be non-empty.
        Intent mail = started(gallery).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("message/rfc822", mail.getType());
        assertEquals("logs@app.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        Uri logs = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(app.getPackageName() + ".fileprovider", logs.getAuthority());
        assertTrue(new File(app.getExternalCacheDir(), logs.getLastPathSegment()).length() > 0);
    }
}
