/*
 * Gallery view toggle event: current true yields the past-view name, false the current-view name;
 * uploaded after superclass processing.
 */
package com.pelvovel.cameraplus.sdk.userevent;

public class TTToggleEvent extends SessionEvent {
	public TTToggleEvent(boolean current) {
		setEventName(current ? "select_gallery_view_past" : "select_gallery_view_current");
	}

	@Override
	public void process(UserEventReporter userEventReporter) {
		super.process(userEventReporter);
		userEventReporter.uploadEvent(this);
	}
}
