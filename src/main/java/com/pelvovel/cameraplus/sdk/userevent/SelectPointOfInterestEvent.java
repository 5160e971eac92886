/*
 * Event for picking a point of interest. isCamera chooses the camera or gallery event name, the
 * POI's name becomes the value and its venue id is copied; poi must be non-null. process() fills
 * in session data, then uploads the event.
 */
package com.pelvovel.cameraplus.sdk.userevent;

import com.pelvovel.cameraplus.sdk.checkin.PointOfInterest;

public class SelectPointOfInterestEvent extends SessionEvent {

    public SelectPointOfInterestEvent(PointOfInterest poi, boolean isCamera) {
        super();
        if (isCamera) {
            setEventName(Names.POI_SELECTED_ON_CAMERA);
        } else {
            setEventName(Names.POI_SELECTED_ON_GALLERY);
        }
        setEventValue(poi.getName());
        setVenueId(poi.getVenueId());
    }

    @Override
    public void process(UserEventReporter userEventReporter) {
        super.process(userEventReporter);
        userEventReporter.uploadEvent(this);
    }
}
