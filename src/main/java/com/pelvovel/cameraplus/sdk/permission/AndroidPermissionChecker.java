/*
 * Answers permission questions from two sources: the live grant state from
 * ContextCompat.checkSelfPermission, and flags and snapshots kept in the "AppIntro" shared
 * preferences. Call updatePermissionState to record a snapshot; hasPermissionChanged later
 * compares that snapshot with the live state. The "... Permission" booleans it reads are written
 * by AndroidPermissionRequester.requestPermission.
 */
package com.pelvovel.cameraplus.sdk.permission;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

public class AndroidPermissionChecker implements PermissionChecker {

    /**
     * Holds the application context, so the checker does not keep an activity alive.
     */
    private Context context;
    private SharedPreferences preferences;

    public AndroidPermissionChecker(Context context) {
        this.context = context.getApplicationContext();
        // Uses the same preferences file name as AndroidPermissionRequester, so the flags that
        // class writes are visible here.
        this.preferences = context.getSharedPreferences("AppIntro", Context.MODE_PRIVATE);
    }

    @Override
    public boolean hasPermission(PermissionType permissionType) {
        int permission;
        switch (permissionType) {
            case LOCATION:
                permission = ContextCompat.checkSelfPermission(context,
                        Manifest.permission.ACCESS_COARSE_LOCATION);
                // Coarse location is checked first; fine location is only asked for when coarse is
                // not granted, so either grant counts as having location.
                if (permission != PackageManager.PERMISSION_GRANTED) {
                    permission = ContextCompat.checkSelfPermission(context,
                            Manifest.permission.ACCESS_FINE_LOCATION);
                }
                return permission == PackageManager.PERMISSION_GRANTED;
            case CAMERA:
                permission = ContextCompat.checkSelfPermission(context,
                        Manifest.permission.CAMERA);
                return permission == PackageManager.PERMISSION_GRANTED;
            case STORAGE:
                permission = ContextCompat.checkSelfPermission(context,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE);
                return permission == PackageManager.PERMISSION_GRANTED;
            case AUDIO:
                permission = ContextCompat.checkSelfPermission(context,
                        Manifest.permission.RECORD_AUDIO);
                return permission == PackageManager.PERMISSION_GRANTED;

        }
        // Reached only for an enum constant without a case; a null type throws
        // NullPointerException at the switch instead.
        return false;
    }

    @Override
    public boolean hasPermissionBeenShown(PermissionType permissionType) {
        switch (permissionType) {
            case LOCATION:
                // Defaults to false until requestPermission has stored true for this type.
                return preferences.getBoolean("Location Permission", false);
            case CAMERA:
                return preferences.getBoolean("Camera Permission", false);
            case STORAGE:
                return preferences.getBoolean("Storage Permission", false);
            case AUDIO:
                return preferences.getBoolean("Audio Permission",false);

        }
        return false;
    }

    @Override
    public boolean hasPermissionChanged(PermissionType permissionType) {

        // A value of -1 means no snapshot was ever stored by updatePermissionState.
        int state = -1;
        switch (permissionType) {
            case LOCATION:
                state = preferences.getInt("location_state", -1);
                break;
            case CAMERA:
                state = preferences.getInt("camera_state", -1);
                break;
            case STORAGE:
                state = preferences.getInt("storage_state", -1);
                break;
            case AUDIO:
                state = preferences.getInt("audio_state",-1);
                break;
        }

        // With no earlier snapshot there is nothing to compare, so no change is reported.
        if (state == -1)
            return false;

        // Example: the snapshot holds 1 (granted) and the permission is now revoked, so true !=
        // false and a change is reported.
        return ((state == 1) != hasPermission(permissionType));
    }

    @Override
    public void updatePermissionState(PermissionType permissionType) {
        // Stores 1 for granted and 0 for denied, the encoding hasPermissionChanged expects.
        int state = hasPermission(permissionType) ? 1 : 0;
        SharedPreferences.Editor editor;
        switch (permissionType) {
            case LOCATION:
                editor = preferences.edit();
                editor.putInt("location_state", state).apply();
                break;
            case STORAGE:
                editor = preferences.edit();
                editor.putInt("storage_state", state).apply();
                break;
            case CAMERA:
                editor = preferences.edit();
                editor.putInt("camera_state", state).apply();
                break;
            case AUDIO:
                editor = preferences.edit();
                editor.putInt("audio_state", state).apply();
                break;
            default:
                break;
        }
    }
}
