/*
 * Turns a place-and-time query into a checkin lookup and delivers the outcome through the
 * request's LiveData. Callers get a request from createRequest, which reuses the current request
 * or a matching cached one. They then pass it to runRequest, which waits for a usable session,
 * fills in missing location details by reverse geocoding and sends a CheckinListRequest. The
 * current request, created in the constructor, stands for the user's present checkin and is
 * updated through setCurrentCheckin. Its date decides whether a query counts as the present.
 */
package com.pelvovel.cameraplus.sdk.timetravel;

import android.text.format.DateUtils;
import android.util.LruCache;

import androidx.annotation.NonNull;

import com.pelvovel.cameraplus.sdk.api.CameraPlusClient;
import com.pelvovel.cameraplus.sdk.api.CheckinListRequest;
import com.pelvovel.cameraplus.sdk.checkin.Checkin;
import com.pelvovel.cameraplus.sdk.checkin.CheckinController;
import com.pelvovel.cameraplus.sdk.common.MethodDelayer;
import com.pelvovel.cameraplus.sdk.common.Resource;
import com.pelvovel.cameraplus.sdk.common.SpaceTimeLocation;
import com.pelvovel.cameraplus.sdk.location.ReverseGeocoder;
import com.pelvovel.cameraplus.sdk.user.User;
import com.pelvovel.cameraplus.sdk.user.UserRepository;

import java.util.Date;
import java.util.concurrent.TimeUnit;

/**
 * It create, store and run requests and manages the {@link CheckinListRequest} to the API.
 */
public class TimeTravelController {

    // Defaults
    private static final long PAST_BIND_DATE = 1548979200000L; // 2019-02-01 00:00:00
    /**
     * Retry delay for runRequest, read as seconds because it is passed with TimeUnit.SECONDS.
     */
    private static final long ONE_SECOND = 1; // seconds

    // APIs
    private CameraPlusClient client;
    // Controllers
    private CheckinController checkinController;
    // Data
    private UserRepository userRepository;
    // Utils
    private ReverseGeocoder reverseGeocoder;

    /**
     * Id for the next newly created request; it starts at 0, which the constructor gives to the
     * current request.
     */
    private long nextRequestId;
    private TimeTravelRequest currentRequest;
    /**
     * Recent requests keyed by id, so repeated queries for nearby places and times share one
     * request and its posted result.
     */
    private LruCache<Long, TimeTravelRequest> requestCache;

    public TimeTravelController(CameraPlusClient client,
                                UserRepository userRepository,
                                ReverseGeocoder reverseGeocoder,
                                CheckinController checkinController) {
        this.client = client;
        this.userRepository = userRepository;
        this.reverseGeocoder = reverseGeocoder;
        this.checkinController = checkinController;
        this.currentRequest = new TimeTravelRequest(nextRequestId, new SpaceTimeLocation());
        // Marks the current request as in progress, so runRequest returns at once if given it; its
        // result comes only from setCurrentCheckin.
        this.currentRequest.tryAcquire();
        this.nextRequestId++;
        // Holds at most 15 requests and drops the least recently used one when a sixteenth id is
        // added.
        this.requestCache = new LruCache<>(15);
    }

    /**
     * Stamps a successful checkin with the request's location and the given date, then posts a
     * result for success and failure alike, which also marks the request complete.
     */
    private void onCheckinResult(Resource<Checkin> res, TimeTravelRequest request, Date date) {
        if (res.getStatus() == Resource.Status.SUCCESS) {
            res.getData().setGeoLocation(request.getGeoLocation());
            res.getData().setDate(date);
        }
        request.postResult(new TimeTravelResult(request, res.getStatus() == Resource.Status.SUCCESS, res.getData(), res.getMessage()));
    }

    private void fetchCheckins(User user, TimeTravelRequest request) {
        TimeTravelRequest currentLocation = currentRequest;
        // A query is sent without a date when it has none, lies before PAST_BIND_DATE, or is
        // within two hours of the current request's date. For example, a query one hour after the
        // current date is treated as the present and its result is stamped with the current date.
        if (request.getDate() == null || request.getDate().getTime() < PAST_BIND_DATE ||
                (currentLocation.getDate() != null && Math.abs(currentLocation.getDate().getTime() -
                        request.getDate().getTime()) < DateUtils.HOUR_IN_MILLIS * 2)) {
            client.processRequest(new CheckinListRequest(user.getSessionId(), request.getGeoLocation()),
                    res -> onCheckinResult(res, request, currentLocation.getDate()));
        } else {
            // Other dates go to the API with the date attached, and the result keeps the query's
            // own date.
            client.processRequest(new CheckinListRequest(user.getSessionId(),
                            request.getGeoLocation(), request.getDate()),
                    res -> onCheckinResult(res, request, request.getDate()));
        }
    }

    /**
     * Prefers the current request, then a cached match that has succeeded, and otherwise makes a
     * new request.
     */
    public TimeTravelRequest createRequest(@NonNull SpaceTimeLocation spaceTimeLocation) {
        if (currentRequest.isSameRequest(spaceTimeLocation)) {
            return currentRequest;
        } else {
            TimeTravelRequest request = null;
            long id = nextRequestId;
            // Scans a snapshot copy, so iterating does not change the LRU order; the first match
            // wins and its id is kept.
            for (TimeTravelRequest timeTravelRequest : requestCache.snapshot().values()) {
                if (timeTravelRequest.isSameRequest(spaceTimeLocation)) {
                    request = timeTravelRequest;
                    id = request.getId();
                    break;
                }
            }
            // Only a brand new id advances the counter. A cached match that has not succeeded is
            // replaced under the same id, including one still running, because success is set only
            // when a result is posted.
            if (request == null) {
                request = new TimeTravelRequest(id, spaceTimeLocation);
                ++nextRequestId;
            } else if (!request.isSuccess()) {
                // Replace the failed request with a new one
                request = new TimeTravelRequest(id, spaceTimeLocation);
            }
            requestCache.put(request.getId(), request);
            return request;
        }
    }

    /**
     * Starts the lookup unless the request is already marked in progress. In this class the flag
     * is cleared only before a retry, so once a fetch has begun, a later call with the same object
     * does nothing.
     */
    public void runRequest(@NonNull TimeTravelRequest request) {
        if (!request.tryAcquire()) {
            User user = userRepository.getUser();
            if (user.getSessionId() == null || user.isSessionExpired()) {
                // With an expired session and a finished current request, asks the checkin
                // controller to update the checkin at the current location. In every no-session
                // case the request is retried after ONE_SECOND.
                if (user.isSessionExpired() && currentRequest.isComplete()) {
                    checkinController.updateCheckin(currentRequest.getGeoLocation());
                }
                // If there is no valid session ID retry the request after 1 second.
                MethodDelayer.run(() -> {
                    // Clears the flag first; otherwise the recursive call would find the request
                    // in progress and stop.
                    request.release();
                    runRequest(request);
                }, ONE_SECOND, TimeUnit.SECONDS);
            } else if (request.getGeoLocation().isLocationSet() &&
                    !request.getGeoLocation().isLocationInfoSet()) {
                // On failure the fetch still runs with the location as it was.
                reverseGeocoder.reverseGeocode(request.getGeoLocation(), res -> {
                    if (res.getStatus() == Resource.Status.SUCCESS) {
                        request.setGeoLocation(res.getData());
                    }
                    fetchCheckins(user, request);
                });
            } else {
                fetchCheckins(user, request);
            }
        }
    }

    /**
     * Reads both location and date from checkin, so checkin must not be null.
     */
    public void setCurrentCheckin(boolean success, Checkin checkin, String error) {
        currentRequest.setGeoLocation(checkin.getGeoLocation());
        currentRequest.setDate(checkin.getDate());
        currentRequest.postResult(new TimeTravelResult(currentRequest, success, checkin, error));
    }
}
