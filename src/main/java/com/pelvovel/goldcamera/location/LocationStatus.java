package com.pelvovel.goldcamera.location;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MediatorLiveData;
import androidx.lifecycle.MutableLiveData;

import com.pelvovel.cameraplus.sdk.permission.PermissionChecker;
import com.pelvovel.cameraplus.sdk.permission.PermissionType;

/**
 * Whether the location permission is granted, the location service is on and a location has been
 * found. The first two, which change outside the app, are read on each activity resume; all three
 * stay null (unknown) until the first one.
 */
public class LocationStatus {
    private final PermissionChecker permissionChecker;
    private final LocationLiveData location;
    private final MutableLiveData<Boolean> locationPermission = new MutableLiveData<>();
    private final MutableLiveData<Boolean> locationServiceOn = new MutableLiveData<>();
    private final MediatorLiveData<Boolean> locationFound = new MediatorLiveData<>();

    public LocationStatus(PermissionChecker permissionChecker, LocationLiveData location) {
        this.permissionChecker = permissionChecker;
        this.location = location;
        locationFound.addSource(location, value -> locationFound.setValue(value != null));
    }

    public LiveData<Boolean> getLocationPermission() {
        return locationPermission;
    }

    public LiveData<Boolean> isLocationServiceOn() {
        return locationServiceOn;
    }

    public LiveData<Boolean> hasLocationBeenFound() {
        return locationFound;
    }

    public void onActivityResume() {
        locationPermission.setValue(permissionChecker.hasPermission(PermissionType.LOCATION));
        locationServiceOn.setValue(location.isLocationServiceOn());
        locationFound.setValue(location.getValue() != null);
        // A permission granted while away lets the updates start now.
        location.startLocationUpdates();
    }
}
