/*
 * Records that a frame's thumbnail was shown on the camera or the gallery, with the frame id as
 * value and the frame's venue id set. Processing stores the frame's venue in the reporter's venue
 * repository before the event is uploaded.
 */
package com.pelvovel.cameraplus.sdk.userevent;

import com.pelvovel.cameraplus.sdk.checkin.FrameInfo;
import com.pelvovel.cameraplus.sdk.venue.Venue;

import java.util.Locale;

/**
 * Registers that a user has seen a thumbnail.
 */
public class ThumbnailEvent extends SessionEvent {
	private Venue venue;

	public ThumbnailEvent(boolean current, FrameInfo frameInfo) {
		setEventName(current ? "thumbnail_seen_on_camera" : "thumbnail_seen_on_gallery");
		setEventValue(String.format(Locale.US, "%d", frameInfo.getId()));
		setVenueId(frameInfo.getVenueId());
		venue = frameInfo.getVenue();
	}

	@Override
	public void process(UserEventReporter userEventReporter) {
		super.process(userEventReporter);

		// Keep track of the venue.
		userEventReporter.getVenueRepository().addVenue(venue);

		userEventReporter.uploadEvent(this);
	}
}
