/*
 * Records a permission prompt outcome, with the permission and screen choosing the name and the
 * action giving the value.
 */
package com.pelvovel.cameraplus.sdk.userevent;

import com.pelvovel.cameraplus.sdk.permission.PermissionType;

public class PermissionSessionEvent extends SessionEvent {

    public enum Action{
        GRANTED,
        DENIED,
        SEEN;
    }

    public PermissionSessionEvent(PermissionType permissionType, Action action){
        // Without a screen, the INTRO screen is assumed.
        this(permissionType,action, Screen.INTRO);
    }

    public PermissionSessionEvent(PermissionType permissionType, Action action, Screen screen){
        // The action in lowercase, for example "granted".
        setEventValue(action.toString().toLowerCase());
        // The screen changes the name only for LOCATION; any type other than LOCATION, STORAGE or
        // CAMERA gives "permission_video".
        setEventName(permissionType== PermissionType.LOCATION ? screen == Screen.INTRO ? "permission_intro_location":"permission_menu_location" :
                permissionType == PermissionType.STORAGE ? "permission_intro_storage" : permissionType == PermissionType.CAMERA
                ? "permission_intro_camera" : "permission_video" );
    }

    @Override
    public void process(UserEventReporter userEventReporter) {
        super.process(userEventReporter);
        userEventReporter.uploadEvent(this);
    }
}
