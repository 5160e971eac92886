/*
 * Sets up process-wide services when the app starts and reports lifecycle transitions (open,
 * background, foreground, close) to the user event reporter through the
 * AbstractAppPauseApplication hooks. onCreate runs in a fixed order: it plants the log tree, reads
 * the reporting flag from manifest metadata, and starts crash reporting only when the flag is set.
 * It then configures Glide and clears its disk cache in the background. After that it initialises
 * GoldCamera with the flag and sets credentials, before anything calls getInstance(). Finally it
 * logs connection type and quality.
 */
package com.pelvovel.goldcamera.activity;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.StrictMode;

import com.bumptech.glide.Glide;
import com.bumptech.glide.MemoryCategory;
import com.crashlytics.android.Crashlytics;
import com.pelvovel.cameraplus.sdk.tree.PrefixTree;
import com.pelvovel.cameraplus.sdk.userevent.AppStateEvent;
import com.pelvovel.goldcamera.GoldCamera;
import com.pelvovel.goldcamera.http.ConnectionSpeedTask;

import io.fabric.sdk.android.Fabric;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import timber.log.Timber;

public class CameraPlusApplication extends AbstractAppPauseApplication {
    @Override
    protected void onAppDestroy() {
        GoldCamera.getInstance().getAppState().onAppDestroyed();
        GoldCamera.getInstance().getPlatform().getUserEventReporter().reportEvent(new AppStateEvent(AppStateEvent.State.CLOSE));
    }

    @Override
    protected void onAppPause() {
        // Pause and resume skip all work when there is no GoldCamera instance.
        if (GoldCamera.getInstance() != null) {
            // On pause, background tasks stop before the BACKGROUND event is sent. On resume, the
            // FOREGROUND event is sent first and the tasks restart after it.
            GoldCamera.getInstance().getPlatform().pauseBackgroundTasks();
            GoldCamera.getInstance().getPlatform().getUserEventReporter().reportEvent(new AppStateEvent(AppStateEvent.State.BACKGROUND));
        }
    }

    @Override
    protected void onAppResume() {
        if (GoldCamera.getInstance() != null) {
            GoldCamera.getInstance().getPlatform().getUserEventReporter().reportEvent(new AppStateEvent(AppStateEvent.State.FOREGROUND));
            GoldCamera.getInstance().getPlatform().resumeBackgroundTasks();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Planted first so that every later Timber call in this method goes through the
        // PrefixTree.
        Timber.plant(new PrefixTree("CPSDK."));

        boolean isReportingEnabled = false;

        try {
            ApplicationInfo applicationInfo = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            // A missing key yields false. A missing metadata bundle throws, which is logged and
            // leaves reporting off.
            isReportingEnabled = applicationInfo.metaData.getBoolean("com.pelvovel.hdcam.enable_reporting");
        } catch (Exception ex) {
            Timber.e(ex);
        }

        if (isReportingEnabled) {
            Fabric.with(this, new Crashlytics());
        }

        // An empty VmPolicy replaces any existing one and turns off VM policy checks.
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());

        Glide.get(this).setMemoryCategory(MemoryCategory.HIGH);

        // Glide's clearDiskCache must run off the main thread, so it gets its own single thread.
        // shutdown() lets the queued clear finish and then releases that thread.
        ExecutorService cacheClearExecutor = Executors.newSingleThreadExecutor();
        cacheClearExecutor.execute(() -> {
            Glide.get(this).clearDiskCache();
        });
        cacheClearExecutor.shutdown();

        // Must come before every GoldCamera.getInstance() call below.
        GoldCamera.init(this, isReportingEnabled);
        // The manifest's credentials, for any screen that starts the process (a partner launch replaces them).
        GoldCamera.getInstance().setCredentials();

        // App state is marked as started before the OPEN event is reported.
        GoldCamera.getInstance().getAppState().onAppStarted();
        GoldCamera.getInstance().getPlatform().getUserEventReporter().reportEvent(new AppStateEvent(AppStateEvent.State.OPEN));


        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

        // getActiveNetworkInfo returns null when no network is active.
        if (activeNetwork != null) {
            Timber.d("Connection type is %s", activeNetwork.getTypeName());
        } else {
            Timber.d("Connection type is unknown");
        }

        ConnectionSpeedTask connectionSpeedTask = new ConnectionSpeedTask(null, (connectionQuality) -> {
            // The measured quality is only logged.
            Timber.d("Connection quality is %s", connectionQuality.name());
        });
        connectionSpeedTask.test();
    }
}
