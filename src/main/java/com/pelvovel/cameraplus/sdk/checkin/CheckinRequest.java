/*
 * Tracks one checkin attempt: the location and time it was made for, whether it finished, and
 * LiveData that receives the result, or null on failure.
 */
package com.pelvovel.cameraplus.sdk.checkin;

import androidx.annotation.NonNull;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.pelvovel.cameraplus.sdk.common.GeoLocation;

public class CheckinRequest {
    private GeoLocation geoLocation;
    private long timestampMillis;
    private boolean complete;
    private MutableLiveData<Checkin> checkinLiveData;

    public CheckinRequest(GeoLocation geoLocation, long timestampMillis) {
        this.geoLocation = geoLocation;
        this.timestampMillis = timestampMillis;
        this.checkinLiveData = new MutableLiveData<>();
    }

    /**
     * Marks the request complete before posting. postValue lets the controller call this from any
     * thread.
     */
    void deliver(Checkin checkin) {
        this.complete = true;
        checkinLiveData.postValue(checkin);
    }

    public LiveData<Checkin> getCheckin() {
        return checkinLiveData;
    }

    public GeoLocation getGeoLocation() {
        return geoLocation;
    }

    public boolean isComplete() {
        return complete;
    }

    /**
     * Similar means no more than 50 apart by distanceTo and within 30 minutes (1,800,000 ms) in
     * either direction. For example, 40 apart and 20 minutes later matches, while 60 apart does
     * not.
     */
    public boolean isSimilarRequest(@NonNull GeoLocation geoLocation, long now) {
        double locationDelta = geoLocation.getLocation().distanceTo(this.geoLocation.getLocation());
        double timeDelta = Math.abs(now - timestampMillis);
        return locationDelta <= 50 && timeDelta <= 30 * 60 * 1000;
    }
}
