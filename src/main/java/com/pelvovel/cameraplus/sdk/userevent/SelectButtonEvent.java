/*
 * Button-tap event, named by filling the camera or gallery pattern with the button's lowercased
 * toString(). A button printing FLASH would give select_camera_button_flash. process() fills in
 * session data, then uploads the event.
 */
package com.pelvovel.cameraplus.sdk.userevent;

public class SelectButtonEvent extends SessionEvent {

    public SelectButtonEvent(CameraButton button) {
        super();
        setEventName(String.format(Names.SELECT_CAMERA_BUTTON, button.toString().toLowerCase()));
    }

    public SelectButtonEvent(GalleryButton button) {
        super();
        setEventName(String.format(Names.SELECT_GALLERY_BUTTON, button.toString().toLowerCase()));
    }

    @Override
    public void process(UserEventReporter userEventReporter) {
        super.process(userEventReporter);
        userEventReporter.uploadEvent(this);
    }

}
