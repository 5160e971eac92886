/*
 * A session event with a fixed name and no value, uploaded right after the base processing.
 */
package com.pelvovel.cameraplus.sdk.userevent;

public class CameraEvent extends SessionEvent {

    public CameraEvent(){
        setEventName("camera_used_no_filter");
    }

    @Override
    public void process(UserEventReporter userEventReporter) {
        super.process(userEventReporter);
        userEventReporter.uploadEvent(this);
    }
}
