/*
 * Shows the AR camera preview on a screen of its own. onCreate sets the surface margins from the
 * intent, builds the AR controller and a preview configuration from the platform's video settings,
 * and passes both to a PreviewController. The preview starts in onResume and stops in onPause, so
 * it runs only while the activity is in the foreground.
 */
package com.pelvovel.goldcamera.ar;

import android.os.Bundle;
import android.util.Size;
import android.view.ViewGroup;

import com.pelvovel.cameraplus.sdk.platform.CameraPlusPlatform;
import com.pelvovel.goldcamera.GoldCamera;
import com.pelvovel.goldcamera.activity.AbstractAppPauseActivity;
import com.pelvovel.goldcamera.camera.AutoFitSurfaceView;
import com.pelvovel.goldcamera.camera.FlashState;
import com.pelvovel.goldcamera.camera.preview.PreviewConfig;
import com.pelvovel.goldcamera.camera.preview.PreviewController;
import com.pelvovel.goldcamera.camera.preview.PreviewMode;
import com.pelvovel.goldcamera.root.R;

/**
 * The AR preview (front camera through DeepAR) on its own screen, in the space the camera screen
 * leaves between its top and bottom panels (extras topPanelHeight and bottomPanelHeight, in pixels).
 */
public class MainActivity extends AbstractAppPauseActivity {
    private PreviewController previewController;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ar);
        AutoFitSurfaceView surfaceView = findViewById(R.id.arSurfaceView);
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) surfaceView.getLayoutParams();
        // A missing extra gives 0, which leaves no margin on that side.
        params.topMargin = getIntent().getIntExtra("topPanelHeight", 0);
        params.bottomMargin = getIntent().getIntExtra("bottomPanelHeight", 0);
        // Set again so the view is laid out with the new margins.
        surfaceView.setLayoutParams(params);

        ARController arController = new ARController(this);
        CameraPlusPlatform platform = GoldCamera.getInstance().getPlatform();
        // The first size is fixed at 1080 by 1440. The second size, the fps and the bitrate come
        // from the platform's video config, and the rotation is the display's rotation at the time
        // of creation.
        PreviewConfig config = new PreviewConfig.Builder(true, new Size(1080, 1440),
                new Size(platform.getAppConfig().getVideoConfig().getWidth(), platform.getAppConfig().getVideoConfig().getHeight()),
                getWindowManager().getDefaultDisplay().getRotation(), platform.getAppConfig().getVideoConfig().getFps(), FlashState.OFF,
                platform.getAppConfig().getVideoConfig().getBitrate()).build();
        previewController = new PreviewController(this, config, surfaceView, arController.getDeepAR(), arController);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Restarts with the config that the controller already holds; the success flag is not
        // used.
        previewController.start(PreviewMode.AR, previewController.getPreviewConfig(), success -> {});
    }

    @Override
    protected void onPause() {
        super.onPause();
        previewController.stop(success -> {});
    }
}
