package com.pelvovel.goldcamera.location;

import android.app.Activity;
import android.content.Context;
import android.location.Location;

import androidx.lifecycle.MediatorLiveData;

import com.pelvovel.cameraplus.sdk.location.LocationProvider;
import com.pelvovel.cameraplus.sdk.location.google.GoogleLocationProvider;
import com.pelvovel.cameraplus.sdk.permission.AndroidPermissionChecker;
import com.pelvovel.cameraplus.sdk.permission.PermissionType;

/**
 * The device's location. While it is observed and the location permission is granted, it follows
 * the location provider's fixes, starting with the last known one.
 */
public class LocationLiveData extends MediatorLiveData<Location> {
    private final LocationProvider provider;
    private final AndroidPermissionChecker permissionChecker;

    public LocationLiveData(Context context, AndroidPermissionChecker permissionChecker) {
        this.provider = new GoogleLocationProvider(context);
        this.permissionChecker = permissionChecker;
        addSource(provider.getLocation(), this::setValue);
    }

    @Override
    protected void onActive() {
        super.onActive();
        startLocationUpdates();
    }

    @Override
    protected void onInactive() {
        super.onInactive();
        provider.stopLocationUpdates();
    }

    /**
     * Starts the updates if they are wanted and allowed and not yet running, e.g. once the
     * permission has been granted. Call it on the main thread.
     */
    public void startLocationUpdates() {
        if (hasActiveObservers() && !provider.isListening()
                && permissionChecker.hasPermission(PermissionType.LOCATION)) {
            provider.requestLastLocation();
            provider.requestLocationUpdates();
        }
    }

    public boolean isLocationServiceOn() {
        return provider.isLocationServiceOn();
    }

    /**
     * Asks the user to turn the location service on.
     */
    public void enableLocationSettings(Activity activity) {
        provider.enableLocationSettings(activity);
    }
}
