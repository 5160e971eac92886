/*
 * Central sink for user events. reportEvent hands an event to its own process method, which may
 * use shared state here (the venue repository, the last filter seen) and then calls back into
 * uploadEvent. uploadEvent always logs at verbose level. Only while shouldReport is true does it
 * send a Firebase Analytics event and store the event in the session or post event repository. A
 * screen change resets the last-filter marker, and post lookups run on one background executor
 * rather than the caller's thread.
 */
package com.pelvovel.cameraplus.sdk.userevent;

import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.pelvovel.cameraplus.sdk.common.AppInfo;
import com.pelvovel.cameraplus.sdk.common.Callback;
import com.pelvovel.cameraplus.sdk.post.PostEntity;
import com.pelvovel.cameraplus.sdk.post.PostRepository;
import com.pelvovel.cameraplus.sdk.user.UserRepository;
import com.pelvovel.cameraplus.sdk.venue.VenueRepository;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import timber.log.Timber;

/**
 * Reports user events to Firebase Analytics and the event repositories as they occur.
 */
public class UserEventReporter {
	private UserRepository userRepository;
	private VenueRepository venueRepository;
	private AppInfo appInfo;
	private PostRepository postRepository;
	private String bundleId;
	private Screen currentScreen;
	/**
	 * -1 means no filter is recorded for the current screen; it is reset whenever the screen
	 * changes.
	 */
	private int lastFilterSeen;
	private FirebaseAnalytics firebaseAnalytics;
	private SessionEventRepository sessionEventRepository;
	private PostEventRepository postEventRepository;
	private boolean shouldReport;
	/**
	 * A single thread, so getPost lookups run one at a time in submission order.
	 */
	private Executor executor;

	public UserEventReporter(UserRepository userRepository, SessionEventRepository sessionEventRepository,
	                         PostEventRepository postEventRepository, FirebaseAnalytics firebaseAnalytics,
	                         VenueRepository venueRepository, AppInfo appInfo,
	                         PostRepository postRepository) {
		this.userRepository = userRepository;
		this.sessionEventRepository = sessionEventRepository;
		this.postEventRepository = postEventRepository;
		this.firebaseAnalytics = firebaseAnalytics;
		this.venueRepository = venueRepository;
		this.appInfo = appInfo;
		this.postRepository = postRepository;
		// The user repository must already return a user here, since its device id is read
		// immediately.
		firebaseAnalytics.setUserProperty("device_id", Integer.toString(userRepository.getUser().getDeviceId()));
		currentScreen = Screen.INTRO;
		lastFilterSeen = -1;
		shouldReport = true;
		executor = Executors.newSingleThreadExecutor();
	}

	UserRepository getUserRepository() {
		return userRepository;
	}

	VenueRepository getVenueRepository() {
		return venueRepository;
	}

	public Screen getCurrentScreen() {
		return currentScreen;
	}

	public int getLastFilterSeen() {
		return lastFilterSeen;
	}

	public void getPost(String postId, Callback<PostEntity> callback) {
		// The callback is invoked on the background thread with whatever the repository returns.
		executor.execute(() -> callback.onComplete(postRepository.getPost(postId)));
	}

	public boolean isShouldReport() {
		return shouldReport;
	}

	public void reportEvent(PostEvent event) {
		event.process(this);
	}

	public void reportEvent(SessionEvent event) {
		event.process(this);
	}

	public void setBundleId(String bundleId) {
		this.bundleId = bundleId;
	}

	public void setCurrentScreen(Screen newScreen) {

		// Only an actual change resets lastFilterSeen, so repeated calls with the same screen keep
		// the marker.
		if (currentScreen != newScreen) {
			currentScreen = newScreen;
			lastFilterSeen = -1;
		}
	}

	public void setLastFilterSeen(int lastFilterSeen) {
		this.lastFilterSeen = lastFilterSeen;
	}

	public void setShouldReport(boolean shouldReport) {
		this.shouldReport = shouldReport;
	}

	/**
	 * The bundle uses the event name as key and the event value as string, plus device id, ad id
	 * and bundle id. bundleId stays null until setBundleId is called.
	 */
	public void uploadEvent(PostEvent postEvent) {
		Timber.v("Post event: %s %s", postEvent.getEventName(), postEvent.getEventValue());
		if (shouldReport) {
			Bundle bundle = new Bundle();
			bundle.putString(postEvent.getEventName(), postEvent.getEventValue());
			bundle.putInt("device_id", userRepository.getUser().getDeviceId());
			bundle.putString("ad_id", appInfo.getAdId());
			bundle.putString("bundle_id", bundleId);

			// Log event in Firebase Analytics.
			firebaseAnalytics.logEvent(postEvent.getEventName(), bundle);

			// Add the event to the repository.
			postEventRepository.addEvent(postEvent);
		}
	}

	/**
	 * Same as the post variant but stores into the session event repository; when shouldReport is
	 * false the event is only logged.
	 */
	public void uploadEvent(SessionEvent sessionEvent) {
		Timber.v("Session event: %s %s", sessionEvent.getEventName(), sessionEvent.getEventValue());
		if (shouldReport) {
			Bundle bundle = new Bundle();
			bundle.putString(sessionEvent.getEventName(), sessionEvent.getEventValue());
			bundle.putInt("device_id", userRepository.getUser().getDeviceId());
			bundle.putString("ad_id", appInfo.getAdId());
			bundle.putString("bundle_id", bundleId);

			// Log event in Firebase Analytics.
			firebaseAnalytics.logEvent(sessionEvent.getEventName(), bundle);

			// Add the event to the repository.
			sessionEventRepository.addEvent(sessionEvent);
		}
	}
}
