/*
 * Wraps Android runtime-permission calls for the camera app. It checks whether permissions are
 * held, asks the system for those that are not, and shows dialogs that either open the app's
 * settings page or request a permission again. The request codes defined here go to
 * ActivityCompat.requestPermissions, so each result comes back to the calling activity's
 * permission callback tagged with one of these constants. Before requesting audio, the code also
 * reports a permission-seen event through the GoldCamera platform.
 */
package com.pelvovel.goldcamera.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.pelvovel.cameraplus.sdk.permission.PermissionType;
import com.pelvovel.cameraplus.sdk.userevent.PermissionSessionEvent;
import com.pelvovel.cameraplus.sdk.userevent.Screen;
import com.pelvovel.goldcamera.GoldCamera;

import java.util.ArrayList;
import java.util.List;

public class PermissionHelper {

    public static final String CAMERA = Manifest.permission.CAMERA;
    public static final String WRITE_EXTERNAL_STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    public static final String READ_EXTERNAL_STORAGE = Manifest.permission.READ_EXTERNAL_STORAGE;
    public static final String ACCESS_FINE_LOCATION = Manifest.permission.ACCESS_FINE_LOCATION;
    public static final String ACCESS_COARSE_LOCATION = Manifest.permission.ACCESS_COARSE_LOCATION;
    public static final String SEND_SMS = Manifest.permission.SEND_SMS;
    public static final String ACCESS_NETWORK_STATE = Manifest.permission.ACCESS_NETWORK_STATE;

    public static final String RECORD_AUDIO = Manifest.permission.RECORD_AUDIO;
    /**
     * Each request code has a distinct value, so a permission result can be matched back to the
     * request that caused it.
     */
    public final static int REQUEST_CODE_READ_WRITE_EXTERNAL_STORAGE = 1;
    public final static int REQUEST_GPS = 2;
    public final static int REQUEST_SMS = 3;
    public final static int REQUEST_CAMERA = 4;
    public final static int REQUEST_STORAGE = 5;
    public final static int REQUEST_AUDIO = 6;

    /**
     * Requests the single permission only when it is not yet granted. When it is already granted,
     * the method returns without a request, and no result for requestCode comes back.
     */
    public static void checkPermission(Activity activity, Context context, int requestCode, String permission,
                                       String title) {
        if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                ActivityCompat.requestPermissions(activity, new String[]{permission},
                        requestCode);
            } else {
                ActivityCompat.requestPermissions(activity, new String[]{permission},
                        requestCode);
            }
        }
    }

    /**
     * Shows a non-cancelable dialog whose only button opens this app's system details page, where
     * the user can grant permissions by hand. Back presses and outside taps do not close it, so
     * the user has to press the button to leave.
     */
    public static void showSettingDialog(Activity activity, String title) {

        AlertDialog alertDialog = new AlertDialog.Builder(activity).create();
        // Setting Dialog Message
        alertDialog.setMessage(title);
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Open settings",
                (dialogInterface, i) -> {
                    final Intent i1 = new Intent(
                            Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    // A package URI carrying this app's own package name makes the settings intent
                    // open this app's details screen.
                    i1.setData(Uri.fromParts("package",
                            activity.getPackageName(), null));
                    activity.startActivity(i1);
                    dialogInterface.dismiss();
                });

        alertDialog.setCancelable(false);
        alertDialog.show();
    }

    /**
     * Shows a non-cancelable dialog whose single button sends the same permission request again
     * with the given request code. The result then arrives through the normal permission callback.
     */
    public static void showCustomDialogFor(Activity activity, int requestCode, String permission, String title) {

        AlertDialog alertDialog = new AlertDialog.Builder(activity).create();
        // Setting Dialog Message
        alertDialog.setMessage(title);
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "CHOOSE AGAIN",
                (dialogInterface, i) -> {
                    ActivityCompat.requestPermissions(activity, new String[]{permission},
                            requestCode);
                    dialogInterface.dismiss();
                });

        alertDialog.setCancelable(false);
        alertDialog.show();
    }

    /**
     * Adds the permission to permissionsList only when it is not granted, and changes the caller's
     * list in place.
     */
    private static void addPermissionIfNotGranted(Activity activity,
                                                  List<String> permissionsList,
                                                  String permission) {
        if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
            permissionsList.add(permission);
            // Check for Rationale Option
            ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
        }
    }

    /**
     * Gathers the permissions that are not yet granted and requests them together in one system
     * call under one requestCode. For example, given CAMERA and RECORD_AUDIO with only CAMERA
     * granted, the request holds just RECORD_AUDIO. An empty list, or one where every permission
     * is granted, makes no request at all.
     */
    public static void checkMultiplePermissions(Activity activity, Context context, int requestCode, ArrayList<String> permissionsList) {

        List<String> permissionsNeeded = new ArrayList<>();

        for (String permission : permissionsList) {
            addPermissionIfNotGranted(activity, permissionsNeeded, permission);
        }

        if (permissionsNeeded.size() > 0) {
            ActivityCompat.requestPermissions(activity, permissionsNeeded.toArray(new String[permissionsNeeded.size()]),
                    requestCode);
        }
    }

    /**
     * Shows a cancelable one-button dialog. okListener runs only when OK is pressed, not when the
     * dialog is dismissed some other way.
     */
    public static void showMessageOK(Activity context, String message, DialogInterface.OnClickListener okListener) {
        new AlertDialog.Builder(context)
                .setMessage(message)
                .setPositiveButton("OK", okListener)
                .create()
                .show();
    }

    /**
     * Returns true at once when audio recording is granted. Otherwise it starts a request and
     * returns false, so the caller learns the outcome later from the REQUEST_AUDIO result, not
     * from this return value.
     */
    public static boolean checkAudioPermission(Activity activity) {
        if (ContextCompat.checkSelfPermission(activity,
                RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        requestAudioPermission(activity);
        return false;
    }

    public static void requestAudioPermission(Activity activity) {
        // Reports a SEEN event for the audio permission on the camera screen before the system
        // prompt appears, so the attempt is recorded whatever the user then chooses.
        GoldCamera.getInstance().getPlatform().getUserEventReporter().reportEvent(
                new PermissionSessionEvent(PermissionType.AUDIO, PermissionSessionEvent.Action.SEEN, Screen.CAMERA));
        ActivityCompat.requestPermissions(activity, new String[]{RECORD_AUDIO},
                REQUEST_AUDIO);
    }

    /**
     * Shows a cancelable dialog about video camera access. Settings opens this app's details page,
     * and Cancel only closes the dialog.
     */
    public static void showSettingAlertPermission(Activity context) {

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);

        // Setting Dialog Message
        alertDialog.setMessage("To use video, the app needs to access your video camera. Do you want to enable video?");

        // On pressing Settings button
        alertDialog.setPositiveButton("Settings", (dialog, which) -> {
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            Uri uri = Uri.fromParts("package", context.getPackageName(), null);
            intent.setData(uri);
            context.startActivity(intent);
        });

        // on pressing cancel button
        alertDialog.setNegativeButton("Cancel", (dialog, which) -> {
        });

        // Showing Alert Message
        alertDialog.show();
    }
}
