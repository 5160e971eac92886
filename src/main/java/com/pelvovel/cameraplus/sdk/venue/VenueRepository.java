package com.pelvovel.cameraplus.sdk.venue;

import android.content.Context;

import com.pelvovel.cameraplus.sdk.common.GeoLocation;
import com.pelvovel.cameraplus.sdk.userevent.PostEventDatabase;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Keeps the venues that events were reported at, so the event and post uploads can send their
 * details. Stored in the PostEventDatabase.
 */
public class VenueRepository {

    private VenueDao venueDao;
    private Executor executor;

    public VenueRepository(Context context) {
        venueDao = PostEventDatabase.getDatabase(context).venueDao();
        executor = Executors.newSingleThreadExecutor();
    }

    /**
     * Stores or replaces the venue off the caller's thread. A venue without an id (a global frame's
     * empty venue) has nothing to be found by, so it is not stored.
     */
    public void addVenue(Venue venue) {
        if (venue == null || venue.getVenueId() == null) {
            return;
        }
        VenueEntity entity = new VenueEntity();
        entity.setId(venue.getVenueId());
        entity.setName(venue.getName());
        entity.setZipCode(venue.getZipCode());
        entity.setDistance(venue.getDistance());
        GeoLocation location = venue.getGeoLocation();
        entity.setAddress(location.getAddress());
        entity.setCity(location.getCity());
        entity.setState(location.getState());
        entity.setCountry(location.getCountry());
        entity.setLatitude(location.getLatitude());
        entity.setLongitude(location.getLongitude());
        entity.setCategoryId(venue.getCategory().getId());
        entity.setCategoryName(venue.getCategory().getName());
        executor.execute(() -> venueDao.insert(entity));
    }

    /**
     * Blocks on the database, so call it off the main thread. Null when the id is unknown.
     */
    public VenueEntity getVenue(String id) {
        return id == null ? null : venueDao.getVenue(id);
    }
}
