/*
 * Exercises the launch-gallery screen that another app opens with one photo. The tests cover
 * picking a place and saving a framed copy, the share panel's targets, the Facebook SDK login and
 * share round trip, and the settings button and order of back presses. open() starts the process
 * with the screen's intent, and shareTo() and tapShare() drive the share panel. Results are read
 * from started intents, the screen's private fields, the EXIF data of saved copies and the test
 * server's posts.
 */
package com.pelvovel.goldcamera.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Parcelable;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;
import android.widget.ListView;

import androidx.exifinterface.media.ExifInterface;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProviders;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.FacebookActivity;
import com.facebook.FacebookSdk;
import com.facebook.internal.NativeProtocol;
import com.pelvovel.cameraplus.sdk.exif.ExifMetadata;
import com.pelvovel.goldcamera.GoldCamera;
import com.pelvovel.goldcamera.gallery.GalleryFramePagerViewModel;
import com.pelvovel.goldcamera.launchgallery.LaunchGalleryActivity;
import com.pelvovel.goldcamera.root.R;
import com.pelvovel.goldcamera.util.FileUtils;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;

/** The launch-gallery screen: one photo (extra photoUri) to frame, save and share. */
public class LaunchGalleryTest extends GalleryPhone {

    /** Another app opens the screen with the photo while the app is not running: the process starts with it. */
    @SuppressWarnings("unchecked")
    private ActivityController<LaunchGalleryActivity> open(Uri photo) throws Exception {
        // The photo goes in as a string extra named photoUri, and the screen loads from that
        // extra.
        return (ActivityController<LaunchGalleryActivity>) StartApp.start(
                new Intent(app, LaunchGalleryActivity.class).putExtra("photoUri", photo.toString()));
    }

    @Test
    public void picksAPlaceOfThePhotoAndSavesAFramedCopy() throws Exception {
        // These coordinates are near the place expected in row 1 of the places list.
        Uri photo = addPhoto("shibuya", JULY_2019, 35.6595, 139.7005);
        LaunchGalleryActivity screen = open(photo).get();
        // The open button brings up the list of places for the photo.
        screen.findViewById(R.id.imagebutton_launchgallery_open).performClick();
        ListView places = screen.findViewById(R.id.menuListView);
        waitFor(() -> places.getChildCount() > 1);
        assertEquals("Shibuya Crossing", ((TextView) places.getChildAt(1).findViewById(R.id.nameTextView)).getText().toString());
        places.performItemClick(places.getChildAt(1), 1, 1);
        GalleryFramePagerViewModel pager = ViewModelProviders.of((FragmentActivity) screen).get(GalleryFramePagerViewModel.class);
        waitFor(() -> pager.getCurrentPage().getValue() != null && pager.getCurrentPage().getValue().getFrame() != null);
        int frameId = pager.getCurrentPage().getValue().getFrame().getFrameInfo().getId();
        // The place's choice may land on either of its two frames, so both ids are accepted.
        assertTrue(frameId == 3011 || frameId == 3012);
        assertEquals(View.GONE, screen.findViewById(R.id.view_launchgallery_blocker).getVisibility());

        screen.findViewById(R.id.button_launchgallery_save).performClick();
        // Saving replaces the private photoUri with the copy's URI, so waiting for it to change
        // waits for the save to finish.
        waitFor(() -> !photo.equals(ReflectionHelpers.getField(screen, "photoUri")));
        Uri copy = ReflectionHelpers.getField(screen, "photoUri");
        ExifInterface exif = new ExifInterface(FileUtils.getRealPathFromUri(copy, app));
        // The copy keeps the photo's latitude and records the chosen frame's id in the EXIF user
        // comment.
        assertEquals(35.6595, exif.getLatLong()[0], 0.0001);
        assertEquals(frameId, ExifMetadata.deserialize(exif.getAttribute(ExifInterface.TAG_USER_COMMENT)).getFrameId());
        // The save also sends one post to the test server, with source gallery_past.
        waitFor(() -> server.posts().size() == 1);
        assertEquals("gallery_past", server.posts().get(0).get("source").getAsString());
    }

    /** Opens the share panel and taps one of its targets; gives what the screen started. */
    private static Intent shareTo(LaunchGalleryActivity screen, int target) throws Exception {
        // Returns the intent the tap started. Targets that show a dialog first use tapShare alone,
        // because they start nothing at once.
        tapShare(screen, target);
        return started(screen);
    }

    private static void tapShare(LaunchGalleryActivity screen, int target) throws Exception {
        screen.findViewById(R.id.imagebutton_launchgallery_share).performClick();
        // The idle lets the share panel show before the target view inside it is clicked.
        StartApp.idle(100, () -> false);
        screen.findViewById(target).performClick();
    }

    @Test
    public void sharePanelHandsThePhotoToTheChosenAppOrItsStorePage() throws Exception {
        Uri photo = addPhoto("berlin", JULY_2019, GATE_LAT, GATE_LNG);
        // The catch-all app gives the chooser targets, and the next two installs give the direct
        // targets their packages. The app behind the panel's other direct target is left
        // uninstalled.
        installApp("com.example.share", "*/*");
        installApp("com.twitter.android");
        installApp("com.instagram.android");
        LaunchGalleryActivity screen = open(photo).get();
        // Sharing needs the galleryPhoto field, which is filled once the photo has loaded.
        waitFor(() -> ReflectionHelpers.getField(screen, "galleryPhoto") != null);

        Intent twitter = shareTo(screen, R.id.shareTwitterTextView);
        assertEquals("com.twitter.android", twitter.getPackage());
        // A direct share sends the app-name hashtag as text, and its stream is the original photo
        // URI, not a copy.
        assertEquals("#" + app.getString(R.string.app_name), twitter.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(photo, twitter.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals("com.instagram.android", shareTo(screen, R.id.shareInstagramTextView).getPackage());
        // Email, message and more all go through a chooser that wraps a send of the original
        // photo.
        for (int target : new int[]{R.id.shareEmailTextView, R.id.shareMessageTextView, R.id.shareMoreTextView}) {
            Intent chooser = shareTo(screen, target);
            assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
            assertEquals(photo, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM));
        }

        // The uninstalled target shows a dialog, and its positive button opens the missing app's
        // store page with a market URI.
        tapShare(screen, R.id.shareSnapchatTextView);
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        AlertDialog missing = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Snapchat not installed?", shadowOf(missing).getTitle().toString());
        missing.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        StartApp.idle(100, () -> false);
        assertEquals("market://details?id=com.snapchat.android", shadowOf(screen).getNextStartedActivity().getDataString());

        // Facebook: its login screen answers with a token, then its share dialog with a post.
        Intent login = shareTo(screen, R.id.shareFacebookTextView);
        // With no token yet, sharing to Facebook first starts the SDK's login activity.
        assertEquals(FacebookActivity.class.getName(), login.getComponent().getClassName());
        Parcelable request = login.getBundleExtra("com.facebook.LoginFragment:Request").getParcelable("request");
        AccessToken token = new AccessToken("token", FacebookSdk.getApplicationId(), "7001", Collections.singleton("publish_actions"),
                null, null, AccessTokenSource.FACEBOOK_APPLICATION_WEB, null, null, null);
        // The SDK's private LoginClient$Result.createTokenResult is called by reflection to build
        // a token result for the intent's own request. That result is then returned as the login
        // activity's result.
        Parcelable loggedIn = ReflectionHelpers.callStaticMethod(Class.forName("com.facebook.login.LoginClient$Result"),
                "createTokenResult", ClassParameter.from(request.getClass(), request), ClassParameter.from(AccessToken.class, token));
        shadowOf(screen).receiveResult(login, Activity.RESULT_OK, new Intent().putExtra("com.facebook.LoginFragment:Result", loggedIn));
        // With the token in place, the screen starts the share dialog, and its params list the
        // photo URI as media.
        Intent dialog = started(screen);
        Bundle shared = dialog.getBundleExtra("com.facebook.platform.protocol.METHOD_ARGS").getBundle("params");
        assertArrayEquals(new String[]{photo.toString()}, shared.getStringArray("media"));
        Bundle post = new Bundle();
        post.putString("postId", "1");
        // A protocol result that carries a postId completes the share, and the screen reports
        // success in a toast.
        shadowOf(screen).receiveResult(dialog, Activity.RESULT_OK, NativeProtocol.createProtocolResultIntent(dialog, post, null));
        waitFor(() -> "Photo shared to Facebook successfully.".equals(ShadowToast.getTextOfLatestToast()));
        // The token is kept, so the next share opens the share dialog at once.
        assertTrue(shareTo(screen, R.id.shareFacebookTextView).hasExtra("com.facebook.platform.protocol.METHOD_ARGS"));
    }

    @Test
    public void settingsOpenPolicyOrPopupAndBackClosesPanelThenOpensMenuThenLeaves() throws Exception {
        LaunchGalleryActivity screen = open(addPhoto("berlin", JULY_2019, GATE_LAT, GATE_LNG)).get();
        View settings = screen.findViewById(R.id.imagebutton_launchgallery_settings);
        settings.performClick();
        // In the default mode, settings starts the privacy policy screen.
        assertEquals(ActivityPrivacyPolicy.class.getName(), started(screen).getComponent().getClassName());
        // A partner launch's mode: settings in a popup.
        GoldCamera.getInstance().getAppState().setLaunched(true);
        settings.performClick();
        View popup = shadowOf(app).getLatestPopupWindow().getContentView();
        // The popup's text shows the app's version.
        assertEquals("v. 2.9.2, 7001", ((TextView) popup.findViewById(R.id.textview_settings_version)).getText().toString());
        popup.findViewById(R.id.button_settings_feedback).performClick();
        assertEquals(FeedbackActivity.class.getName(), started(screen).getComponent().getClassName());

        View blocker = screen.findViewById(R.id.view_launchgallery_blocker);
        screen.findViewById(R.id.imagebutton_launchgallery_share).performClick();
        assertEquals(View.VISIBLE, blocker.getVisibility());
        // Back works in steps. The first press closes the share panel and hides the blocker, the
        // second shows the menu, and only the third finishes the screen.
        screen.onBackPressed();
        assertEquals(View.GONE, blocker.getVisibility());
        screen.onBackPressed();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.menuContainer).getVisibility());
        assertFalse(screen.isFinishing());
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
    }
}
