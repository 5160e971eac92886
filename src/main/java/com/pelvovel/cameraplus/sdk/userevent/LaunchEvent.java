/*
 * Records where the app was launched from by choosing one of three event names.
 */
package com.pelvovel.cameraplus.sdk.userevent;

import androidx.annotation.NonNull;

public class LaunchEvent extends SessionEvent {

    public  enum Location{
        FRONT_CAMERA,
        REAR_CAMERA,
        GALLERY,
        HOME
    }

    public LaunchEvent(@NonNull Location source){
        // HOME shares the gallery name, and FRONT_CAMERA is reached only through the final
        // fallback branch.
        setEventName(source == Location.REAR_CAMERA ? "app_launched_from_rear_camera":
                source == Location.GALLERY || source== Location.HOME ? "app_launched_from_gallery" : "app_launched_from_front_camera");
    }

    @Override
    public void process(UserEventReporter userEventReporter) {
        super.process(userEventReporter);
        userEventReporter.uploadEvent(this);
    }
}
