/*
 * A session event with a fixed name and no value, uploaded when processed.
 */
package com.pelvovel.cameraplus.sdk.userevent;

public class BackEvent extends SessionEvent {
    public BackEvent(){
        setEventName("tap_back");
    }

    @Override
    public void process(UserEventReporter userEventReporter) {
        super.process(userEventReporter);
        userEventReporter.uploadEvent(this);
    }
}
