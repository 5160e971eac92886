/*
 * A name-only session event, uploaded when processed.
 */
package com.pelvovel.cameraplus.sdk.userevent;

public class IntroAgreeEvent extends SessionEvent {

    public IntroAgreeEvent(){
        setEventName("intro_agree");
    }

    @Override
    public void process(UserEventReporter userEventReporter) {
        super.process(userEventReporter);
        userEventReporter.uploadEvent(this);
    }
}
