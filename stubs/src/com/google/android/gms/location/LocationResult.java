package com.google.android.gms.location;

import android.location.Location;

/**
 * Stand-in for Google Play services' location result (see FusedLocationProviderClient): one
 * location.
 */
public final class LocationResult {
    private final Location lastLocation;

    LocationResult(Location lastLocation) {
        this.lastLocation = lastLocation;
    }

    public Location getLastLocation() {
        return lastLocation;
    }
}
