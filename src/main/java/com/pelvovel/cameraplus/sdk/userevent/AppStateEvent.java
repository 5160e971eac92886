/*
 * Reports an app lifecycle change: the state fixes the event name, and the value is filled in only
 * when the event is processed, then uploaded.
 */
package com.pelvovel.cameraplus.sdk.userevent;

public class AppStateEvent extends SessionEvent{

    public AppStateEvent(State state){
       // For example, State.FOREGROUND gives the name "app_foreground".
       setEventName(String.format("app_%s",state.toString().toLowerCase()));
    }

    @Override
    public void process(UserEventReporter userEventReporter) {
        super.process(userEventReporter);
        // Taken at process time, so it records the reporter's current screen, lowercased.
        setEventValue(userEventReporter.getCurrentScreen().toString().toLowerCase());
        userEventReporter.uploadEvent(this);
    }

    public enum State{
        OPEN,
        FOREGROUND,
        BACKGROUND,
        CLOSE;
    }
}
