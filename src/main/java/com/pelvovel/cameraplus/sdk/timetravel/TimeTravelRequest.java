/*
 * Holds one place-and-time query, its completion state, and two LiveData streams that observers
 * watch for the location and the result. The controller claims it with tryAcquire, may refine its
 * location with setGeoLocation, and finishes it with postResult, which sets complete and success.
 * isSameRequest decides whether another query can reuse this one.
 */
package com.pelvovel.cameraplus.sdk.timetravel;

import android.location.Location;
import android.text.format.DateUtils;

import androidx.annotation.NonNull;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.pelvovel.cameraplus.sdk.common.GeoLocation;
import com.pelvovel.cameraplus.sdk.common.SpaceTimeLocation;

import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;

public class TimeTravelRequest {

    private long id;
    private boolean complete;
    private boolean success;
    private SpaceTimeLocation spaceTimeLocation;
    private MutableLiveData<GeoLocation> geoLocationLiveData;
    private MutableLiveData<TimeTravelResult> resultLiveData;
    private AtomicBoolean requestInProgress;

    public TimeTravelRequest(long id, @NonNull SpaceTimeLocation spaceTimeLocation) {
        this.id = id;
        // The location object is kept as given, so setGeoLocation and setDate also change it for
        // any other holder.
        this.spaceTimeLocation = spaceTimeLocation;
        this.geoLocationLiveData = new MutableLiveData<>();
        this.resultLiveData = new MutableLiveData<>();
        this.requestInProgress = new AtomicBoolean();
    }

    void setGeoLocation(@NonNull GeoLocation geoLocation) {
        spaceTimeLocation.setGeoLocation(geoLocation);
        // postValue hands the value to the main thread, so observers see it later and get only the
        // latest of several quick posts.
        geoLocationLiveData.postValue(geoLocation);
    }

    void postResult(TimeTravelResult result) {
        complete = true;
        // A null result marks the request complete but leaves success unchanged.
        if (result != null) {
            success = result.isSuccess();
        }
        resultLiveData.postValue(result);
    }

    boolean tryAcquire() {
        // Returns the previous flag: false means the caller has just claimed the request, true
        // means a run already holds it.
        return requestInProgress.getAndSet(true);
    }

    void release() {
        requestInProgress.set(false);
    }

    public Date getDate() {
        return spaceTimeLocation.getDate();
    }

    public GeoLocation getGeoLocation() {
        return spaceTimeLocation.getGeoLocation();
    }

    public LiveData<GeoLocation> getGeoLocationLiveData() {
        return geoLocationLiveData;
    }

    public long getId() {
        return id;
    }

    public LiveData<TimeTravelResult> getResult() {
        return resultLiveData;
    }

    public SpaceTimeLocation getSpaceTimeLocation() {
        return spaceTimeLocation;
    }

    public boolean isComplete() {
        return complete;
    }

    /**
     * Matches within 100 m and within two hours inclusive, for example 80 m and 90 minutes apart.
     * A missing location matches only another missing one, and a one-sided null counts as 101 m
     * and fails. Dates follow the same null rule.
     */
    public boolean isSameRequest(SpaceTimeLocation spaceTimeLocation) {
        float distance;
        if (spaceTimeLocation.getGeoLocation() != null && this.spaceTimeLocation.getGeoLocation() != null) {
            Location location1 = spaceTimeLocation.getGeoLocation().getLocation();
            Location location2 = this.spaceTimeLocation.getGeoLocation().getLocation();
            distance = location1.distanceTo(location2);
        } else if (spaceTimeLocation.getGeoLocation() == this.spaceTimeLocation.getGeoLocation()) {
            distance = 0;
        } else {
            distance = 101.f;
        }
        boolean sameTime;
        if (spaceTimeLocation.getDate() != null && this.spaceTimeLocation.getDate() != null) {
            float timeDiff = Math.abs(spaceTimeLocation.getDate().getTime() - this.spaceTimeLocation.getDate().getTime());
            sameTime = timeDiff <= DateUtils.HOUR_IN_MILLIS * 2; // 2 hour, measured in millis
        } else {
            sameTime = spaceTimeLocation.getDate() == this.spaceTimeLocation.getDate();
        }
        return distance <= 100.f && sameTime;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setDate(Date date) {
        spaceTimeLocation.setDate(date);
    }
}
