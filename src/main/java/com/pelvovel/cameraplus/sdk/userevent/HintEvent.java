/*
 * All hint types share one event name; the hint type goes in the value.
 */
package com.pelvovel.cameraplus.sdk.userevent;

public class HintEvent extends SessionEvent {

    public enum HintType{
        INTRO,
        SELECT_POI,
        THIRD_SESSION;
    }

    public HintEvent(HintType type){
        setEventName("swipe_hint_seen");
        // The enum constant name as written, so the value stays uppercase, for example
        // "SELECT_POI".
        setEventValue(type.toString());
    }

    @Override
    public void process(UserEventReporter userEventReporter) {
        super.process(userEventReporter);
        userEventReporter.uploadEvent(this);
    }
}
