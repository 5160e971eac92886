/*
 * Reads grant state and keeps per-type records of prompts and of stored grant snapshots.
 */
package com.pelvovel.cameraplus.sdk.permission;

public interface PermissionChecker {

    boolean hasPermission(PermissionType permissionType);

    boolean hasPermissionBeenShown(PermissionType permissionType);

    boolean hasPermissionChanged(PermissionType permissionType);

    void updatePermissionState(PermissionType permissionType);

}
