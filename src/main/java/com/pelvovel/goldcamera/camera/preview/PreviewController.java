/*
 * Front end of the camera preview. It owns the shared PreviewResources and the current
 * PreviewState, and each public call forwards to that state along with itself and the resources.
 * States switch by calling setState, which lets the new state act at once through onStateSet.
 * Session-ready events from its SessionController and surface-size events from the surface view
 * are passed to the state as well. It begins in the off state, and the camera info getters fall
 * back to empty values when no photo config is present.
 */
package com.pelvovel.goldcamera.camera.preview;

import ai.deepar.ar.AREventListener;
import ai.deepar.ar.DeepAR;

import android.app.Activity;
import android.graphics.Rect;
import android.hardware.camera2.CameraCaptureSession;
import android.util.Size;
import android.util.SparseArray;
import android.view.SurfaceHolder;

import androidx.annotation.NonNull;

import com.pelvovel.cameraplus.sdk.common.Callback;
import com.pelvovel.cameraplus.sdk.common.ScreenOrientation;
import com.pelvovel.goldcamera.camera.AutoFitSurfaceView;
import com.pelvovel.goldcamera.camera.CameraController;
import com.pelvovel.goldcamera.camera.session.SessionController;

import java.io.File;

import org.bytedeco.ffmpeg.ffmpeg;
import org.bytedeco.javacpp.Loader;
import org.bytedeco.javacv.FFmpegFrameFilter;
import org.bytedeco.javacv.FFmpegFrameRecorder;
import org.bytedeco.javacv.FrameFilter;
import org.bytedeco.javacv.FrameRecorder;

import timber.log.Timber;

public class PreviewController implements SessionController.SessionReadyListener, SurfaceHolder.Callback {
    /**
     * Shared by every state; states read and change the config, mode and size through it.
     */
    private PreviewResources context;
    /**
     * The current state; it is replaced only through setState.
     */
    private PreviewState state;

    public PreviewController(Activity activity,
                             PreviewConfig previewConfig,
                             AutoFitSurfaceView surfaceView,
                             DeepAR deepAR,
                             AREventListener arEventListener) {
        // The SessionController gets this controller as its listener, so onReady reaches the
        // current state.
        context = new PreviewResources(surfaceView, new CameraController(activity),
                new SessionController(this), deepAR, arEventListener);
        // Begins in the off state, so the first start call is handled by OffPreviewState.
        state = new OffPreviewState(result -> {});
        context.setConfig(previewConfig);
        // Registering this callback is what feeds surface size changes into the states.
        surfaceView.getHolder().addCallback(this);
        context.startThreads();

        context.getProcessingHandler().post(()->{
            Loader.load(ffmpeg.class);
            try {
                FFmpegFrameFilter frameFilter = new FFmpegFrameFilter("rotate=90", 1080, 1440);
                frameFilter.start();
                String outPath = "test" + ".mp4";
                FFmpegFrameRecorder frameRecorder;
                try {
                    frameRecorder = new FFmpegFrameRecorder(outPath, 1080,
                            1440, 1);
                    frameRecorder.start();
                } finally {
                    frameFilter.stop();
                }
                frameRecorder.stop();
            } catch (FrameRecorder.Exception | FrameFilter.Exception e) {
                Timber.e(e, "Frame filter or recorder failed");
            }
        });
    }

    /**
     * The field is assigned before onStateSet, so any call the new state makes back into the
     * controller reaches the new state, not the old one. The old state receives no exit call.
     */
    void setState(PreviewState state) {
        Timber.d("Preview state from %s to %s",
                this.state.getClass().getSimpleName(),
                state.getClass().getSimpleName());
        this.state = state;
        this.state.onStateSet(this, context);
    }

    public void capturePhoto(Callback<byte[]> callback) {
        state.capturePhoto(this, context, callback);
    }

    public void changePreviewMode(PreviewMode mode,
                                  Callback<Boolean> callback) {
        state.changePreviewMode(this, context, mode, callback);
    }

    /**
     * The config is stored before delegating, so it stays in place even when the state rejects the
     * mode change.
     */
    public void changePreviewMode(PreviewMode mode, PreviewConfig config,  Callback<Boolean> callback) {
        context.setConfig(config);
        state.changePreviewMode(this, context, mode, callback);
    }

    /**
     * Returns null until a photo config exists. The other camera info getters return an empty
     * SparseArray, 0 or false in that case.
     */
    public Rect getActiveArraySize() {
        if(context.getPhotoConfig() != null) {
            return context.getPhotoConfig().getCameraInfo().getActiveArraySize();
        }
        return null;
    }

    public SparseArray<String> getEffects() {
        if(context.getPhotoConfig() != null) {
            return context.getPhotoConfig().getCameraInfo().getEffects();
        }
        return new SparseArray<>();
    }

    public float getMaxZoom() {
        if(context.getPhotoConfig() != null) {
            return context.getPhotoConfig().getCameraInfo().getMaxZoom();
        }
        return 0f;
    }

    public SparseArray<String> getModes() {
        if(context.getPhotoConfig() != null) {
            return context.getPhotoConfig().getCameraInfo().getModes();
        }
        return new SparseArray<>();
    }

    public PreviewConfig getPreviewConfig() {
        return context.getConfig();
    }

    public PreviewMode getPreviewMode() {
        return context.getMode();
    }

    public boolean isFlashAvailable() {
        if(context.getPhotoConfig() != null) {
            return context.getPhotoConfig().getCameraInfo().isFlashAvailable();
        }
        return false;
    }

    public boolean isFocusEnabled() {
        if(context.getPhotoConfig() != null) {
            return context.getPhotoConfig().getCameraInfo().isFocusEnabled();
        }
        return false;
    }

    @Override
    public void onReady(@NonNull CameraCaptureSession session) {
        // The state decides what each ready event means; PhotoPreviewState uses them to show the
        // preview, to finish leaving, and to advance a capture.
        state.onSessionReady(this, context, session);
    }

    public void start(PreviewMode mode,
                      PreviewConfig config,
                      Callback<Boolean> callback) {
        state.start(this, context, mode, config, callback);
    }

    public void startRecording(File videoFile,
                               File overlayFile,
                               ScreenOrientation screenOrientation,
                               Callback<Boolean> callback) {
        state.startRecording(this, context, videoFile, overlayFile, screenOrientation, callback);
    }

    public void stop(Callback<Boolean> callback) {
        state.stop(this, context, callback);
    }

    public void stopRecording(Callback<Long> callback) {
        state.stopRecording(this, context, callback);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // The size is stored before forwarding, so both the state and later onStateSet size checks
        // see it.
        context.setSize(new Size(width, height));
        state.onSurfaceChanged(this, context, context.getSize());
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // A destroyed surface is recorded as 0x0, so a later photo start will not match the best
        // size and will resize the surface before opening a session.
        context.setSize(new Size(0, 0));
    }

    public void updatePreview(PreviewConfig config, Callback<Boolean> callback) {
        state.updatePreview(this, context, config, callback);
    }
}
