/*
 * Holds the latest checkin and exposes it as LiveData. updateCheckin fetches a new one for a
 * session and location, prunes stale caches against it, then stores it and notifies both the
 * listener and observers.
 */
package com.pelvovel.cameraplus.sdk.checkin;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.pelvovel.cameraplus.sdk.api.CameraPlusClient;
import com.pelvovel.cameraplus.sdk.api.CheckinListRequest;
import com.pelvovel.cameraplus.sdk.cache.CacheRepository;
import com.pelvovel.cameraplus.sdk.common.GeoLocation;
import com.pelvovel.cameraplus.sdk.common.Resource;

import java.util.Date;

/**
 * Repository for handling the current user's top level checkin
 */

public class CheckinRepository {

    private CameraPlusClient client;
    private CacheRepository cacheRepository;
    private Checkin checkin;
    private MutableLiveData<Checkin> checkinLiveData;

    /**
     * Observers start with an empty checkin named "Around Me". setValue requires the main thread,
     * so the repository must be constructed there.
     */
    public CheckinRepository(CameraPlusClient client, CacheRepository cacheRepository) {
        this.client = client;
        this.cacheRepository = cacheRepository;
        checkin = new Checkin();
        checkinLiveData = new MutableLiveData<>();
        checkinLiveData.setValue(checkin);
        checkin.setAroundMeName("Around Me");
    }

    public Checkin getCheckin() {
        return checkin;
    }

    public LiveData<Checkin> getCheckinLiveData() {
        return checkinLiveData;
    }

    /**
     * Success means only the code "200". The stored checkin is replaced after the cache cleanup
     * callback, so the listener and observers are notified from the cache thread, which is why
     * postValue is used. On error the listener receives the previously stored checkin as data.
     */
    public void updateCheckin(String sessionId, GeoLocation geoLocation, Resource.Listener<Checkin> listener) {
        client.processRequest(new CheckinListRequest(sessionId, geoLocation), result -> {
            if (result.getCode().equals("200")) {
                cacheRepository.removeAllOldCaches(result.getData(), entities -> {
                    checkin = result.getData();
                    checkin.setDate(new Date());
                    checkin.setGeoLocation(geoLocation);
                    listener.onUpdate(Resource.createSuccess(checkin, result.getCode()));
                    checkinLiveData.postValue(checkin);
                });
            } else {
                listener.onUpdate(Resource.createError(result.getCode(), result.getMessage(), checkin));
            }
        });
    }
}
