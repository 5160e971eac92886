package com.pelvovel.cameraplus.sdk.userevent;

import com.pelvovel.cameraplus.sdk.checkin.FrameInfo;
import com.pelvovel.cameraplus.sdk.venue.Venue;

import java.util.Locale;

/**
 * Registers that a user has seen or used a past filter.
 */
public class TTFilterEvent extends SessionEvent {
	private boolean used;
	private Venue venue;
	private int filterId;

	public TTFilterEvent(boolean used, FrameInfo frameInfo) {
		this.used = used;
		setEventName(used ? "past_filter_used_gallery" : "past_filter_seen_gallery");
		setEventValue(String.format(Locale.US, "%d", frameInfo.getId()));
		setVenueId(frameInfo.getVenueId());
		// The venue is kept so that process can add it to the venue repository when the event is
		// reported.
		venue = frameInfo.getVenue();
		filterId = frameInfo.getId();
	}

	@Override
	public void process(UserEventReporter userEventReporter) {
		super.process(userEventReporter);

		// Keep track of the venue.
		userEventReporter.getVenueRepository().addVenue(venue);

		// Register the filter as being the last seen by the user.
		if (!used && userEventReporter.getLastFilterSeen() != filterId) {
			userEventReporter.setLastFilterSeen(filterId);
		}

		userEventReporter.uploadEvent(this);
	}
}
