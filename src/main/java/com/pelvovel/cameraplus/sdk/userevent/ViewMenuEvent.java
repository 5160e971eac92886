/*
 * Menu-view session event whose name combines where the menu opened (camera or gallery) with how
 * (swipe or button), giving four names. It has no value and uploads after superclass processing.
 */
package com.pelvovel.cameraplus.sdk.userevent;

/**
 * Indicates that the user has viewed the menu.
 */
public class ViewMenuEvent extends SessionEvent {
	public ViewMenuEvent(boolean isCamera, boolean isSwipe) {
		String eventName;
		if (isCamera) {
			if (isSwipe) {
				eventName = "view_menu_camera_swipe";
			} else {
				eventName = "view_menu_camera_button";
			}
		} else {
			if (isSwipe) {
				eventName = "view_menu_gallery_swipe";
			} else {
				eventName = "view_menu_gallery_button";
			}
		}
		setEventName(eventName);
	}

	@Override
	public void process(UserEventReporter userEventReporter) {
		super.process(userEventReporter);
		userEventReporter.uploadEvent(this);
	}
}
