/*
 * Defines one state of the camera preview state machine. Each operation takes the controller and
 * the shared PreviewResources as arguments and reports its outcome through a Callback instead of a
 * return value. The three hook methods are empty by default, so a subclass overrides only the ones
 * it reacts to.
 */
package com.pelvovel.goldcamera.camera.preview;

import android.hardware.camera2.CameraCaptureSession;
import android.util.Size;

import com.pelvovel.cameraplus.sdk.common.Callback;
import com.pelvovel.cameraplus.sdk.common.ScreenOrientation;

import java.io.File;

public abstract class PreviewState {

    /**
     * Empty by default. A subclass overrides it to begin its own work with the given controller
     * and resources, such as opening a capture session.
     */
    public void onStateSet(PreviewController controller, PreviewResources resources) {

    }

    public abstract void start(PreviewController controller, PreviewResources resources, PreviewMode mode, PreviewConfig config, Callback<Boolean> callback);

    public abstract void capturePhoto(PreviewController controller, PreviewResources resources, Callback<byte[]> callback);

    public abstract void startRecording(PreviewController controller, PreviewResources resources, File videoFile, File overlayFile, ScreenOrientation screenOrientation, Callback<Boolean> callback);

    public abstract void stopRecording(PreviewController controller, PreviewResources resources, Callback<Long> callback);

    public abstract void stop(PreviewController controller, PreviewResources resources, Callback<Boolean> callback);

    public abstract void updatePreview(PreviewController controller, PreviewResources resources, PreviewConfig config, Callback<Boolean> callback);

    public abstract void changePreviewMode(PreviewController controller, PreviewResources resources, PreviewMode mode, Callback<Boolean> callback);

    public void onSurfaceChanged(PreviewController controller, PreviewResources resources, Size size) {

    }

    /**
     * Empty by default, like onSurfaceChanged. Subclasses react here when a capture session
     * reports that it is ready.
     */
    public void onSessionReady(PreviewController controller, PreviewResources resources, CameraCaptureSession session) {

    }
}
