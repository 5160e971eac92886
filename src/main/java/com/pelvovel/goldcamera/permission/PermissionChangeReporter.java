/*
 * Reports a user event for each runtime permission whose grant the checker says has changed, and
 * is called from a screen's resume with that screen. Location, camera, storage and audio are
 * checked in that fixed order, each with the same three steps. The steps are: ask
 * hasPermissionChanged, call updatePermissionState, then build a GRANTED or DENIED
 * PermissionSessionEvent from the current grant and hand it to the reporter. A permission that has
 * not changed produces no event, so a resume with no changes reports nothing.
 */
package com.pelvovel.goldcamera.permission;

import com.pelvovel.cameraplus.sdk.permission.PermissionChecker;
import com.pelvovel.cameraplus.sdk.permission.PermissionType;
import com.pelvovel.cameraplus.sdk.userevent.PermissionSessionEvent;
import com.pelvovel.cameraplus.sdk.userevent.Screen;
import com.pelvovel.cameraplus.sdk.userevent.UserEventReporter;

public class PermissionChangeReporter {

    /**
     * Each call sends between zero and four events, one per changed type; for example, if only
     * camera was just granted, the single event is (CAMERA, GRANTED, screen).
     */
    public static void onResume(UserEventReporter userEventReporter,
                                PermissionChecker permissionChecker,
                                Screen screen) {
        if (permissionChecker.hasPermissionChanged(PermissionType.LOCATION)) {
            // updatePermissionState runs before the event is built, and the action then comes from
            // hasPermission, the grant as it is now, not from the change check itself.
            permissionChecker.updatePermissionState(PermissionType.LOCATION);
            PermissionSessionEvent permissionSessionEvent =
                    permissionChecker.hasPermission(PermissionType.LOCATION)
                            ? new PermissionSessionEvent(PermissionType.LOCATION,
                                PermissionSessionEvent.Action.GRANTED, screen)
                            : new PermissionSessionEvent(PermissionType.LOCATION,
                                PermissionSessionEvent.Action.DENIED, screen);
            userEventReporter.reportEvent(permissionSessionEvent);
        }

        // Same detect, update and report steps as for location. Each block stands alone, so a
        // change in one type never suppresses or alters another type's event.
        if (permissionChecker.hasPermissionChanged(PermissionType.CAMERA)) {
            permissionChecker.updatePermissionState(PermissionType.CAMERA);
            PermissionSessionEvent permissionSessionEvent =
                    permissionChecker.hasPermission(PermissionType.CAMERA)
                            ? new PermissionSessionEvent(PermissionType.CAMERA,
                                PermissionSessionEvent.Action.GRANTED, screen)
                            : new PermissionSessionEvent(PermissionType.CAMERA,
                                PermissionSessionEvent.Action.DENIED, screen);
            userEventReporter.reportEvent(permissionSessionEvent);
        }

        if (permissionChecker.hasPermissionChanged(PermissionType.STORAGE)) {
            permissionChecker.updatePermissionState(PermissionType.STORAGE);
            PermissionSessionEvent permissionSessionEvent =
                    permissionChecker.hasPermission(PermissionType.STORAGE)
                            ? new PermissionSessionEvent(PermissionType.STORAGE,
                                PermissionSessionEvent.Action.GRANTED, screen)
                            : new PermissionSessionEvent(PermissionType.STORAGE,
                                PermissionSessionEvent.Action.DENIED, screen);
            userEventReporter.reportEvent(permissionSessionEvent);
        }

        if (permissionChecker.hasPermissionChanged(PermissionType.AUDIO)) {
            permissionChecker.updatePermissionState(PermissionType.AUDIO);
            PermissionSessionEvent permissionSessionEvent =
                    permissionChecker.hasPermission(PermissionType.AUDIO)
                            ? new PermissionSessionEvent(PermissionType.AUDIO,
                                PermissionSessionEvent.Action.GRANTED, screen)
                            : new PermissionSessionEvent(PermissionType.AUDIO,
                                PermissionSessionEvent.Action.DENIED, screen);
            userEventReporter.reportEvent(permissionSessionEvent);
        }
    }
}
