/*
 * Asks for permissions and opens settings or dialogs; results come back tagged with these request
 * codes.
 */
package com.pelvovel.cameraplus.sdk.permission;

import com.pelvovel.cameraplus.sdk.common.DialogViewModel;

public interface PermissionRequester {

    /**
     * Distinct request codes let the result callback tell which permission was asked for.
     */
    int LOCATION_REQUEST_CODE = 2;
    int CAMERA_REQUEST_CODE = 4;
    int WRITE_STORAGE_REQUEST_CODE = 5;
    int AUDIO_REQUEST_CODE = 6;

    void openLocationSettings();

    void openPermissionSettings();

    void openSettings();

    void requestPermission(PermissionType permissionType);

    boolean shouldShowPermissionRationale(PermissionType permissionType);

    void showCustomDialog(DialogViewModel model);
}
