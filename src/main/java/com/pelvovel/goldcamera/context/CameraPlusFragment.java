/*
 * Requests the missing permission on each resume, in a fixed order: camera, then storage, then a
 * one-time location prompt. Once all three are settled it opens the next screen in a fresh task.
 * Each request's answer comes back through onRequestPermissionsResult, which updates the checker
 * and reports granted or denied. The permission dialog pauses the host, so the next onResume
 * re-runs the chain from the top and moves on to the next step. The checker, requester and
 * reporter are created in onActivityCreated, which runs before onResume uses them.
 */
package com.pelvovel.goldcamera.context;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.pelvovel.cameraplus.sdk.permission.AndroidPermissionChecker;
import com.pelvovel.cameraplus.sdk.permission.AndroidPermissionRequester;
import com.pelvovel.cameraplus.sdk.permission.PermissionChecker;
import com.pelvovel.cameraplus.sdk.permission.PermissionRequester;
import com.pelvovel.cameraplus.sdk.permission.PermissionType;
import com.pelvovel.cameraplus.sdk.userevent.PermissionSessionEvent;
import com.pelvovel.cameraplus.sdk.userevent.UserEventReporter;
import com.pelvovel.goldcamera.GoldCamera;
import com.pelvovel.goldcamera.activity.ActivityCamera;
import com.pelvovel.goldcamera.activity.ActivityGalleryPreview;
import com.pelvovel.goldcamera.root.R;

/**
 * Intro screen that asks the end-user for the camera, storage and location
 * permissions and then proceeds to the camera screen automatically.
 */
public class CameraPlusFragment extends Fragment {
    private PermissionChecker permissionChecker;
    private PermissionRequester permissionRequester;
    private UserEventReporter eventReporter;

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        eventReporter = GoldCamera.getInstance().getPlatform().
                getUserEventReporter();
        permissionChecker = new AndroidPermissionChecker(getActivity());
        permissionRequester = new AndroidPermissionRequester(getActivity());
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_cameraplus_intro, container, false);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty results array, which Android returns when a request is interrupted, is ignored.
        if (grantResults.length > 0) {
            // Only the first result is read, because each request code asks for a single
            // permission type.
            boolean granted = grantResults[0] == PackageManager.PERMISSION_GRANTED;
            PermissionType permission = null;
            // Maps the requester's request code back to the permission type, which is used to
            // update the checker and tag the reported event.
            switch (requestCode) {
                case PermissionRequester.AUDIO_REQUEST_CODE:
                    permission = PermissionType.AUDIO;
                    break;
                case PermissionRequester.CAMERA_REQUEST_CODE:
                    permission = PermissionType.CAMERA;
                    break;
                case PermissionRequester.WRITE_STORAGE_REQUEST_CODE:
                    permission = PermissionType.STORAGE;
                    break;
                case PermissionRequester.LOCATION_REQUEST_CODE:
                    permission = PermissionType.LOCATION;
                    break;
            }
            permissionChecker.updatePermissionState(permission);
            eventReporter.reportEvent(granted ?
                    new PermissionSessionEvent(permission, PermissionSessionEvent.Action.GRANTED) :
                    new PermissionSessionEvent(permission, PermissionSessionEvent.Action.DENIED));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Camera is checked first, so storage is only requested once camera is granted.
        if (!permissionChecker.hasPermission(PermissionType.CAMERA)) {
            PermissionDialogs.requestCameraPermission(
                    permissionChecker, permissionRequester, getActivity());
            eventReporter.reportEvent(new PermissionSessionEvent(PermissionType.CAMERA,
                    PermissionSessionEvent.Action.SEEN));
        } else if (!permissionChecker.hasPermission(PermissionType.STORAGE)) {
            PermissionDialogs.requestStoragePermission(
                    permissionChecker, permissionRequester, getActivity());
            eventReporter.reportEvent(new PermissionSessionEvent(PermissionType.STORAGE,
                    PermissionSessionEvent.Action.SEEN));

        } else {
            // Location is gated on whether it has been shown, not whether it was granted, so
            // denying it still lets the flow continue on the next resume.
            if (!permissionChecker.hasPermissionBeenShown(PermissionType.LOCATION)) {
                permissionRequester.requestPermission(PermissionType.LOCATION);
                eventReporter.reportEvent(new PermissionSessionEvent(PermissionType.LOCATION,
                        PermissionSessionEvent.Action.SEEN));
            } else {

                // The host activity's boolean extra "isAppetize" sends the user to the gallery
                // preview instead of the camera, and is passed on there.
                boolean isAppetize=getActivity().getIntent().getBooleanExtra("isAppetize",false);

                Intent intent = new Intent();
                // CLEAR_TASK together with NEW_TASK replaces the whole task, so the back button
                // cannot return to this screen. The finish call below also closes the host.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK |
                        Intent.FLAG_ACTIVITY_NEW_TASK);

                if(isAppetize) {
                    intent.setClass(getActivity(), ActivityGalleryPreview.class);
                    intent.putExtra("isAppetize", true);
                }else{
                    intent.setClass(getActivity(), ActivityCamera.class);
                    // Forwards the host's fromFrontCamera extra, which defaults to false.
                    intent.putExtra("fromFrontCamera", getActivity().getIntent().getBooleanExtra("fromFrontCamera", false));
                }
                startActivity(intent);
                getActivity().finish();
            }
        }
    }
}
