/*
 * Holds app-wide UI flags and starts user sessions. The watermark, geo-feature dot and time-travel
 * dot flags are read once from the default SharedPreferences in the constructor, and each setter
 * writes them back. The launched, filter-badge and gallery-selector flags live only in memory and
 * start false. onAppStarted bumps the stored session count in the user repository and reports a
 * StartSessionEvent.
 */
package com.pelvovel.goldcamera;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.pelvovel.cameraplus.sdk.user.UserRepository;
import com.pelvovel.cameraplus.sdk.userevent.StartSessionEvent;
import com.pelvovel.cameraplus.sdk.userevent.UserEventReporter;

public class AppState {

    private UserRepository userRepository;
    private UserEventReporter userEventReporter;
    /**
     * In-memory flags: they are not persisted and start false each time an AppState is built.
     */
    private boolean launched;
    private boolean filterBadgeHidden;
    private boolean showGallerySelector;
    /**
     * Cached copies of preference values, so the getters never touch SharedPreferences.
     */
    private boolean showWatermark;
    private boolean geoFeatureDot;
    private boolean timeTravelDot;
    private SharedPreferences preferences;

    public AppState(Context context, UserRepository userRepository, UserEventReporter userEventReporter) {
        this.userRepository = userRepository;
        this.userEventReporter = userEventReporter;
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // When a key is absent, the watermark defaults to shown and both dots default to hidden.
        showWatermark = preferences.getBoolean("ShowWatermark", true);
        geoFeatureDot = preferences.getBoolean("geoFeatureDot", false);
        timeTravelDot = preferences.getBoolean("timeTravelDot", false);
    }

    public void onAppDestroyed() {
        // Only the badge flag is reset here; launched and the gallery-selector flag keep their
        // values for as long as this object lives.
        filterBadgeHidden = false;
    }

    public boolean isLaunched() {
        return launched;
    }

    public void setLaunched(boolean launched) {
        this.launched = launched;
    }

    public boolean isFilterBadgeHidden() {
        return filterBadgeHidden;
    }

    public void setFilterBadgeHidden(boolean filterBadgeHidden) {
        this.filterBadgeHidden = filterBadgeHidden;
    }

    public boolean isShowGallerySelector() {
        return showGallerySelector;
    }

    public void setShowGallerySelector(boolean showGallerySelector) {
        this.showGallerySelector = showGallerySelector;
    }

    public boolean isShowWatermark() {
        return showWatermark;
    }

    public void setShowWatermark(boolean showWatermark) {
        this.showWatermark = showWatermark;
        // The field is updated before the asynchronous apply(), so getters see the new value at
        // once. Unlike the dot setters, this writes even when the value is unchanged.
        preferences.edit().putBoolean("ShowWatermark", showWatermark).apply();
    }

    public boolean isGeoFeatureDotVisible() {
        return geoFeatureDot;
    }

    public void setGeoFeatureDotVisible(boolean geoFeatureDot) {
        // The preference write is skipped when the value is already equal.
        if (this.geoFeatureDot != geoFeatureDot) {
            this.geoFeatureDot = geoFeatureDot;
            preferences.edit().putBoolean("geoFeatureDot", geoFeatureDot).apply();
        }
    }

    public boolean isTimeTravelDotVisible() {
        return timeTravelDot;
    }

    public void setTimeTravelDotVisible(boolean timeTravelDot) {
        if (this.timeTravelDot != timeTravelDot) {
            this.timeTravelDot = timeTravelDot;
            preferences.edit().putBoolean("timeTravelDot", timeTravelDot).apply();
        }
    }

    public void onAppStarted() {
        // This is a read-then-write on the repository: a stored count of 4 becomes 5.
        userRepository.updateSessionCount(userRepository.getUser().getSessionCount()+1);

        userEventReporter.reportEvent(new StartSessionEvent());
    }
}
