/*
 * Chooses the single alert to show, if any, from location permission, location service, location
 * fix, network connection and loading status. The constructor registers each of these LiveData as
 * a source of a MediatorLiveData. Each emission reruns updateAlertBoxIfNeeded, which reads the
 * current values, takes the first matching condition in a fixed priority order, and posts the type
 * only when it changed. Two flags set from outside, timeTravelOn and noExifLocation, adjust the
 * choice.
 */
package com.pelvovel.goldcamera.alertbox;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MediatorLiveData;

import com.pelvovel.cameraplus.sdk.api.NetworkStatus;
import com.pelvovel.cameraplus.sdk.common.MethodDelayer;
import com.pelvovel.goldcamera.common.LoadingStatus;
import com.pelvovel.goldcamera.location.LocationStatus;

import java.util.concurrent.TimeUnit;

import timber.log.Timber;

public class AlertMonitor {
    private MediatorLiveData<AlertType> alertBox;
    /**
     * Last posted type; it starts null, so the first update always posts, even when the result is
     * None.
     */
    private AlertType currentAlertType;
    private LocationStatus locationStatus;
    private NetworkStatus networkStatus;
    private LiveData<LoadingStatus.State> loadingStatus;
    private boolean noExifLocation;
    private boolean timeTravelOn;

    public AlertMonitor(LocationStatus locationStatus, NetworkStatus networkStatus
            , LiveData<LoadingStatus.State> loadingStatus) {
        this.locationStatus = locationStatus;
        this.networkStatus = networkStatus;
        this.loadingStatus = loadingStatus;

        alertBox = new MediatorLiveData<>();
        alertBox.addSource(locationStatus.getLocationPermission(), value -> updateAlertBoxIfNeeded());
        alertBox.addSource(locationStatus.isLocationServiceOn(), value -> updateAlertBoxIfNeeded());
        alertBox.addSource(locationStatus.hasLocationBeenFound(), value -> updateAlertBoxIfNeeded());
        alertBox.addSource(networkStatus.getConnectionState(), state -> updateAlertBoxIfNeeded());
        // Loading changes go through MethodDelayer with 100 milliseconds rather than calling the
        // update directly.
        alertBox.addSource(loadingStatus, state -> MethodDelayer.run(this::updateAlertBoxIfNeeded, 100L, TimeUnit.MILLISECONDS));
    }

    public LiveData<AlertType> getAlertBox() {
        return alertBox;
    }

    /**
     * Neither setter recomputes the alert; call updateAlertBoxIfNeeded afterwards for the new flag
     * to take effect.
     */
    public void setNoExifLocation(boolean noExifLocation) {
        this.noExifLocation = noExifLocation;
    }

    public void setTimeTravelOn(boolean timeTravelOn) {
        this.timeTravelOn = timeTravelOn;
    }

    public void updateAlertBoxIfNeeded() {
        // The first matching check wins, and a source with no value yet counts as no problem. For
        // example, with permission granted, no connection and location service off, the result is
        // NoInternetConnection; when every check passes it stays None.
        AlertType alertType = AlertType.None;
        // A permission denial is ignored while time travel is on.
        if (!timeTravelOn && locationStatus.getLocationPermission().getValue() != null
                && !locationStatus.getLocationPermission().getValue()) {
            alertType = AlertType.LocationPermissionDenied;
        } else if (networkStatus.getConnectionState().getValue() != null
                && networkStatus.getConnectionState().getValue() == NetworkStatus.ConnectionState.NoConnection) {
            alertType = AlertType.NoInternetConnection;
        } else if (locationStatus.isLocationServiceOn().getValue() != null
                && !locationStatus.isLocationServiceOn().getValue()) {
            alertType = AlertType.LocationServiceOff;
        } else if (locationStatus.hasLocationBeenFound().getValue() != null
                && !locationStatus.hasLocationBeenFound().getValue()) {
            alertType = AlertType.LocationNotDetermined;
        } else if (networkStatus.getConnectionState().getValue() != null
                && networkStatus.getConnectionState().getValue() == NetworkStatus.ConnectionState.Error) {
            alertType = AlertType.GeneralNetworkError;
        } else if (loadingStatus.getValue() != null && loadingStatus.getValue() == LoadingStatus.State.SlowConnection) {
            alertType = AlertType.PoorInternetConnection;
        } else if (loadingStatus.getValue() != null && loadingStatus.getValue() == LoadingStatus.State.Loading) {
            alertType = AlertType.FilterLoading;
        } else if (timeTravelOn && noExifLocation) {
            alertType = AlertType.NoExifLocation;
        }

        if (currentAlertType != alertType) {
            currentAlertType = alertType;
            Timber.d("Alert type changed to %s", currentAlertType.name());
            // With postValue this may run off the main thread; observers get the value later on
            // the main thread, and only the last of several quick posts is delivered.
            alertBox.postValue(currentAlertType);
        }
    }
}
