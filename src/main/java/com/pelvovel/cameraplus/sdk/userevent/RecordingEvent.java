/*
 * Session event for the start or stop of a recording; only the stop event stores the duration as
 * its value. process() fills in session data, then uploads the event.
 */
package com.pelvovel.cameraplus.sdk.userevent;

public class RecordingEvent extends SessionEvent {

    public RecordingEvent(boolean isBegin, long duration) {
        super();
        if (isBegin) {
            setEventName(Names.RECORDING_START);
        } else {
            setEventName(Names.RECORDING_STOP);
            setEventValue(Long.toString(duration));
        }
    }

    @Override
    public void process(UserEventReporter userEventReporter) {
        super.process(userEventReporter);
        userEventReporter.uploadEvent(this);
    }
}
