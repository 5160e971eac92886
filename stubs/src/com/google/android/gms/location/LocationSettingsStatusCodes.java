package com.google.android.gms.location;

/**
 * Stand-in for Google Play services' location settings status codes (see SettingsClient).
 */
public final class LocationSettingsStatusCodes {
    /** The settings are wrong and no dialog can fix them. */
    public static final int SETTINGS_CHANGE_UNAVAILABLE = 8502;

    private LocationSettingsStatusCodes() {
    }
}
