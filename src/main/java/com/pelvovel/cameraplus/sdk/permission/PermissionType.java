/*
 * Lists the permission groups the checker and requester handle.
 */
package com.pelvovel.cameraplus.sdk.permission;

public enum PermissionType {
    CAMERA, STORAGE, LOCATION, AUDIO
}
