/*
 * Starts permission requests and settings screens from a given activity, and shows dialogs built
 * from a DialogViewModel. Before each runtime request it stores a "... Permission" flag in the
 * "AppIntro" preferences, which AndroidPermissionChecker.hasPermissionBeenShown reads. Results of
 * the requests come back to the activity under the request codes defined in PermissionRequester.
 */
package com.pelvovel.cameraplus.sdk.permission;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.provider.Settings;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;

import com.pelvovel.cameraplus.sdk.common.DialogViewModel;

public class AndroidPermissionRequester implements PermissionRequester {

    /**
     * An Activity is needed here because startActivity, requestPermissions and the rationale check
     * all act on it.
     */
    private Activity activity;
    private SharedPreferences preferences;


    public AndroidPermissionRequester(Activity activity) {
        this.activity = activity;
        this.preferences = activity.getSharedPreferences("AppIntro", Context.MODE_PRIVATE);
    }

    @Override
    public void openLocationSettings() {
        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        activity.startActivity(intent);
    }

    @Override
    public void openPermissionSettings() {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // The "package" URI points the app details screen at this app's own entry.
        Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
        intent.setData(uri);
        activity.startActivity(intent);
    }

    @Override
    public void openSettings() {
        Intent intent = new Intent(Settings.ACTION_SETTINGS);
        activity.startActivity(intent);
    }

    @Override
    public void requestPermission(PermissionType permissionType) {
        switch (permissionType) {
            case LOCATION:
                // The flag is stored before the system prompt is shown; the check only skips
                // rewriting a value that is already true.
                if (!preferences.getBoolean("Location Permission", false)) {
                    preferences.edit().putBoolean("Location Permission", true).apply();
                }
                // Only ACCESS_FINE_LOCATION is requested here, and the answer arrives in the
                // activity's onRequestPermissionsResult with LOCATION_REQUEST_CODE.
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, LOCATION_REQUEST_CODE);
                break;
            case CAMERA:
                if (!preferences.getBoolean("Camera Permission", false)) {
                    preferences.edit().putBoolean("Camera Permission", true).apply();
                }
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CAMERA}, CAMERA_REQUEST_CODE);
                break;
            case STORAGE:
                if (!preferences.getBoolean("Storage Permission", false)) {
                    preferences.edit().putBoolean("Storage Permission", true).apply();
                }
                // Each type uses its own request code, so the activity can tell the results apart.
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, WRITE_STORAGE_REQUEST_CODE);
                break;
            case AUDIO:
                if (!preferences.getBoolean("Audio Permission", false)) {
                    preferences.edit().putBoolean("Audio Permission", true).apply();
                }
                ActivityCompat.requestPermissions(activity,new String[]{Manifest.permission.RECORD_AUDIO},AUDIO_REQUEST_CODE);
                break;
        }
    }

    @Override
    public boolean shouldShowPermissionRationale(PermissionType permissionType) {
        switch (permissionType) {
            case LOCATION:
                return ActivityCompat.shouldShowRequestPermissionRationale(activity,
                        Manifest.permission.ACCESS_FINE_LOCATION);
            case CAMERA:
                return ActivityCompat.shouldShowRequestPermissionRationale(activity,
                        Manifest.permission.CAMERA);
            case STORAGE:
                return ActivityCompat.shouldShowRequestPermissionRationale(activity,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE);
            case AUDIO:
                return ActivityCompat.shouldShowRequestPermissionRationale(activity,
                        Manifest.permission.RECORD_AUDIO);
        }
        // Any type without a case reports that no rationale is needed.
        return false;
    }

    @Override
    public void showCustomDialog(DialogViewModel dialogViewModel) {
        // The dialog is built from the model alone: its message, its buttons keyed by which-button
        // slot, and whether it can be cancelled.
        AlertDialog alertDialog = new AlertDialog.Builder(activity).create();
        alertDialog.setMessage(dialogViewModel.getMessage());
        for (DialogViewModel.Button button : dialogViewModel.getButtons()) {
            // Buttons that share a which-button slot replace one another, so the last one in the
            // list wins.
            alertDialog.setButton(button.getWhichButton(), button.getText(), button.getOnClickListener());
        }
        alertDialog.setCancelable(dialogViewModel.isCancelable());
        alertDialog.show();
    }
}
