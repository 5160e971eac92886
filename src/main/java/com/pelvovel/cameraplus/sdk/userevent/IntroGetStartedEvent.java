/*
 * A name-only session event, uploaded after the base processing.
 */
package com.pelvovel.cameraplus.sdk.userevent;

public class IntroGetStartedEvent extends SessionEvent {

    public IntroGetStartedEvent(){
        setEventName("intro_get_started");
    }

    @Override
    public void process(UserEventReporter userEventReporter) {
        super.process(userEventReporter);
        userEventReporter.uploadEvent(this);
    }
}
