/*
 * Process-wide singleton that owns the application context, the CameraPlusPlatform and an AppState
 * built on that platform's user repository and event reporter. It also creates a LocationLiveData
 * lazily. init must run before getInstance returns non-null, and each call replaces the previous
 * instance. Both setCredentials overloads build a fresh platform and AppState, then apply
 * credentials, so an AppState fetched earlier is no longer the current one. If the platform
 * constructor throws NameNotFoundException, the error is logged and the fields keep their prior
 * values, which are null on first construction.
 */
package com.pelvovel.goldcamera;

import android.content.Context;
import android.content.pm.PackageManager;

import com.crashlytics.android.Crashlytics;
import com.pelvovel.cameraplus.sdk.permission.AndroidPermissionChecker;
import com.pelvovel.cameraplus.sdk.platform.CameraPlusPlatform;
import com.pelvovel.cameraplus.sdk.platform.SdkEnvironment;
import com.pelvovel.cameraplus.sdk.user.UserRepository;
import com.pelvovel.goldcamera.location.LocationLiveData;
import com.pelvovel.goldcamera.util.ImageAlbumsUtils;

import timber.log.Timber;

public class GoldCamera {
    private static GoldCamera instance;

    private Context context;
    private LocationLiveData location;
    private AppState appState;
    private CameraPlusPlatform platform;
    private boolean shouldReport;

    public static GoldCamera getInstance() {
        return instance;
    }

    public static void init(Context context, boolean shouldReport) {
        // The application context is stored so the singleton does not hold on to the calling
        // activity.
        instance = new GoldCamera(context.getApplicationContext(),shouldReport);
    }

    private GoldCamera(Context context, boolean shouldReport) {
        this.context = context;

        try {
            platform = new CameraPlusPlatform(this.context);
            platform.getUserEventReporter().setShouldReport(shouldReport);
            appState = new AppState(this.context, platform.getUserRepository(), platform.getUserEventReporter());
            // This is set only after the platform is built; both setCredentials overloads read it
            // to configure the new reporter and Crashlytics.
            this.shouldReport = shouldReport;
            ImageAlbumsUtils.init(this.context);
        } catch (PackageManager.NameNotFoundException e) {
            Timber.e(e);
        }
    }

    public AppState getAppState() {
        return appState;
    }

    public LocationLiveData getLocation() {
        // The live data is created on first request and then reused until setCredentials replaces
        // it.
        if (location == null) {
            location = new LocationLiveData(context, new AndroidPermissionChecker(context));
        }
        return location;
    }

    public CameraPlusPlatform getPlatform() {
        return platform;
    }

    public UserRepository getUserRepository() {
        return platform.getUserRepository();
    }

    /**
     * Rebuilding AppState rereads the persisted flags from preferences and resets the in-memory
     * flags to false.
     */
    public void setCredentials() {
        try {
            platform = new CameraPlusPlatform(context);
            platform.getUserEventReporter().setShouldReport(shouldReport);
            if (shouldReport) {
                // Crash reports are tagged with the device id only when reporting is enabled.
                Crashlytics.setInt("device_id", platform.getUserRepository().getUser().getDeviceId());
            }
            appState = new AppState(context, platform.getUserRepository(), platform.getUserEventReporter());

            platform.setApiCredentials(context);

            // An existing live data is swapped for a new one; if none was ever requested, creation
            // is left to getLocation. Observers of the old instance stay attached to it.
            if(location != null) {
                this.location = new LocationLiveData(context, new AndroidPermissionChecker(context));
            }
        } catch (PackageManager.NameNotFoundException e) {
            Timber.e(e);
        }
    }

    /**
     * Works the same as the no-argument overload, but the platform gets explicit key, id, channel
     * and environment values instead of deriving them from the context.
     */
    public void setCredentials(String key, String id, String channel, SdkEnvironment sdkEnvironment) {
        try {
            platform = new CameraPlusPlatform(context);
            platform.getUserEventReporter().setShouldReport(shouldReport);
            if (shouldReport) {
                Crashlytics.setInt("device_id", platform.getUserRepository().getUser().getDeviceId());
            }
            appState = new AppState(context, platform.getUserRepository(), platform.getUserEventReporter());

            platform.setApiCredentials(key, id, channel, sdkEnvironment);

            if(location != null) {
                this.location = new LocationLiveData(context, new AndroidPermissionChecker(context));
            }
        } catch (PackageManager.NameNotFoundException e) {
            Timber.e(e);
        }
    }
}
