/*
 * Carries out the action behind a tapped alert: requesting location permission or opening a
 * settings screen, enabling location settings, or turning time travel off. handleAlert takes an
 * AlertType, matching the signature of AlertBox.OnTapListener.onTap. GeneralNetworkError,
 * PoorInternetConnection, FilterLoading and None have no case and do nothing.
 */
package com.pelvovel.goldcamera.alertbox;

import android.app.Activity;

import com.pelvovel.cameraplus.sdk.permission.PermissionChecker;
import com.pelvovel.cameraplus.sdk.permission.PermissionRequester;
import com.pelvovel.cameraplus.sdk.permission.PermissionType;
import com.pelvovel.goldcamera.location.LocationLiveData;

public class AlertTapHandler {
    private Activity activity;
    private PermissionRequester permissionRequester;
    private LocationLiveData locationData;
    private PermissionChecker permissionChecker;
    private TimeTravelToggler timeTravelToggler;

    public AlertTapHandler(Activity activity, PermissionRequester permissionRequester, PermissionChecker permissionChecker, LocationLiveData locationData) {
        // With no toggler, taps on the NoExifLocation alert are ignored.
        this(activity, permissionRequester, permissionChecker, locationData, null);
    }

    public AlertTapHandler(Activity activity, PermissionRequester permissionRequester, PermissionChecker permissionChecker, LocationLiveData locationData, TimeTravelToggler timeTravelToggler) {
        this.activity = activity;
        this.permissionRequester = permissionRequester;
        this.permissionChecker = permissionChecker;
        this.locationData = locationData;
        this.timeTravelToggler = timeTravelToggler;
    }

    public void handleAlert(AlertType alertType) {
        switch (alertType) {
            case LocationPermissionDenied:
                // If the location prompt was shown before and no rationale is called for, a new
                // request is not expected to bring the dialog back, so the user is sent to the
                // permission settings; otherwise the prompt is requested.
                if (permissionChecker.hasPermissionBeenShown(PermissionType.LOCATION)
                        && !permissionRequester.shouldShowPermissionRationale(PermissionType.LOCATION)) {
                    permissionRequester.openPermissionSettings();
                } else {
                    permissionRequester.requestPermission(PermissionType.LOCATION);
                }
                break;
            case LocationServiceOff:
                locationData.enableLocationSettings(activity);
                break;
            case LocationNotDetermined:
                permissionRequester.openLocationSettings();
                break;
            case NoInternetConnection:
                permissionRequester.openSettings();
                break;
            case NoExifLocation:
                if (timeTravelToggler != null) {
                    timeTravelToggler.turnOffTimeTravel();
                }
                break;
        }
    }

    /**
     * Supplied by whoever owns time travel mode, so that tapping the NoExifLocation alert can
     * switch it off.
     */
    public interface TimeTravelToggler {
        void turnOffTimeTravel();
    }
}
