package com.pelvovel.cameraplus.sdk.userevent;

/**
 * Reports the user's first, second and third session start (session_start_1 to _3), from the
 * session count the app raised just before. Later starts are not reported.
 */
public class StartSessionEvent extends SessionEvent {

    @Override
    public void process(UserEventReporter userEventReporter) {
        super.process(userEventReporter);
        int sessionCount = userEventReporter.getUserRepository().getUser().getSessionCount();
        String[] names = {Names.SESSION_START_1, Names.SESSION_START_2, Names.SESSION_START_3};
        if (sessionCount >= 1 && sessionCount <= names.length) {
            setEventName(names[sessionCount - 1]);
            userEventReporter.uploadEvent(this);
        }
    }
}
