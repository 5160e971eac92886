/*
 * Records a date-stamp toggle: the name gives its new state, and the value gives where it
 * happened.
 */
package com.pelvovel.cameraplus.sdk.userevent;

public class DateStampEvent extends SessionEvent {

    public DateStampEvent(boolean selected,boolean onCameraScreen){
        setEventName(selected ? "date_stamp_on":"date_stamp_off");
        // "1" on the camera screen, "0" anywhere else.
        setEventValue(onCameraScreen ? "1":"0");
    }

    @Override
    public void process(UserEventReporter userEventReporter) {
        super.process(userEventReporter);
        userEventReporter.uploadEvent(this);
    }
}
