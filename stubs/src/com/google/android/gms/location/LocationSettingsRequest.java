package com.google.android.gms.location;

/**
 * Stand-in for Google Play services' location settings request (see SettingsClient): the check
 * asks only whether the location service is on, whatever the requests.
 */
public class LocationSettingsRequest {
    LocationSettingsRequest() {
    }

    public static class Builder {
        public Builder addLocationRequest(LocationRequest request) {
            return this;
        }

        public LocationSettingsRequest build() {
            return new LocationSettingsRequest();
        }
    }
}
