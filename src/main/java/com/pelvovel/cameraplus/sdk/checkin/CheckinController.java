/*
 * Turns location updates into checkin requests and drives each request through an asynchronous
 * chain. The chain optionally fills in address fields, ensures a user session exists or is
 * refreshed, and then fetches the checkin. updateCheckin reuses a recent similar request or queues
 * a new one on a single thread. That thread takes the only semaphore permit, and deliverCheckin
 * releases it, so the chain runs for one request at a time. The shared fields userAuthStarted,
 * retryCount and durationReported carry state between requests.
 */
package com.pelvovel.cameraplus.sdk.checkin;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.lifecycle.LiveData;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.pelvovel.cameraplus.sdk.common.AppInfo;
import com.pelvovel.cameraplus.sdk.common.GeoLocation;
import com.pelvovel.cameraplus.sdk.common.Resource;
import com.pelvovel.cameraplus.sdk.common.TimeController;
import com.pelvovel.cameraplus.sdk.location.ReverseGeocoder;
import com.pelvovel.cameraplus.sdk.user.User;
import com.pelvovel.cameraplus.sdk.user.UserRepository;
import com.pelvovel.cameraplus.sdk.userevent.CheckinDurationEvent;
import com.pelvovel.cameraplus.sdk.userevent.UserEventReporter;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;

import timber.log.Timber;

/**
 * Controller class for executing & maintaining checkin requests
 */

public class CheckinController {
    private AppInfo appInfo;
    private CheckinRepository checkinRepository;
    private CheckinRequest locatedRequest;
    private CheckinRequest unlocatedRequest;
    private Context context;
    private UserRepository userRepository;
    private ReverseGeocoder reverseGeocoder;
    private Executor executor;
    /**
     * One permit. It is acquired when each queued request starts and released only in
     * deliverCheckin, so the executor thread blocks until the previous request has delivered.
     */
    private Semaphore requestSemaphore;
    private UserEventReporter eventReporter;
    /**
     * Stays false until prepareSession first runs. Until then, a missing or expired session is
     * routed to prepareSession instead of straight to registration or refresh.
     */
    private boolean userAuthStarted;
    /**
     * Counts consecutive failed fetches and is reset to 0 on every delivery.
     */
    private int retryCount;
    private TimeController timeController;
    /**
     * Set on the first updateCheckin call. It is the start point of the one-off duration event.
     */
    private long startTimeMillis;
    private boolean durationReported;

    public CheckinController(
            CheckinRepository checkinRepository, UserRepository userRepository,
            ReverseGeocoder reverseGeocoder, AppInfo appInfo, Context context,
            TimeController timeController, UserEventReporter eventReporter) {
        this.checkinRepository = checkinRepository;
        this.userRepository = userRepository;
        this.reverseGeocoder = reverseGeocoder;
        this.appInfo = appInfo;
        this.context = context;
        this.timeController = timeController;
        this.eventReporter = eventReporter;
        this.requestSemaphore = new Semaphore(1);
        this.executor = Executors.newSingleThreadExecutor();
    }

    /**
     * Resets the retry count, posts the result (possibly null) to the request and frees the
     * semaphore so the next queued request can run.
     */
    private void deliverCheckin(CheckinRequest request, Checkin checkin) {
        retryCount = 0;
        request.deliver(checkin);
        requestSemaphore.release();

        // The duration event is sent at most once, on the first delivery whose checkin has a set
        // location. Null or unlocated deliveries do not use it up.
        if (!durationReported) {
            if (checkin != null && checkin.getGeoLocation() != null && checkin.getGeoLocation().isLocationSet()) {
                durationReported = true;
                eventReporter.uploadEvent(new CheckinDurationEvent(System.currentTimeMillis() - startTimeMillis));
            }
        }
    }

    /**
     * Acts when the session is expired or the user needs a location update. After auth has started
     * it refreshes the token, and on failure deletes the user and re-registers. Before that it
     * goes through prepareSession. Otherwise it fetches directly.
     */
    private void resolveSession(CheckinRequest request) {
        GeoLocation geoLocation = request.getGeoLocation();
        User user = userRepository.getUser();
        if (user.isSessionExpired() || user.shouldUpdateLocation(geoLocation)) {
            if (userAuthStarted) {
                userRepository.refreshToken(geoLocation, result -> {
                    if (result.getStatus() == Resource.Status.SUCCESS) {
                        Timber.d("Session id is now %s", result.getData().getSessionId());
                        fetchCheckin(request);
                    } else {
                        userRepository.deleteUser();
                        ensureUserRegistered(request);
                    }
                });
            } else {
                prepareSession(user, request);
            }
        } else {
            fetchCheckin(request);
        }
    }

    /**
     * On success it records the checkin date as the user's last use and passes the location to the
     * time controller. On failure the retry count rises. Counts 1 and 2 delete the user and
     * restart registration without delivering. The third failure falls through and delivers null,
     * which resets the count to 0.
     */
    private void fetchCheckin(CheckinRequest request) {
        GeoLocation geoLocation = request.getGeoLocation();
        User user = userRepository.getUser();
        checkinRepository.updateCheckin(user.getSessionId(), geoLocation, result -> {
            Checkin checkin = null;
            if (result.getStatus() == Resource.Status.SUCCESS) {
                checkin = result.getData();
                userRepository.updateLastUsedAt(checkin.getDate());
                timeController.updateLocation(geoLocation);
            } else {
                retryCount++;
                if (retryCount < 3) {
                    userRepository.deleteUser();
                    ensureUserRegistered(request);
                    return;
                }
            }
            deliverCheckin(request, checkin);
        });
    }

    /**
     * With no session id it registers once auth has started; a failed registration delivers null
     * at once, without retries. With a session it moves on to resolveSession.
     */
    private void ensureUserRegistered(CheckinRequest request) {
        GeoLocation geoLocation = request.getGeoLocation();
        User user = userRepository.getUser();
        if (user.getSessionId() == null) {
            if (userAuthStarted) {
                userRepository.registerUser(geoLocation, result -> {
                    if (result.getStatus() == Resource.Status.SUCCESS) {
                        Timber.d("Session id is now %s", result.getData().getSessionId());
                        fetchCheckin(request);
                    } else {
                        deliverCheckin(request, null);
                    }
                });
            } else {
                prepareSession(user, request);
            }
        } else {
            resolveSession(request);
        }
    }

    public LiveData<Checkin> getCheckin() {
        return checkinRepository.getCheckinLiveData();
    }

    /**
     * Sets userAuthStarted first, so the calls back into ensureUserRegistered or resolveSession
     * take their network branches instead of returning here. The advertising id is fetched
     * synchronously on the calling thread. A failure is only logged, and the chain continues with
     * the id still null. Both outer branches route the same way by session id.
     */
    private void prepareSession(User user, CheckinRequest request) {
        userAuthStarted = true;
        // Fetch the advertising id if it is not known yet
        if (appInfo.getAdId() == null) {
            try {
                AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
                appInfo.setAdId(adInfo.getId());
            } catch (Exception e) {
                Timber.e(e);
            }
            if (user.getSessionId() == null) {
                ensureUserRegistered(request);
            } else {
                resolveSession(request);
            }
        } else if (user.getSessionId() == null) {
            ensureUserRegistered(request);
        } else {
            resolveSession(request);
        }
    }

    /**
     * Geocoding is skipped when there is no location or the address is already known. Otherwise
     * the address fields are copied into the request's own GeoLocation object, but only if the
     * result has location info, and the chain continues in either case.
     */
    private void reverseGeocodeRequest(CheckinRequest request) {
        GeoLocation geoLocation = request.getGeoLocation();
        if (!geoLocation.isLocationSet() || geoLocation.isLocationInfoSet()) {
            ensureUserRegistered(request);
        } else {
            reverseGeocoder.reverseGeocode(geoLocation, result -> {
                if (result.getData().isLocationInfoSet()) {
                    geoLocation.setAddress(result.getData().getAddress());
                    geoLocation.setCity(result.getData().getCity());
                    geoLocation.setState(result.getData().getState());
                    geoLocation.setCountry(result.getData().getCountry());
                }
                ensureUserRegistered(request);
            });
        }
    }

    /**
     * Synchronized so that finding, replacing and storing the located or unlocated request is
     * atomic across callers. Located and unlocated requests are tracked in separate slots, and
     * only the matching slot is compared.
     */
    public synchronized CheckinRequest updateCheckin(@NonNull final GeoLocation geoLocation) {
        Timber.v("Update checkin called with location (%f, %f)", geoLocation.getLatitude(), geoLocation.getLongitude());
        CheckinRequest request = null;
        long now = System.currentTimeMillis();
        if (startTimeMillis == 0) {
            startTimeMillis = now;
        }

        if (geoLocation.isLocationSet()) {
            if (locatedRequest != null && locatedRequest.isSimilarRequest(geoLocation, now)) {
                request = locatedRequest;
            }
        } else {
            if (unlocatedRequest != null && unlocatedRequest.isSimilarRequest(geoLocation, now)) {
                request = unlocatedRequest;
            }
        }
        // A reused request is discarded if it finished with no checkin value, so a failed attempt
        // is retried on the next call instead of being handed back.
        if (request == null || (request.isComplete() && request.getCheckin().getValue() == null)) {
            request = new CheckinRequest(geoLocation, now);
            final CheckinRequest checkinRequest = request;
            if (geoLocation.isLocationSet()) {
                locatedRequest = checkinRequest;
            } else {
                unlocatedRequest = checkinRequest;
            }
            executor.execute(() -> {
                // Blocks this single worker thread, and so every later queued request, until
                // deliverCheckin releases the permit.
                requestSemaphore.acquireUninterruptibly();

                Timber.v("Running checkin request with location (%f, %f)", geoLocation.getLatitude(), geoLocation.getLongitude());
                if (geoLocation.isLocationSet()) {
                    reverseGeocodeRequest(checkinRequest);
                } else if (userRepository.getUser().getSessionId() == null) {
                    ensureUserRegistered(checkinRequest);
                } else {
                    resolveSession(checkinRequest);
                }
            });
        } else {
            Timber.v("Cached checkin found for location (%f, %f)", geoLocation.getLatitude(), geoLocation.getLongitude());
        }
        return request;
    }
}
