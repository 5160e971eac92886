package com.pelvovel.goldcamera.activity;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.pelvovel.cameraplus.sdk.platform.SdkEnvironment;
import com.pelvovel.goldcamera.GoldCamera;
import com.pelvovel.goldcamera.common.BundleLaunchKey;
import com.pelvovel.goldcamera.context.CameraPlusFragment;
import com.pelvovel.goldcamera.context.LiveStickersFragment;

/**
 * The launcher. A partner launch (an apiKey in the launch bundle) sets the partner's credentials and the launched
 * mode and shows the CameraPlus intro; a plain start takes the credentials from the manifest and shows this app's
 * intro. Permission results go on to the intro fragment, which asked for them.
 */
public class ActivityLaunch extends AbstractAppPauseActivity {
    private Fragment intro;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String apiKey = getIntent().getStringExtra(BundleLaunchKey.KEY);
        if (apiKey != null) {
            String environment = getIntent().getStringExtra(BundleLaunchKey.ENVIRONMENT);
            // setCredentials rebuilds AppState, so the launched flag is set after it.
            GoldCamera.getInstance().setCredentials(apiKey, getIntent().getStringExtra(BundleLaunchKey.SECRET),
                    getIntent().getStringExtra(BundleLaunchKey.BUNDLE),
                    environment == null ? null : SdkEnvironment.valueOf(environment));
            GoldCamera.getInstance().getAppState().setLaunched(true);
        } else {
            GoldCamera.getInstance().setCredentials();
        }
        if (savedInstanceState == null) {
            intro = apiKey != null ? new CameraPlusFragment() : new LiveStickersFragment();
            getSupportFragmentManager().beginTransaction().replace(android.R.id.content, intro).commitNow();
        } else {
            intro = getSupportFragmentManager().findFragmentById(android.R.id.content);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        intro.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
