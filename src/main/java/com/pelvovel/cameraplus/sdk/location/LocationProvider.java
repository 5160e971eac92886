/*
 * Contract for a location source that starts and stops fix updates, fetches a last known fix,
 * exposes fixes as LiveData, and checks system location settings.
 */
package com.pelvovel.cameraplus.sdk.location;

import android.app.Activity;
import android.location.Location;

import androidx.lifecycle.LiveData;

public interface LocationProvider {
    void enableLocationSettings(Activity activity);

    Location getLastLocation();

    LiveData<Location> getLocation();

    boolean isListening();

    boolean isLocationServiceOn();

    void requestLastLocation();

    void requestLocationUpdates();

    void stopLocationUpdates();
}
