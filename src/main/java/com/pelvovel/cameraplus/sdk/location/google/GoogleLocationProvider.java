/*
 * Wraps the Google Play services fused location client behind the location contract. Fixes arrive
 * either from a one-off last-known lookup or from the update callback that requestLocationUpdates
 * registers. Both paths store the fix in lastLocation and post it to the same LiveData, so
 * observers see whichever arrived last. The listening flag pairs start and stop calls, so the
 * callback is registered at most once and removed only while registered. Location permission must
 * already be granted before either request method runs, because the permission lint check is
 * suppressed and not enforced here.
 */
package com.pelvovel.cameraplus.sdk.location.google;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.location.Location;
import android.os.Looper;
import android.provider.Settings;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.Task;
import com.pelvovel.cameraplus.sdk.location.LocationProvider;

import timber.log.Timber;

public class GoogleLocationProvider implements LocationProvider {
    public static final int LOCATION_INTERVAL = 600_000;    // 10 minutes

    private Context appContext;
    /**
     * True from a requestLocationUpdates until the next stopLocationUpdates, which prevents a
     * second registration of the same callback.
     */
    private boolean listening;
    private Location lastLocation;

    private FusedLocationProviderClient locationClient;
    private LocationCallback locationCallback;
    private MutableLiveData<Location> locationLiveData;

    public GoogleLocationProvider(Context context) {
        this.appContext = context.getApplicationContext();
        locationClient = LocationServices.getFusedLocationProviderClient(appContext);
        this.locationLiveData = new MutableLiveData<>();

        // A single callback instance is kept so that stopLocationUpdates removes exactly the one
        // that was registered.
        locationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                super.onLocationResult(locationResult);
                lastLocation = locationResult.getLastLocation();
                // postValue allows this to run off the main thread. Observers receive the value on
                // the main thread, and several posts made before they run collapse to the latest
                // one.
                locationLiveData.postValue(lastLocation);
            }
        };
    }

    /**
     * The settings check and the update request share this, so the settings prompt asks for
     * exactly what updates need: about every 10 s, no faster than every 5 s, only after a move of
     * 50 m, at high accuracy.
     */
    private LocationRequest createLocationRequest() {
        LocationRequest locationRequest = LocationRequest.create();
        locationRequest.setInterval(10_000);
        locationRequest.setFastestInterval(5_000);
        locationRequest.setSmallestDisplacement(50);
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        return locationRequest;
    }

    @Override
    public void enableLocationSettings(Activity activity) {
        LocationRequest locationRequest = createLocationRequest();

        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                .addLocationRequest(locationRequest);

        SettingsClient client = LocationServices.getSettingsClient(activity);
        Task<LocationSettingsResponse> task = client.checkLocationSettings(builder.build());

        // Only failures are handled, and a passing check does nothing. The listener is tied to the
        // activity, so it is dropped once that activity stops. Status codes other than the two
        // below are ignored.
        task.addOnFailureListener(activity, exception -> {
            int statusCode = ((ApiException) exception).getStatusCode();
            switch (statusCode) {
                // The user can fix the settings in place, so show the system dialog; its result
                // reaches the activity with request code 0.
                case CommonStatusCodes.RESOLUTION_REQUIRED:
                    try {
                        ResolvableApiException resolvable = (ResolvableApiException) exception;
                        resolvable.startResolutionForResult(activity, 0);
                    } catch (IntentSender.SendIntentException sendEx) {
                        Timber.e(sendEx);
                    }
                    break;
                // No in-place dialog is possible here, so the full system location settings screen
                // is opened instead.
                case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                    Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    activity.startActivity(intent);
                    break;
            }
        });
    }

    @Override
    public Location getLastLocation() {
        return lastLocation;
    }

    @Override
    public LiveData<Location> getLocation() {
        return locationLiveData;
    }

    @Override
    public boolean isListening() {
        return listening;
    }

    @Override
    public boolean isLocationServiceOn() {
        // A missing setting leaves mode at 0, so it is reported as off; any nonzero mode counts as
        // on.
        int mode = 0;
        try {
            mode = Settings.Secure.getInt(appContext.getContentResolver(), "location_mode");
        } catch (Settings.SettingNotFoundException e) {
            Timber.w("Location mode setting not found");
        }
        boolean isOn = mode != 0;

        return isOn;
    }

    @Override
    @SuppressLint("MissingPermission")
    public void requestLastLocation() {
        Task<Location> lastLocationTask = locationClient.getLastLocation();
        lastLocationTask.addOnCompleteListener(task -> {
            // The client can succeed without a cached fix. A null result is ignored, so the
            // previous lastLocation stays.
            if (task.isSuccessful() && task.getResult() != null) {
                lastLocation = task.getResult();
                locationLiveData.postValue(lastLocation);
            }
        });
    }

    @Override
    @SuppressLint("MissingPermission")
    public void requestLocationUpdates() {
        if (!listening) {
            listening = true;

            LocationRequest locationRequest = createLocationRequest();
            // Updates are delivered on the calling thread's looper, so this must be called from a
            // thread that has one.
            locationClient.requestLocationUpdates(locationRequest, locationCallback, Looper.myLooper());
        }
    }

    @Override
    public void stopLocationUpdates() {
        if (listening) {
            listening = false;
            locationClient.removeLocationUpdates(locationCallback);
        }
    }
}
