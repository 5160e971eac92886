/*
 * Resolves a coordinate to an address on a background thread, trying a small in-memory cache
 * first, then the platform geocoder, then the backend via cameraPlusClient. Platform results are
 * written into the caller's GeoLocation object itself. Server results come back as a new object,
 * which is cached under the caller's object as key. For cache and platform hits the listener is
 * called once from the executor thread. For server lookups it hears only a success or an error,
 * and other response statuses are dropped.
 */
package com.pelvovel.cameraplus.sdk.location.google;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.util.LruCache;

import com.pelvovel.cameraplus.sdk.api.CameraPlusClient;
import com.pelvovel.cameraplus.sdk.api.ReverseGeocodeRequest;
import com.pelvovel.cameraplus.sdk.common.GeoLocation;
import com.pelvovel.cameraplus.sdk.common.Resource;
import com.pelvovel.cameraplus.sdk.location.ReverseGeocoder;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import timber.log.Timber;

public class GoogleReverseGeocoder implements ReverseGeocoder {
    private CameraPlusClient cameraPlusClient;
    private Geocoder geocoder;
    /**
     * Holds up to 16 resolved addresses, and a hit skips both geocoders.
     */
    private LruCache<GeoLocation, GeoLocation> addressCache;
    private Executor executor;

    public GoogleReverseGeocoder(Context appContext, CameraPlusClient cameraPlusClient) {
        this.cameraPlusClient = cameraPlusClient;

        // Without a platform geocoder, geocoder stays null and every cache miss goes to the
        // server.
        if (Geocoder.isPresent()) {
            geocoder = new Geocoder(appContext);
        }
        addressCache = new LruCache<>(16);
        // A single thread runs lookups in submission order and keeps the blocking geocoder call
        // off the caller's thread.
        executor = Executors.newSingleThreadExecutor();
    }

    @Override
    public void reverseGeocode(GeoLocation geoLocation, final Resource.Listener<GeoLocation> listener) {
        executor.execute(() -> {
            Resource<GeoLocation> resource;
            GeoLocation address = addressCache.get(geoLocation);
            if (address == null) {
                try {
                    // Without a platform geocoder, fall through to the server lookup
                    List<Address> addresses = geocoder != null
                            ? geocoder.getFromLocation(geoLocation.getLatitude(), geoLocation.getLongitude(), 1)
                            : null;
                    if (addresses != null && addresses.size() > 0) {
                        Address addr = addresses.get(0);

                        StringBuilder addString = new StringBuilder();
                        for (int i = 0; i <= addr.getMaxAddressLineIndex(); i++) {
                            addString.append(addr.getAddressLine(i));
                            addString.append("\n");
                        }

                        geoLocation.setAddress(addString.toString());
                        geoLocation.setCity(addr.getLocality());
                        geoLocation.setState(addr.getAdminArea());
                        geoLocation.setCountry(addr.getCountryName());
                    }
                } catch (IOException e) {
                    Timber.e(e);
                }

                // This point is also reached after an IOException or an empty result. In those
                // cases the info stays unset and the server is asked.
                if (geoLocation.isLocationInfoSet()) {
                    addressCache.put(geoLocation, geoLocation);
                    resource = Resource.createSuccess(geoLocation, "200");
                } else {
                    cameraPlusClient.processRequest(new ReverseGeocodeRequest(geoLocation.getLatitude(), geoLocation.getLongitude()), geocodeResp -> {
                        Resource<GeoLocation> result = null;
                        if (geocodeResp.getStatus() == Resource.Status.SUCCESS) {
                            GeoLocation data = geocodeResp.getData();
                            // The server data takes the caller's coordinates and is cached under
                            // the caller's object, so a later equal request hits the cache.
                            data.setLocation(geoLocation.getLocation());
                            addressCache.put(geoLocation, data);

                            result = Resource.createSuccess(data, "200");
                        } else if (geocodeResp.getStatus() == Resource.Status.ERROR) {
                            result = Resource.createError("404", "Could not find address.", geoLocation);
                        } else {
                            return;
                        }

                        listener.onUpdate(result);
                    });

                    // The server callback reports the result itself, so the shared notify below
                    // must be skipped.
                    return;
                }
            } else {
                resource = Resource.createSuccess(address, "200");
            }

            listener.onUpdate(resource);
        });
    }
}
