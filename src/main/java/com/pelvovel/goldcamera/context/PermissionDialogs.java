package com.pelvovel.goldcamera.context;

import android.app.Activity;

import com.pelvovel.cameraplus.sdk.permission.PermissionChecker;
import com.pelvovel.cameraplus.sdk.permission.PermissionRequester;
import com.pelvovel.cameraplus.sdk.permission.PermissionType;
import com.pelvovel.goldcamera.util.PermissionHelper;

/**
 * Asks for the camera or the storage permission. The first time the system prompt comes up; after a refusal the
 * user is asked to choose again, and after a refusal that can't be asked again the app's settings page is offered.
 */
public class PermissionDialogs {

    public static void requestCameraPermission(PermissionChecker checker, PermissionRequester requester, Activity activity) {
        request(PermissionType.CAMERA, PermissionHelper.CAMERA, PermissionHelper.REQUEST_CAMERA,
                "The camera needs your permission to take photos and videos.", checker, requester, activity);
    }

    public static void requestStoragePermission(PermissionChecker checker, PermissionRequester requester, Activity activity) {
        request(PermissionType.STORAGE, PermissionHelper.WRITE_EXTERNAL_STORAGE, PermissionHelper.REQUEST_STORAGE,
                "Photos and videos are saved to your gallery, which needs the storage permission.", checker, requester, activity);
    }

    private static void request(PermissionType type, String permission, int requestCode, String message,
                                PermissionChecker checker, PermissionRequester requester, Activity activity) {
        if (!checker.hasPermissionBeenShown(type)) {
            requester.requestPermission(type);
        } else if (requester.shouldShowPermissionRationale(type)) {
            PermissionHelper.showCustomDialogFor(activity, requestCode, permission, message);
        } else {
            PermissionHelper.showSettingDialog(activity, message + " Turn it on in the app's settings.");
        }
    }
}
