package com.google.android.gms.location;

/**
 * Stand-in for Google Play services' location settings answer (see SettingsClient): the settings
 * are fine.
 */
public class LocationSettingsResponse {
    LocationSettingsResponse() {
    }
}
