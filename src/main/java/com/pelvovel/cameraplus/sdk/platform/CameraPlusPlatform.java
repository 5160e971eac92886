/*
 * Builds the SDK's object graph from the application context in one pass and hands out the shared
 * instances through getters, so every caller sees the same client, caches, loader and renderer.
 * Construction order matters because each object takes ones built before it: the REST client
 * first, then the user repository, logger, cache-backed repositories, renderer and loader, event
 * reporting, the checkin and time-travel controllers, and the preloader. Every non-null checkin
 * the checkin controller publishes restarts asset preloading and is passed to the time-travel
 * controller. Credentials come later through setApiCredentials, which swaps the client
 * configuration and fetches the app config.
 */
package com.pelvovel.cameraplus.sdk.platform;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.lifecycle.LiveData;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.pelvovel.cameraplus.sdk.api.CameraPlusClient;
import com.pelvovel.cameraplus.sdk.api.ClientConfig;
import com.pelvovel.cameraplus.sdk.api.NetworkStatus;
import com.pelvovel.cameraplus.sdk.api.volley.VolleyRestClient;
import com.pelvovel.cameraplus.sdk.appstate.AppState;
import com.pelvovel.cameraplus.sdk.appstate.UpdateViewModel;
import com.pelvovel.cameraplus.sdk.ar.ARAssetRepository;
import com.pelvovel.cameraplus.sdk.aws.AwsClient;
import com.pelvovel.cameraplus.sdk.aws.CloudFrontClient;
import com.pelvovel.cameraplus.sdk.cache.CacheRepository;
import com.pelvovel.cameraplus.sdk.checkin.Checkin;
import com.pelvovel.cameraplus.sdk.checkin.CheckinController;
import com.pelvovel.cameraplus.sdk.checkin.CheckinRepository;
import com.pelvovel.cameraplus.sdk.common.AppInfo;
import com.pelvovel.cameraplus.sdk.common.Callback;
import com.pelvovel.cameraplus.sdk.common.Event;
import com.pelvovel.cameraplus.sdk.common.Resource;
import com.pelvovel.cameraplus.sdk.common.TimeController;
import com.pelvovel.cameraplus.sdk.config.AppConfig;
import com.pelvovel.cameraplus.sdk.config.ConfigLoader;
import com.pelvovel.cameraplus.sdk.font.FontRepository;
import com.pelvovel.cameraplus.sdk.frame.FrameLoader;
import com.pelvovel.cameraplus.sdk.frameimage.FrameImageRepository;
import com.pelvovel.cameraplus.sdk.frameproperties.FramePropertiesRepository;
import com.pelvovel.cameraplus.sdk.location.google.GoogleReverseGeocoder;
import com.pelvovel.cameraplus.sdk.log.SdkLogger;
import com.pelvovel.cameraplus.sdk.migration.Migrator;
import com.pelvovel.cameraplus.sdk.post.PostRepository;
import com.pelvovel.cameraplus.sdk.render.DateStampRenderer;
import com.pelvovel.cameraplus.sdk.render.FrameCacheRepository;
import com.pelvovel.cameraplus.sdk.render.FrameRenderer;
import com.pelvovel.cameraplus.sdk.render.sticker.StickerCacheRepository;
import com.pelvovel.cameraplus.sdk.render.thumbnail.ThumbnailCacheRepository;
import com.pelvovel.cameraplus.sdk.timetravel.TimeTravelController;
import com.pelvovel.cameraplus.sdk.tree.FileLoggingTree;
import com.pelvovel.cameraplus.sdk.user.UserRepository;
import com.pelvovel.cameraplus.sdk.user.sharedpreferences.SharedPreferencesUserDao;
import com.pelvovel.cameraplus.sdk.userevent.PostEventRepository;
import com.pelvovel.cameraplus.sdk.userevent.SessionEventRepository;
import com.pelvovel.cameraplus.sdk.userevent.UserEventReporter;
import com.pelvovel.cameraplus.sdk.venue.VenueRepository;

import java.io.File;

import timber.log.Timber;

/**
 * {@link CameraPlusPlatform} is a helper class that can be used to load
 * frames and render them into bitmaps.
 *
 */
public class CameraPlusPlatform {

    /**
     * Each field is assigned once in initialize and not reassigned afterwards, so the getters
     * always return the instances built at construction.
     */
    private AppInfo appInfo;
    private ARAssetRepository arAssetRepository;
    private AssetPreloader assetPreloader;
    private AppState appState;
    private CameraPlusClient client;
    private CheckinController checkinController;
    private ConfigLoader configLoader;
    private CloudFrontClient cloudFrontClient;
    private DateStampRenderer dateStampRenderer;
    private FontRepository fontRepository;
    private FrameCacheRepository frameCacheRepository;
    private FrameLoader frameLoader;
    private FrameRenderer frameRenderer;
    private NetworkStatus networkStatus;
    private PostRepository postRepository;
    private SdkLogger logger;
    private StickerCacheRepository stickerCacheRepository;
    private TimeController timeController;
    private TimeTravelController timeTravelController;
    private UserRepository userRepository;
    private UserEventReporter userEventReporter;

    /**
     * Builds everything immediately; because initialize registers a LiveData observer with
     * observeForever, the constructor must run on the main thread.
     */
    public CameraPlusPlatform(Context context) throws PackageManager.NameNotFoundException {
        initialize(context);
    }

    private void initialize(Context context)
            throws PackageManager.NameNotFoundException {
        // Long-lived objects below take the application context, so they do not hold on to the
        // context passed in, such as an Activity.
        Context applicationContext = context.getApplicationContext();

        AwsClient awsClient = new AwsClient(applicationContext);

        cloudFrontClient = new CloudFrontClient();
        timeController = new TimeController();
        appState = new AppState();
        CacheRepository cacheRepository = new CacheRepository(applicationContext);
        networkStatus = new NetworkStatus();

        // Environment, secret and key start null; applyCredentials later puts a full config on
        // this same client object.
        ClientConfig config = new ClientConfig(null, null, null, applicationContext.getPackageName(), "android", "LIV_HD_CAM");
        appInfo = new AppInfo(applicationContext);
        VolleyRestClient restClient = new VolleyRestClient(applicationContext);
        // Shared REST client; nearly every repository below takes it, so it has to exist first.
        client = new CameraPlusClient(applicationContext, config, restClient, appInfo, awsClient, cloudFrontClient, networkStatus, appState);

        configLoader = new ConfigLoader(applicationContext, client);

        // The user repository comes before the logger, the event repositories and the controllers,
        // which all take it.
        userRepository = new UserRepository(client, new SharedPreferencesUserDao(applicationContext));

        logger = new SdkLogger(applicationContext, restClient, appInfo, userRepository, awsClient);

        // Replace any existing file logging tree with one backed by the logger
        for (Timber.Tree tree : Timber.forest()) {
            // Only FileLoggingTree instances are removed, so building a second platform does not
            // leave two such trees logging every line; other planted trees keep working.
            if (tree instanceof FileLoggingTree) {
                Timber.uproot(tree);
            }
        }
        // The new tree sends logs through this platform's logger.
        Timber.plant(new FileLoggingTree(logger));

        FramePropertiesRepository framePropertiesRepository =
                new FramePropertiesRepository(context,
                        client,
                        cacheRepository);
        CheckinRepository checkinRepository = new CheckinRepository(client, cacheRepository);
        FrameImageRepository frameImageRepository =
                new FrameImageRepository(client, applicationContext, cacheRepository);
        fontRepository = new FontRepository(client, applicationContext, cacheRepository);
        stickerCacheRepository = new StickerCacheRepository(applicationContext, cacheRepository);
        frameCacheRepository = new FrameCacheRepository(applicationContext, cacheRepository);
        ThumbnailCacheRepository thumbnailCacheRepository = new ThumbnailCacheRepository(applicationContext, cacheRepository);
        // The renderer shares the frame, thumbnail and sticker caches; the frame and sticker
        // caches are also handed out through getters.
        frameRenderer = new FrameRenderer(frameCacheRepository, thumbnailCacheRepository, stickerCacheRepository);

        // The loader combines frame properties, fonts and images and takes the shared time
        // controller.
        frameLoader = new FrameLoader(framePropertiesRepository,
                fontRepository,
                frameImageRepository,
                timeController);

        GoogleReverseGeocoder reverseGeocoder = new GoogleReverseGeocoder(applicationContext, client);
        VenueRepository venueRepository = new VenueRepository(applicationContext);
        postRepository = new PostRepository(applicationContext, client, userRepository, venueRepository);

        SessionEventRepository sessionEventRepository = new SessionEventRepository(applicationContext, client, userRepository, venueRepository);
        PostEventRepository postEventRepository = new PostEventRepository(applicationContext, postRepository, client);
        // The reporter needs both event repositories and the post repository, so it is built after
        // them.
        userEventReporter = new UserEventReporter(userRepository, sessionEventRepository, postEventRepository, FirebaseAnalytics.getInstance(applicationContext), venueRepository, appInfo, postRepository);

        // The checkin controller reports through the event reporter; the time-travel controller
        // takes it, so it must come first.
        checkinController = new CheckinController(
                checkinRepository,
                userRepository,
                reverseGeocoder,
                appInfo,
                applicationContext,
                timeController,
                userEventReporter);
        timeTravelController = new TimeTravelController(client, userRepository, reverseGeocoder, checkinController);

        arAssetRepository = new ARAssetRepository(applicationContext, client, cacheRepository);

        dateStampRenderer = new DateStampRenderer(applicationContext, cacheRepository, fontRepository);

        // The preloader reuses the same loader, renderer, AR repository and reporter, and stays
        // idle until resumeBackgroundTasks is called.
        assetPreloader = new AssetPreloader(frameLoader, frameRenderer, arAssetRepository, userEventReporter);

        // The observer needs no lifecycle owner and is not removed, so it keeps reacting for as
        // long as the controller's LiveData lives; null checkins are ignored.
        checkinController.getCheckin().observeForever(checkin -> {
            if (checkin != null) {
                // Each new checkin restarts preloading from its first frame.
                assetPreloader.startPreloading(checkin);
                timeTravelController.setCurrentCheckin(true, checkin, null);
            }
        });

        // Migration runs last, after the whole graph is built.
        Migrator.migrateIfNeeded(applicationContext);
    }

    /**
     * Replaces the client configuration in place, so every repository holding the client uses the
     * new key, secret, bundle id and host from then on; the bundle id also goes to the event
     * reporter.
     */
    private void applyCredentials(String apiKey, String apiSecret, String bundleId, String env) {
        ClientConfig clientConfig = new ClientConfig(env, apiSecret, apiKey, bundleId, "android", "LIV_HD_CAM");
        client.setConfig(clientConfig);
        userEventReporter.setBundleId(bundleId);

        // load cloudfront policy
        configLoader.loadConfig(config -> {
            // The CloudFront client gets the loaded config only on success; on any other status it
            // keeps what it had, which is nothing before the first success.
            if (config.getStatus() == Resource.Status.SUCCESS) {
                cloudFrontClient.setAppConfig(config.getData());
            }
        });
    }

    public ARAssetRepository getARAssetRepository() {
        return arAssetRepository;
    }

    /**
     * Returns what the config loader has cached; it does not start a load.
     */
    public AppConfig getAppConfig() { return configLoader.getConfigCache(); }

    public AppInfo getAppInfo() {
        return this.appInfo;
    }

    public CheckinController getCheckinController() {
        return checkinController;
    }

    public DateStampRenderer getDateStampRenderer() {
        return dateStampRenderer;
    }

    public FontRepository getFontRepository() {
        return fontRepository;
    }

    public FrameCacheRepository getFrameCacheRepository() {
        return frameCacheRepository;
    }

    public FrameLoader getFrameLoader() {
        return frameLoader;
    }

    public FrameRenderer getFrameRenderer() {
        return frameRenderer;
    }

    /**
     * The logger builds the log file for the given checkin and delivers it through the callback
     * rather than returning it.
     */
    public void getLogFile(Callback<File> callback, Checkin checkin) {
        logger.getCurrentLogs(callback, checkin);
    }

    public NetworkStatus getNetworkStatus() {
        return networkStatus;
    }

    public PostRepository getPostRepository() {
        return postRepository;
    }

    public StickerCacheRepository getStickerCacheRepository() {
        return stickerCacheRepository;
    }

    public TimeController getTimeController() { return timeController; };

    public TimeTravelController getTimeTravelController() {
        return timeTravelController;
    }

    /**
     * Update events come from the same app state the client was built with.
     */
    public LiveData<Event<UpdateViewModel>> getUpdateViewModel() {
        return appState.getUpdateViewModel();
    }

    public UserEventReporter getUserEventReporter() {
        return userEventReporter;
    }

    public UserRepository getUserRepository() {
        return userRepository;
    }

    /**
     * Stops new preload steps and banks the preload time so far; a frame already in flight still
     * finishes.
     */
    public void pauseBackgroundTasks() {
        assetPreloader.pause();
    }

    /**
     * Starts or continues preloading; it must be called once after construction, because the
     * preloader starts inactive.
     */
    public void resumeBackgroundTasks() {
        assetPreloader.resume();
    }

    /**
     * Reads the key, secret and API host from the application's manifest meta-data and uses the
     * package name as the bundle id; a missing key gives null, which is passed on unchanged.
     */
    public void setApiCredentials(Context context) throws PackageManager.NameNotFoundException {
            PackageManager pm = context.getPackageManager();
            ApplicationInfo appInfo = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = appInfo.metaData;
            String apiKey = metaData.getString("LIV_API_KEY");
            String apiSecret = metaData.getString("LIV_API_SECRET");
            String env = metaData.getString("com.pelvovel.hdcam.host");
            applyCredentials(apiKey, apiSecret, context.getPackageName(), env);
    }

    public void setApiCredentials(String apiKey, String apiSecret, String bundleId, SdkEnvironment environment) {
        // DEVELOPMENT selects the QA host; PRODUCTION and null both select the production host.
        applyCredentials(apiKey, apiSecret, bundleId, environment == SdkEnvironment.DEVELOPMENT ? "https://qa.api.example/app" : "https://prod.api.example/app");
    }
}
