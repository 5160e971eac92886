/*
 * Swipe session event with no value, uploaded after the superclass processing.
 */
package com.pelvovel.cameraplus.sdk.userevent;

public class SwipeEvent extends SessionEvent {
	public SwipeEvent() {
		setEventName("swipe");
	}

	@Override
	public void process(UserEventReporter userEventReporter) {
		super.process(userEventReporter);
		userEventReporter.uploadEvent(this);
	}
}
