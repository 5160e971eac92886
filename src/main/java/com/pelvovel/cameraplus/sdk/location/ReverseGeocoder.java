/*
 * Asynchronous lookup that fills in address details for a coordinate and reports the outcome to a
 * resource listener.
 */
package com.pelvovel.cameraplus.sdk.location;

import com.pelvovel.cameraplus.sdk.common.GeoLocation;
import com.pelvovel.cameraplus.sdk.common.Resource;

public interface ReverseGeocoder {
    void reverseGeocode(GeoLocation geoLocation, Resource.Listener<GeoLocation> listener);
}
