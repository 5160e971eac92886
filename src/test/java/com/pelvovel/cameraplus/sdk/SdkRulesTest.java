/*
 * Checks the rules the SDK's jobs depend on: the request signature, session expiry and the move
 * threshold, check-in reuse, cache ageing, event retry after a failed upload, parsing defaults, an
 * empty AR scene file, and first runs where the key is refused or the server is down. Some tests
 * build SDK objects directly, while others use the platform and server from the base class. The
 * cache and event tests work on the app's databases, so the event test clears its tables before
 * counting.
 */
package com.pelvovel.cameraplus.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.pelvovel.cameraplus.sdk.api.CheckinListResponse;
import com.pelvovel.cameraplus.sdk.api.FramePropertiesResponse;
import com.pelvovel.cameraplus.sdk.api.NetworkStatus;
import com.pelvovel.cameraplus.sdk.api.Signature;
import com.pelvovel.cameraplus.sdk.ar.ARScene;
import com.pelvovel.cameraplus.sdk.cache.CacheContent;
import com.pelvovel.cameraplus.sdk.cache.CacheDatabase;
import com.pelvovel.cameraplus.sdk.cache.CacheEntity;
import com.pelvovel.cameraplus.sdk.cache.CacheRepository;
import com.pelvovel.cameraplus.sdk.checkin.Checkin;
import com.pelvovel.cameraplus.sdk.checkin.CheckinController;
import com.pelvovel.cameraplus.sdk.checkin.CheckinRequest;
import com.pelvovel.cameraplus.sdk.checkin.FrameInfo;
import com.pelvovel.cameraplus.sdk.common.Resource;
import com.pelvovel.cameraplus.sdk.common.SpaceTimeLocation;
import com.pelvovel.cameraplus.sdk.frame.Frame;
import com.pelvovel.cameraplus.sdk.frameproperties.FrameProperties;
import com.pelvovel.cameraplus.sdk.frameproperties.Orientation;
import com.pelvovel.cameraplus.sdk.platform.CameraPlusPlatform;
import com.pelvovel.cameraplus.sdk.platform.SdkEnvironment;
import com.pelvovel.cameraplus.sdk.user.User;
import com.pelvovel.cameraplus.sdk.userevent.AppStateEvent;
import com.pelvovel.cameraplus.sdk.userevent.PostEventDatabase;
import com.pelvovel.cameraplus.sdk.userevent.UserEventReporter;
import com.pelvovel.cameraplus.sdk.util.JsonUtil;
import com.pelvovel.goldcamera.GoldCamera;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.stream.Stream;

import stubs.server.StubServer;

/** The rules the SDK's jobs rest on, and a first run without answers. */
public class SdkRulesTest extends SdkTestBase {
    private static final long MINUTE = 60 * 1000;

    /**
     * The stub server's data is copied into this folder, which is removed after each test.
     */
    @Rule
    public final TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void signatureIsSha1OfSecretNonceAndTimestamp() throws Exception {
        Signature signature = new Signature("liv-dev-secret");
        byte[] digest = MessageDigest.getInstance("SHA-1").digest(
                ("liv-dev-secret" + signature.getNonce() + signature.getTimestamp()).getBytes(StandardCharsets.UTF_8));
        // With a positive signum, BigInteger keeps the digest unsigned, and %040x pads it with
        // zeros to the 40 hex digits of SHA-1.
        assertEquals(String.format("%040x", new BigInteger(1, digest)), signature.getValue());
        assertEquals(16, signature.getNonce().length());
        // Each new signature draws its own nonce.
        assertFalse(signature.getNonce().equals(new Signature("liv-dev-secret").getNonce()));
    }

    @Test
    public void sessionExpiresAfterThirtyMinutesUnusedOrWhenTheUserMoves() {
        User user = new User();
        user.setLastUsedAt(new Date(System.currentTimeMillis() - 40 * MINUTE));
        // Without a session id there is nothing to expire, whatever the last use.
        assertFalse("no session, nothing to expire", user.isSessionExpired());
        user.setSessionId("sid");
        assertTrue(user.isSessionExpired());
        user.setLastUsedAt(new Date(System.currentTimeMillis() - 30 * MINUTE));
        // 30 minutes of disuse is still within the limit, while 40 is not.
        assertFalse(user.isSessionExpired());
        user.setGeoLocation(at(52.5163, 13.3777));
        // A latitude step of 0.0003 degrees is about 33 metres and does not count as a move. A
        // step of 0.0005 degrees is about 56 metres and does.
        assertFalse(user.shouldUpdateLocation(at(52.5166, 13.3777)));
        assertTrue(user.shouldUpdateLocation(at(52.5168, 13.3777)));
    }

    @Test
    public void checkinIsReusedWithin50MetresAnd30Minutes() {
        CheckinController controller = platform().getCheckinController();
        CheckinRequest first = controller.updateCheckin(at(52.5163, 13.3777));
        // A point about 33 metres away returns the very same request object.
        assertSame(first, controller.updateCheckin(at(52.5166, 13.3777)));
        long now = System.currentTimeMillis();
        assertTrue(first.isSimilarRequest(at(52.5163, 13.3777), now + 29 * MINUTE));
        // The same place is still similar 29 minutes later, but no longer 31 minutes later.
        assertFalse(first.isSimilarRequest(at(52.5163, 13.3777), now + 31 * MINUTE));
        // About 56 metres away, a new request is made.
        CheckinRequest moved = controller.updateCheckin(at(52.5168, 13.3777));
        assertNotSame(first, moved);
        // The test waits for both requests so that no check-in is still running afterwards.
        await("both checkins", () -> first.isComplete() && moved.isComplete());
    }

    @Test
    public void cacheEntriesAgeOutAfterAWeekUnusedOrOnceTheirFrameChanged() throws Exception {
        CacheRepository cache = new CacheRepository(app);
        long now = System.currentTimeMillis();
        // A last use 8 days back is more than a week.
        CacheEntity unused = entity(5, "unused", now - 8 * 24 * 60 * MINUTE);
        CacheEntity outdated = entity(1011, "outdated", now);
        // This row was used just now, but it was created before the frame's last change.
        outdated.setCreateTimestamp(1711929600000L); // 1 April 2024, before the frame changed
        // This row was created after the frame changed and was last used 13 hours ago.
        CacheEntity current = entity(1011, "current", now - 13 * 60 * MINUTE);
        off(() -> {
            for (CacheEntity entity : new CacheEntity[]{unused, outdated, current}) {
                CacheDatabase.getDatabase(app).cacheDao().insert(entity);
            }
            return null;
        });
        Checkin checkin = new Checkin();
        FrameInfo frame = new FrameInfo();
        frame.setId(1011);
        frame.setLastModified(1714564800000L); // 1 May 2024
        // The frame is listed as global, so the cache compares its rows with this frame's last
        // change.
        checkin.getGlobalFrameInfoList().add(frame);
        List<CacheEntity> removed = answer(done -> cache.removeAllOldCaches(checkin, done::accept));
        // Only paths containing /age- are counted, since the database may hold rows from other
        // tests.
        assertEquals(2, removed.stream().filter(e -> e.getPath().contains("/age-")).count());
        assertFalse(new File(unused.getPath()).exists());
        assertFalse(new File(outdated.getPath()).exists());
        assertTrue(new File(current.getPath()).exists());
        // a use rewrites the last-use time once 12 hours have passed
        List<CacheEntity> used = answer(done -> cache.addOrUpdateCache(1011, CacheContent.IMAGE, current.getPath(), done::accept));
        assertTrue(used.get(0).getLastUseTimestamp() >= now);
    }

    /**
     * Creates an empty file named after name and builds a cache row for it, with both its create
     * and last-use times set to lastUse.
     */
    private CacheEntity entity(int frameId, String name, long lastUse) throws Exception {
        File file = new File(app.getFilesDir(), "age-" + name);
        assertTrue(file.createNewFile());
        CacheEntity entity = new CacheEntity();
        entity.setFrameId(frameId);
        entity.setContentType(CacheContent.IMAGE.getValue());
        entity.setPath(file.getPath());
        entity.setCreateTimestamp(lastUse);
        entity.setLastUseTimestamp(lastUse);
        return entity;
    }

    @Test
    public void eventsThatFailToUploadStayQueuedAndGoInTheNextBatch() throws Exception {
        off(() -> {
            // The tables are cleared so that the upload counts start from zero.
            PostEventDatabase.getDatabase(app).clearAllTables();
            return null;
        });
        CameraPlusPlatform platform = platform();
        checkIn(platform, at(52.5163, 13.3777));
        // The checkin's own session event goes out first, while the server is still up.
        await("the checkin event", () -> logged("1 session events uploaded"));
        server.stop();
        UserEventReporter reporter = platform.getUserEventReporter();
        reporter.reportEvent(new AppStateEvent(AppStateEvent.State.BACKGROUND));
        await("a failed upload", () -> logged("1 session events failed to upload"));
        reporter.reportEvent(new AppStateEvent(AppStateEvent.State.FOREGROUND));
        // The failed event stays queued, so the second failure reports 2 events.
        await("a second failed upload", () -> logged("2 session events failed to upload"));
        server = startServer(443);
        reporter.reportEvent(new AppStateEvent(AppStateEvent.State.CLOSE));
        // After the restart, all three queued events go out in one batch, oldest first.
        await("the batch", () -> logged("3 session events uploaded"));
        assertEquals(3, server.sessionEvents().size());
        assertEquals("app_background", server.sessionEvents().get(0).get("event_name").getAsString());
    }

    @Test
    public void propertiesWithMissingFieldsParseToDefaults() {
        // The JSON leaves out the height, the orientation and the time text, and gives display and
        // text size as strings.
        FrameProperties properties = JsonUtil.fromJson("{\"w\":360,\"variables\":{"
                + "\"city\":{\"textSize\":\"12px\",\"display\":\"false\"},\"date\":{\"textFont\":\"Arial\"}}}",
                FramePropertiesResponse.class).toFrameProperties();
        assertEquals(360, properties.getWidth());
        assertEquals(0, properties.getHeight());
        assertEquals(Orientation.VERTICAL, properties.getOrientation());
        // The text size "12px" parses to 0, and display "false" hides the city.
        assertEquals(0f, properties.getCity().getSize(), 0f);
        assertFalse(properties.getCity().isVisible());
        // The date has no display field, so it stays visible.
        assertTrue(properties.getDate().isVisible());
        assertNull(properties.getTime());
        assertNull("no nonPartnerConfig", properties.getNonPartner());
        FrameInfo info = new FrameInfo();
        // The frame is built with a location in UTC, which fills in the date text from its
        // instant.
        Frame frame = new Frame(info, properties, Collections.emptyMap(), null, null,
                new SpaceTimeLocation(at(0, 0), new Date(1564660800000L), TimeZone.getTimeZone("UTC")));
        assertEquals("2019-08-01", properties.getDate().getText());
        // The hidden city and the missing time leave the date as the only text.
        assertEquals(1, frame.getFrameTexts().size());
    }

    @Test
    public void framesWithoutAContentTypeKeepTheDefaultType() {
        // None of the frames here has a content type, neither the place frame nor the global one.
        Checkin checkin = JsonUtil.fromJson("{\"checkinFrames\":[{\"retailerId\":11,\"name\":\"Brandenburg Gate\","
                + "\"campaignInfo\":{\"frames\":[{\"frame_id\":1011,\"name\":\"Gate\"}]}}],"
                + "\"globalFrames\":[{\"frame_id\":9001,\"name\":\"Welcome\","
                + "\"campaignDetails\":{\"campaignInfo\":{\"frames\":[{\"frame_id\":9001}]}}}]}",
                CheckinListResponse.class).toCheckin();
        assertEquals(FrameInfo.ContentType.DEFAULT, frame(checkin, 1011).getContentType());
        assertEquals(FrameInfo.ContentType.DEFAULT, frame(checkin, 9001).getContentType());
    }

    @Test
    public void anEmptySceneInfoFileGivesAnEmptyScene() throws Exception {
        server.stop();
        Path source = Paths.get("stubs/server/data");
        Path data = temp.getRoot().toPath();
        // The walk visits a directory before its files, so each directory is created before
        // anything is copied into it.
        try (Stream<Path> files = Files.walk(source)) {
            for (Path path : (Iterable<Path>) files::iterator) {
                Files.copy(path, data.resolve(source.relativize(path).toString()), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        // The scene info file of AR frame 1013 is replaced with zero bytes.
        Files.write(data.resolve("assets/retailers/11/112/frames/1013_scene_info.json"), new byte[0]);
        server = StubServer.start(18080, 443, data.toFile());
        CameraPlusPlatform platform = platform();
        FrameInfo ar = frame(checkIn(platform, at(52.5163, 13.3777)), 1013);
        Resource<ARScene> scene = answer(done -> platform.getARAssetRepository().loadScene(ar, false, done::accept));
        assertEquals(Resource.Status.SUCCESS, scene.getStatus());
        // An empty file still loads successfully, as a scene with no assets.
        assertTrue(scene.getData().getAssets().isEmpty());
    }

    @Test
    public void firstRunWithARefusedKeyEndsInTheAppsErrorPath() {
        GoldCamera.getInstance().setCredentials("unknown-key", "unknown-secret", app.getPackageName(), SdkEnvironment.DEVELOPMENT);
        CameraPlusPlatform platform = GoldCamera.getInstance().getPlatform();
        assertNull(checkIn(platform, at(52.5163, 13.3777)));
        // A refused key ends in the Error state, not NoConnection.
        assertEquals(NetworkStatus.ConnectionState.Error, next(platform.getNetworkStatus().getConnectionState()));
        // The app is still handed a checkin whose around-me name is Around Me.
        assertEquals("Around Me", next(platform.getCheckinController().getCheckin()).getAroundMeName());
        // The config never loaded, so the default video height of 960 remains.
        assertEquals(960, platform.getAppConfig().getVideoConfig().getHeight());
    }

    @Test
    public void firstRunWithoutTheServerEndsInTheAppsErrorPathThenRecovers() throws Exception {
        server.stop();
        CameraPlusPlatform platform = platform();
        assertNull(checkIn(platform, at(52.5163, 13.3777)));
        // With no server running, the state is NoConnection.
        assertEquals(NetworkStatus.ConnectionState.NoConnection, next(platform.getNetworkStatus().getConnectionState()));
        assertEquals("Around Me", next(platform.getCheckinController().getCheckin()).getAroundMeName());
        server = startServer(443);
        // The same spot is checked in again after the restart, and this time it finds all 4
        // places.
        assertEquals("a failed checkin is not reused", 4, checkIn(platform, at(52.5163, 13.3777)).getPois().size());
    }
}
