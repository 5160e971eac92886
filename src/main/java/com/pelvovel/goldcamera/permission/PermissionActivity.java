/*
 * Shows a full-screen permission explanation and records that the user accepted it. On creation it
 * hides the action bar and picks the description text from the current camera and storage grants.
 * It renders the terms string as HTML with tappable links and wires the accept button to set the
 * accept-permission-terms flag on the stored user, save it through the app's user repository and
 * close. Immersive mode is applied in onWindowFocusChanged rather than onCreate, so it is set
 * again whenever the window regains focus.
 */
package com.pelvovel.goldcamera.permission;

import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import com.pelvovel.cameraplus.sdk.permission.AndroidPermissionChecker;
import com.pelvovel.cameraplus.sdk.permission.PermissionChecker;
import com.pelvovel.cameraplus.sdk.permission.PermissionType;
import com.pelvovel.cameraplus.sdk.user.User;
import com.pelvovel.cameraplus.sdk.user.UserRepository;
import com.pelvovel.goldcamera.GoldCamera;
import com.pelvovel.goldcamera.activity.AbstractAppPauseActivity;
import com.pelvovel.goldcamera.root.R;

public class PermissionActivity extends AbstractAppPauseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_permission);

        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }

        PermissionChecker permissionChecker = new AndroidPermissionChecker(this);
        TextView permissionDescription = findViewById(R.id.textview_permission_description);
        // With both camera and storage already granted, only location is left to explain, so the
        // shorter location text is shown; if either grant is missing, the text covering all
        // permissions is shown.
        if (permissionChecker.hasPermission(PermissionType.CAMERA) &&
                permissionChecker.hasPermission(PermissionType.STORAGE)) {
            permissionDescription.setText(R.string.permission_location);
        } else {
            permissionDescription.setText(R.string.permission_all);
        }

        TextView permissionTOS = findViewById(R.id.textview_permission_tos);
        permissionTOS.setText(Html.fromHtml(getResources().getString(R.string.permission_tos)));
        // Without LinkMovementMethod, the links produced by Html.fromHtml would be drawn but would
        // not respond to taps.
        permissionTOS.setMovementMethod(LinkMovementMethod.getInstance());

        findViewById(R.id.button_permission_accept).setOnClickListener(view -> {
            // The user is fetched, changed and written back before finish(), so the flag is saved
            // before the activity closes.
            UserRepository userRepository = GoldCamera.getInstance().getUserRepository();
            User user = userRepository.getUser();
            user.setAcceptPermissionTerms(true);
            userRepository.updateUser(user);
            finish();
        });
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Runs only on gaining focus, so the bars are hidden again after a dialog or other window
        // took focus and they reappeared. STICKY lets a swipe show the bars briefly without
        // clearing these flags.
        if (hasFocus) {
            getWindow().getDecorView()
                    .setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
                            | View.SYSTEM_UI_FLAG_FULLSCREEN// hide status bar
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
    }
}
