/*
 * Exercises each SDK job through a CameraPlusPlatform against the stub server. The jobs covered
 * are config, user registration and session renewal, check-in, loading frame assets through
 * CloudFront-signed or S3-presigned URLs, frame and sticker rendering, preloading, time travel,
 * event and post upload, log upload, and update prompts. Most tests check in first, because the
 * later jobs need the frames the checkin returns. Results arrive asynchronously, so the tests wait
 * on them, then read what the server recorded (users, posts, events, uploads) or what the SDK
 * logged. Some tests change process-wide state: the server field, the static geocoder address
 * list, SdkLogger's last upload time, and the default time zone.
 */
package com.pelvovel.cameraplus.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Address;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.pelvovel.cameraplus.sdk.cache.CacheDatabase;
import com.pelvovel.cameraplus.sdk.cache.CacheEntity;
import com.pelvovel.cameraplus.sdk.checkin.Checkin;
import com.pelvovel.cameraplus.sdk.checkin.FrameInfo;
import com.pelvovel.cameraplus.sdk.checkin.PointOfInterest;
import com.pelvovel.cameraplus.sdk.common.ScreenOrientation;
import com.pelvovel.cameraplus.sdk.config.VideoConfig;
import com.pelvovel.cameraplus.sdk.frame.Frame;
import com.pelvovel.cameraplus.sdk.frameproperties.FrameProperties;
import com.pelvovel.cameraplus.sdk.platform.CameraPlusPlatform;
import com.pelvovel.cameraplus.sdk.render.FrameRenderResult;
import com.pelvovel.cameraplus.sdk.render.FrameRenderTask;
import com.pelvovel.cameraplus.sdk.render.sticker.StickerRenderer;
import com.pelvovel.cameraplus.sdk.common.SpaceTimeLocation;
import com.pelvovel.cameraplus.sdk.log.SdkLogger;
import com.pelvovel.cameraplus.sdk.platform.SdkEnvironment;
import com.pelvovel.cameraplus.sdk.timetravel.TimeTravelRequest;
import com.pelvovel.cameraplus.sdk.timetravel.TimeTravelResult;
import com.pelvovel.cameraplus.sdk.user.User;
import com.pelvovel.cameraplus.sdk.userevent.FilterEvent;
import com.pelvovel.cameraplus.sdk.userevent.StickerPostEvent;
import com.pelvovel.cameraplus.sdk.util.QuickDialog;
import com.pelvovel.goldcamera.GoldCamera;
import com.pelvovel.goldcamera.share.ShareMethod;
import com.pelvovel.goldcamera.share.SharePostEvent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

import timber.log.Timber;

/** One test per SDK job, run from the app's platform against the stand-in server. */
public class SdkJobsTest extends SdkTestBase {

    @Test
    public void configAppliesVideoSettingsAndTimeTravelFlag() {
        CameraPlusPlatform platform = platform();
        // The config arrives asynchronously, so the test waits until the height reaches 1280.
        // Before that the default applies, which the refused-key run in SdkRulesTest shows is 960.
        await("the config", () -> platform.getAppConfig().getVideoConfig().getHeight() == 1280);
        VideoConfig video = platform.getAppConfig().getVideoConfig();
        assertEquals(720, video.getWidth());
        assertEquals(30, video.getFps());
        assertEquals(3000000, video.getBitrate());
        assertTrue(platform.getAppConfig().isTimeTravelDefaultEnabled());
    }

    @Test
    public void userRegisteredThenSessionRefreshedOnceExpired() throws Exception {
        CameraPlusPlatform platform = platform();
        // The first check-in is what registers the user, so the user is compared with the server's
        // first registered user.
        assertNotNull(checkIn(platform, at(52.5163, 13.3777)));
        User user = platform.getUserRepository().getUser();
        String sid = user.getSessionId();
        JsonObject registered = server.users().get(0);
        assertEquals(registered.get("sid").getAsString(), sid);
        assertEquals(registered.get("deviceId").getAsInt(), user.getDeviceId());
        assertEquals(registered.get("userId").getAsInt(), user.getId());

        // Setting the last use 40 minutes back puts it past the 30-minute limit, so the next
        // check-in must renew the session.
        platform.getUserRepository().updateLastUsedAt(new Date(System.currentTimeMillis() - 40 * 60 * 1000));
        assertNotNull(checkIn(platform, at(38.6916, -9.2160)));
        assertNotEquals(sid, user.getSessionId());
        assertEquals(server.users().get(0).get("sid").getAsString(), user.getSessionId());
        // Renewal keeps the same server user and device id and only replaces the session id.
        assertEquals(1, server.users().size());
        assertEquals(registered.get("deviceId").getAsInt(), user.getDeviceId());
        assertFalse(user.isSessionExpired());
    }

    @Test
    public void registrationSendsTheInstallDateInUtc() {
        // The default zone is JVM-wide, so it is saved here and restored in the finally block;
        // otherwise Tokyo time would leak into later tests.
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
        try {
            // The install time is set on the shadowed package info before the platform registers
            // the user.
            shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).firstInstallTime = 1714564800000L;
            assertNotNull(checkIn(platform(), at(52.5163, 13.3777)));
            // The expected string carries offset +0000 for the instant set above, so the SDK must
            // format it in UTC rather than in the Tokyo default.
            assertEquals("2024-05-01T12:00:00.000+0000", server.users().get(0).get("install_date").getAsString());
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void checkinFindsPlacesWithFramesNamedByGeocoderThenServer() {
        CameraPlusPlatform platform = platform();
        Address address = new Address(Locale.US);
        address.setLocality("Lisboa");
        address.setAdminArea("Lisbon");
        address.setCountryName("Portugal");
        address.setAddressLine(0, "Avenida Brasília");
        // The static address list feeds the device geocoder, so Lisbon's city and around-me name
        // come from the device.
        DeviceGeocoder.addresses.add(address);
        Checkin lisbon = checkIn(platform, at(38.6916, -9.2160));
        assertEquals("Lisboa", lisbon.getGeoLocation().getCity());
        assertEquals("Lisboa", lisbon.getAroundMeName());
        PointOfInterest tower = lisbon.getPois().get(0);
        assertEquals("Belém Tower", tower.getName());
        assertEquals("v201", tower.getVenueId());
        assertEquals(2, tower.getFrameInfoList().size());
        assertEquals(FrameInfo.ContentType.STICKER, tower.getFrameInfoList().get(1).getContentType());
        // The third Lisbon frame is an AR frame of type deep_ar.
        assertEquals("deep_ar", frame(lisbon, 2013).getFrameType());
        // No place in the checkin may be the arena, so the server's answer is filtered by date for
        // the present day.
        for (PointOfInterest poi : lisbon.getPois()) {
            assertNotEquals("the arena's frames were live in 2018 only", "Altice Arena", poi.getName());
        }
        assertEquals(2, lisbon.getGlobalFrameInfoList().size());

        // With no device address, the Tokyo city name can only come from the server.
        DeviceGeocoder.addresses.clear();
        Checkin tokyo = checkIn(platform, at(35.6595, 139.7006));
        assertEquals("Tokyo", tokyo.getGeoLocation().getCity());
        assertEquals("Shibuya Crossing", tokyo.getPois().get(0).getName());
        assertEquals(3011, tokyo.getPois().get(0).getFrameInfoList().get(0).getId());
    }

    /** The CloudFront URLs are signed with the key pair the config hands out. */
    @Test
    public void frameAssetsLoadThroughCloudFrontAndAreCached() throws Exception {
        CameraPlusPlatform platform = platform();
        Checkin checkin = checkIn(platform, at(52.5163, 13.3777));
        // The callback-based loader is turned into a returned value by answer.
        Frame frame = answer(done -> platform.getFrameLoader().loadFrame(frame(checkin, 1012), done::accept));
        assertTrue(frame.getImageFile().exists());
        assertTrue(frame.getStickerFile().exists());
        assertTrue(frame.getFontMap().get("Arial").exists());
        assertEquals("Berlin", frame.getFrameProperties().getCity().getText());
        // Each asset URL is logged with an Expires query, the form of a signed CloudFront URL.
        assertTrue(logged("for https://cdn.example/BLOBS/v1/1012_tb_props?Expires="));
        assertTrue(logged("for https://cdn.example/BLOBS/v1/1012_sticker?Expires="));
        assertTrue(logged("for https://cdn.example/files/fonts/Arial.ttf?Expires="));
        // the cache rows are written on the cache's own thread
        await("the cached assets", () -> {
            Set<String> cached = new HashSet<>();
            try {
                // The DAO query runs through off, away from the test thread.
                for (CacheEntity entity : off(() -> CacheDatabase.getDatabase(app).cacheDao().getEntities())) {
                    cached.add(entity.getPath());
                }
            } catch (Exception e) {
                // The lambda cannot throw checked exceptions, so any failure is rethrown as an
                // AssertionError and fails the wait.
                throw new AssertionError(e);
            }
            // All three asset paths must be recorded as cache rows before the wait ends.
            return cached.contains(frame.getImageFile().getPath())
                    && cached.contains(frame.getStickerFile().getPath())
                    && cached.contains(frame.getFontMap().get("Arial").getPath());
        });
    }

    @Test
    public void frameAssetsFallBackToS3WithoutCloudFront() throws Exception {
        // The server is stopped and started again with a different argument, so the config it
        // hands out gives the SDK no CloudFront. Asset URLs then fall back to S3.
        server.stop();
        server = startServer(0);
        CameraPlusPlatform platform = platform();
        Checkin checkin = checkIn(platform, at(52.5163, 13.3777));
        Frame frame = answer(done -> platform.getFrameLoader().loadFrame(frame(checkin, 1011), done::accept));
        assertNotNull(frame);
        // An X-Amz- query marks an S3 presigned URL for each asset: properties, frame image and
        // font.
        assertTrue(logged("for http://localhost:18080/livestickers/BLOBS/v1/1011_tb_props?X-Amz-"));
        assertTrue(logged("for http://localhost:18080/livestickers/retailers/11/111/frames/1011_tb.png?X-Amz-"));
        assertTrue(logged("for http://localhost:18080/livestickers/files/fonts/Courier.ttf?X-Amz-"));
    }

    @Test
    public void frameRendersForEachOrientationWithPlaceAndTimeTexts() {
        CameraPlusPlatform platform = platform();
        Checkin checkin = checkIn(platform, at(35.6595, 139.7006));
        Frame frame = answer(done -> platform.getFrameLoader().loadFrame(frame(checkin, 3011), done::accept));
        assertEquals("Tokyo", frame.getFrameProperties().getCity().getText());
        // The time text is filled in on load as two-digit hours and minutes with AM or PM.
        assertTrue(frame.getFrameProperties().getTime().getText().matches("\\d\\d:\\d\\d [AP]M"));
        // The undecorated frame image is kept to prove the render differs from it.
        Bitmap source = BitmapFactory.decodeFile(frame.getImageFile().getPath());
        Bitmap[] renders = new Bitmap[4];
        // One render per orientation is stored at that orientation's ordinal.
        for (ScreenOrientation orientation : ScreenOrientation.values()) {
            FrameRenderResult result = answer(done -> platform.getFrameRenderer().add(
                    new FrameRenderTask(frame, orientation, true, false, done::accept)));
            assertTrue(result.isSuccess());
            renders[orientation.ordinal()] = BitmapFactory.decodeFile(result.getFilterPath());
        }
        Bitmap portrait = renders[ScreenOrientation.PORTRAIT.ordinal()];
        // Portrait and reverse portrait give the same bitmap, while the two landscape renders
        // differ from portrait and from each other.
        assertFalse("texts drawn", portrait.sameAs(source));
        assertTrue(portrait.sameAs(renders[ScreenOrientation.REVERSE_PORTRAIT.ordinal()]));
        assertFalse(portrait.sameAs(renders[ScreenOrientation.LANDSCAPE.ordinal()]));
        assertFalse(renders[ScreenOrientation.LANDSCAPE.ordinal()].sameAs(renders[ScreenOrientation.REVERSE_LANDSCAPE.ordinal()]));
    }

    @Test
    public void stickerThumbnailAndDateStampRender() {
        CameraPlusPlatform platform = platform();
        Checkin checkin = checkIn(platform, at(52.5163, 13.3777));
        Frame frame = answer(done -> platform.getFrameLoader().loadFrame(frame(checkin, 1012), done::accept));
        FrameRenderResult result = answer(done -> platform.getFrameRenderer().add(
                new FrameRenderTask(frame, ScreenOrientation.PORTRAIT, true, true, done::accept)));
        assertTrue(result.isSuccess());
        Bitmap sticker = BitmapFactory.decodeFile(result.getStickerPath());
        // The sticker output is narrower than 360 yet taller than 160, which shows both the trim
        // and the added texts.
        assertTrue("sticker with its texts, trimmed", sticker.getWidth() < 360 && sticker.getHeight() > 160);
        assertNotNull(result.getStickerRenderInfo());
        Bitmap thumbnail = BitmapFactory.decodeFile(result.getThumbnailPath());
        // The thumbnail comes out at 300 by 400.
        assertEquals(300, thumbnail.getWidth());
        assertEquals(400, thumbnail.getHeight());

        // The date stamp is rendered from the given text into a file, and the file is wider than
        // it is tall.
        File stamp = answer(done -> platform.getDateStampRenderer().render("Dec 16, 2026", done::accept));
        Bitmap stampBitmap = BitmapFactory.decodeFile(stamp.getPath());
        assertTrue(stampBitmap.getWidth() > stampBitmap.getHeight());
        // Rendering the same text again returns an equal File, so a stamp is reused per text.
        assertEquals(stamp, answer(done -> platform.getDateStampRenderer().render("Dec 16, 2026", done::accept)));
    }

    @Test
    public void stickerTrimKeepsItsLastRowAndColumn() {
        CameraPlusPlatform platform = platform();
        Checkin checkin = checkIn(platform, at(52.5163, 13.3777));
        Frame loaded = answer(done -> platform.getFrameLoader().loadFrame(frame(checkin, 1012), done::accept));
        // the same sticker with its fonts but no texts shown: the trim keeps exactly the sticker's content
        Frame frame = new Frame(loaded.getFrameInfo(), new FrameProperties(), loaded.getFontMap(), null, loaded.getStickerFile(), null);
        // A fully red 10 by 3 bitmap has content in its last row and last column, so a trim that
        // drops either would shrink the result.
        Bitmap sticker = Bitmap.createBitmap(10, 3, Bitmap.Config.ARGB_8888);
        sticker.eraseColor(Color.RED);
        Bitmap trimmed = StickerRenderer.renderSticker(sticker, frame).getResultBitmap();
        assertEquals(10, trimmed.getWidth());
        assertEquals(3, trimmed.getHeight());
        // A one-row sticker is the edge case where the first and last content rows are the same
        // row.
        Bitmap line = Bitmap.createBitmap(10, 1, Bitmap.Config.ARGB_8888);
        line.eraseColor(Color.RED);
        assertEquals(1, StickerRenderer.renderSticker(line, frame).getResultBitmap().getHeight());
    }

    @Test
    public void preloadingFetchesAndRendersEveryFrameAndArScene() {
        CameraPlusPlatform platform = platform();
        checkIn(platform, at(52.5163, 13.3777));
        // Resuming background tasks starts the preload.
        platform.resumeBackgroundTasks();
        // The duration_asset_download session event is taken as the sign that preloading finished.
        await("the preload metric", () -> server.sessionEvents().stream()
                .anyMatch(event -> event.get("event_name").getAsString().equals("duration_asset_download")));
        File files = new File(app.getFilesDir(), "cameraplus");
        // Both global and place frames get a portrait thumbnail, named by frame id under
        // thumbnail-render.
        for (int id : new int[]{9001, 9002, 1011, 1012, 1021, 1022}) {
            assertTrue("thumbnail " + id, new File(files, "thumbnail-render/" + id + "_PORTRAIT_thumb.png").exists());
        }
        // Each AR frame gets a scene folder holding both an effect and a background file.
        for (int id : new int[]{1013, 1023}) {
            assertTrue(new File(files, "ar-asset/scene_" + id + "/effect.deepar").exists());
            assertTrue(new File(files, "ar-asset/scene_" + id + "/background.deepar").exists());
        }
    }

    @Test
    public void timeTravelChecksInAtAPastDate() {
        CameraPlusPlatform platform = platform();
        // The present-day check-in at this spot finds 4 places.
        assertEquals(4, checkIn(platform, at(52.5169, 13.4019)).getPois().size());
        Date past = new Date(1564660800000L); // 1 August 2019, 12:00 UTC: before the AR campaigns began
        // The request carries the place, the past instant and the Berlin zone together.
        TimeTravelRequest request = platform.getTimeTravelController().createRequest(
                new SpaceTimeLocation(at(52.5169, 13.4019), past, TimeZone.getTimeZone("Europe/Berlin")));
        platform.getTimeTravelController().runRequest(request);
        // The result is read from the request's observable result once it is run.
        TimeTravelResult result = next(request.getResult());
        assertTrue(result.isSuccess());
        assertEquals(past, result.getCheckin().getDate());
        assertEquals("Berlin", result.getCheckin().getGeoLocation().getCity());
        // Only 2 places had frames at the past date, against 4 today.
        assertEquals(2, result.getCheckin().getPois().size());
        assertEquals("Museum Island", result.getCheckin().getPois().get(0).getName());
        assertEquals(1021, result.getCheckin().getPois().get(0).getFrameInfoList().get(0).getId());
    }

    @Test
    public void eventsQueueAndUploadInBatchesAndPostIsCreated() throws Exception {
        CameraPlusPlatform platform = platform();
        FrameInfo sticker = frame(checkIn(platform, at(52.5163, 13.3777)), 1012);
        // The content URI is the key that ties the post and its events to one photo.
        String photo = "content://media/external/images/media/42";
        // as the camera does once the photo is saved, then the share dialog; the sticker event is
        // queued before the post exists, so it waits for the post's id
        platform.getUserEventReporter().reportEvent(new StickerPostEvent(photo, 0.5f, 0.25f, 1080, 1440));
        // This log line shows the sticker event was kept in the queue, because no post id existed
        // yet to send it with.
        await("the queued sticker event", () -> logged("No post events to upload"));
        platform.getPostRepository().addNewPost(photo, sticker, 0, true, true);
        platform.getUserEventReporter().reportEvent(new FilterEvent(true, true, true, sticker));
        await("the post", () -> server.posts().size() == 1);
        JsonObject post = server.posts().get(0);
        assertEquals(1012, post.get("frame_id").getAsInt());
        assertEquals("camera", post.get("source").getAsString());
        assertEquals("photo", post.get("type").getAsString());
        long postId = post.get("post_id").getAsLong();
        // The later events need the post id in the local repository to match the server's id.
        // Failures are rethrown so the wait fails.
        await("the post id", () -> {
            try {
                return off(() -> platform.getPostRepository().getPost(photo)).getPostId() == postId;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        platform.getUserEventReporter().reportEvent(new SharePostEvent(photo, ShareMethod.FACEBOOK));
        // The two post events are the queued sticker event and the share, and both go out in one
        // batch.
        await("the post events", () -> server.postEvents().size() == 2);
        await("the batch", () -> logged("2 post events uploaded"));
        for (JsonObject event : server.postEvents()) {
            assertEquals(postId, event.get("post_id").getAsLong());
        }
        // The sticker position is scaled by the photo size: 0.5 of 1080 is 540 and 0.25 of 1440 is
        // 360.
        assertEquals("540,360", server.postEvents().get(0).get("event_value").getAsString());
        // The second post event's value is the post's frame id.
        assertEquals("1012", server.postEvents().get(1).get("event_value").getAsString());
        // The filter event is sent as a session event, and it carries the venue of the frame's
        // place.
        await("the filter event", () -> server.sessionEvents().stream()
                .anyMatch(event -> event.get("event_name").getAsString().equals("filters_used_on_camera")
                        && event.get("fsVenue").getAsJsonObject().get("name").getAsString().equals("Brandenburg Gate")));
    }

    @Test
    public void fileLogIsWrittenAndRotatedLogsUploadByPresignedPut() throws Exception {
        CameraPlusPlatform platform = platform();
        checkIn(platform, at(52.5163, 13.3777));
        File logs = new File(app.getFilesDir(), "cameraplus/logs");
        // The file name is dated earlier than today, so the logger treats it as a finished log due
        // for upload.
        File rotated = new File(logs, "2026-01-01-log.txt");
        Files.write(rotated.toPath(), "an earlier day".getBytes(StandardCharsets.UTF_8));
        // the hourly upload check is process-wide: an hour has passed since the last one
        Field lastUpload = SdkLogger.class.getDeclaredField("lastUploadTime");
        lastUpload.setAccessible(true);
        // A last upload time of 0 puts the last check far in the past.
        lastUpload.setLong(null, 0L);
        // This log line both reaches today's log file and triggers the upload check.
        Timber.i("log test line");
        // The upload key combines the package name, the device id and the log file name.
        String key = "logs/mobile/" + app.getPackageName() + "/"
                + platform.getUserRepository().getUser().getDeviceId() + "/2026-01-01-log.txt";
        await("the upload", () -> server.uploads().containsKey(key));
        assertEquals("an earlier day", new String(server.uploads().get(key), StandardCharsets.UTF_8));
        // A log file is deleted once it has been uploaded.
        await("the uploaded log deleted", () -> !rotated.exists());
        // Today's file name uses the default zone's current date in yyyy-MM-dd form.
        File today = new File(logs, new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date()) + "-log.txt");
        await("the line written", () -> {
            try {
                return new String(Files.readAllBytes(today.toPath()), StandardCharsets.UTF_8).contains("log test line");
            } catch (Exception e) {
                return false;
            }
        });
    }

    @Test
    public void updatePromptForForcedCodeAndForAvailableUpdate() {
        // A started activity is needed to host the dialogs and to record the store intent.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // These credentials make registration answer code 102, a forced update, so the check-in
        // gives null.
        GoldCamera.getInstance().setCredentials("forced-dev-key", "forced-dev-secret", app.getPackageName(), SdkEnvironment.DEVELOPMENT);
        CameraPlusPlatform platform = GoldCamera.getInstance().getPlatform();
        assertNull("register answers code 102", checkIn(platform, at(52.5163, 13.3777)));
        // The update event is taken only if not already handled, and its view model builds the
        // dialog for this activity.
        QuickDialog.show(next(platform.getUpdateViewModel()).getDataIfNotHandled().getDialogViewModel(activity), activity);
        AlertDialog forced = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("TIME TO UPDATE!", shadowOf(forced).getTitle().toString());
        // The forced dialog cannot be cancelled.
        assertFalse(shadowOf(forced).isCancelable());
        forced.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper lets the click's work run before the started activity is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("market://details?id=" + app.getPackageName(),
                shadowOf(activity).getNextStartedActivity().getData().toString());

        // These credentials offer an optional update, so the check-in still succeeds.
        GoldCamera.getInstance().setCredentials("update-dev-key", "update-dev-secret", app.getPackageName(), SdkEnvironment.DEVELOPMENT);
        platform = GoldCamera.getInstance().getPlatform();
        assertNotNull(checkIn(platform, at(52.5163, 13.3777)));
        QuickDialog.show(next(platform.getUpdateViewModel()).getDataIfNotHandled().getDialogViewModel(activity), activity);
        AlertDialog offered = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("PREVIOUS VERSION", shadowOf(offered).getTitle().toString());
        offered.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Pressing the negative button only closes the offered dialog.
        assertFalse(offered.isShowing());
    }
}
