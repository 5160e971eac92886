/*
 * A session event recording a check-in duration as its value, uploaded when processed.
 */
package com.pelvovel.cameraplus.sdk.userevent;

public class CheckinDurationEvent extends SessionEvent {
    public CheckinDurationEvent(long duration){
        setEventName("duration_checkin");
        // Decimal text of the given number; no unit is added.
        setEventValue(Long.toString(duration));
    }

    @Override
    public void process(UserEventReporter userEventReporter) {
        super.process(userEventReporter);
        userEventReporter.uploadEvent(this);
    }

}
