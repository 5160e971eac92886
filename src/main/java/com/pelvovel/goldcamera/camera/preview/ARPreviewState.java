/*
 * Runs the AR preview mode: it opens the camera, streams YUV frames through an ImageReader into
 * ARController, and lets DeepAR render onto the SurfaceView. ARPhase tracks the lifecycle:
 * STARTING until the first session is ready, SHOWING while previewing, SWITCHING while the camera
 * is reopened for a facing change, and ENDING once it is leaving for OffPreviewState. Setup goes
 * configureCamera, then a SurfaceView resize and onSurfaceChanged when sizes differ, then
 * openCamera, startSession, onSessionReady and finally startPreviewRequest. pendingCallback
 * carries the result of startup or of a camera switch until the session is ready or a step fails.
 */
package com.pelvovel.goldcamera.camera.preview;

import android.graphics.ImageFormat;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CaptureRequest;
import android.media.Image;
import android.media.ImageReader;
import android.util.Rational;
import android.util.Size;

import androidx.annotation.NonNull;

import com.pelvovel.cameraplus.sdk.common.Callback;
import com.pelvovel.cameraplus.sdk.common.ScreenOrientation;
import com.pelvovel.goldcamera.camera.CameraConfig;
import com.pelvovel.goldcamera.camera.CameraInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import timber.log.Timber;

public class ARPreviewState extends PreviewState implements ImageReader.OnImageAvailableListener {
    /**
     * Starts as the constructor's startup callback and is replaced by updatePreview's callback
     * during a camera switch. It is nulled once completed on success.
     */
    private Callback<Boolean> pendingCallback;
    /**
     * Chosen by configureCamera; stays null when no camera or candidate size matches, which ends
     * setup with false.
     */
    private CameraConfig cameraConfig;
    /**
     * Built lazily by startPreviewRequest and nulled on a camera switch, so a new request is
     * created for the reopened device and ImageReader.
     */
    private CaptureRequest.Builder requestBuilder;
    private ImageReader imageReader;
    private ARPhase phase;
    /**
     * Set in the session-start callback after DeepAR has been given the render surface. In
     * SWITCHING, onSessionReady acts only once this is true.
     */
    private boolean sessionReady;
    /**
     * Created in onStateSet. Method parameters named controller shadow it, hence the explicit
     * this.controller.
     */
    private ARController controller;

    public ARPreviewState(@NonNull Callback<Boolean> callback) {
        this.pendingCallback = callback;
        this.phase = ARPhase.STARTING;
    }

    @Override
    public void changePreviewMode(@NonNull PreviewController controller, @NonNull PreviewResources resources, @NonNull PreviewMode mode, @NonNull Callback<Boolean> callback) {
        boolean allowed = false;
        if (phase == ARPhase.SHOWING) {
            allowed = true;
            resources.setMode(mode);
            if (mode != PreviewMode.AR) {
                phase = ARPhase.ENDING;
                if (this.controller.getRecordState() == ARController.RecordState.OFF) {
                    switchAway(controller, resources, callback);
                } else {
                    // The duration from stopRecording is ignored; leaving AR waits only until
                    // DeepAR reports the recording finished.
                    this.controller.stopRecording(result -> switchAway(controller, resources, callback));
                }
                return;
            }
        }

        callback.onComplete(allowed);
    }

    @Override
    public void stopRecording(@NonNull PreviewController controller, @NonNull PreviewResources resources, @NonNull Callback<Long> callback) {
        if (this.controller.getRecordState() == ARController.RecordState.RECORDING) {
            this.controller.stopRecording(callback);
        } else {
            callback.onComplete(0L);
        }
    }

    @Override
    public void start(@NonNull PreviewController controller, @NonNull PreviewResources resources, @NonNull PreviewMode mode, @NonNull PreviewConfig config, @NonNull Callback<Boolean> callback) {
        callback.onComplete(phase != ARPhase.ENDING);
    }

    @Override
    public void startRecording(@NonNull PreviewController controller, @NonNull PreviewResources resources, @NonNull File videoFile, @NonNull File overlayFile, @NonNull ScreenOrientation screenOrientation, @NonNull Callback<Boolean> callback) {
        if (phase == ARPhase.SHOWING && this.controller.getRecordState() == ARController.RecordState.OFF) {
            this.controller.startRecording(videoFile, callback);
        } else {
            callback.onComplete(false);
        }
    }

    @Override
    public void stop(@NonNull PreviewController controller, @NonNull PreviewResources resources, @NonNull Callback<Boolean> callback) {
        if (phase != ARPhase.ENDING) {
            resources.setMode(PreviewMode.OFF);
            phase = ARPhase.ENDING;
            if (this.controller.getRecordState() == ARController.RecordState.OFF) {
                switchAway(controller, resources, callback);
            } else {
                this.controller.stopRecording(result -> switchAway(controller, resources, callback));
            }
        } else {
            callback.onComplete(true);
        }
    }

    @Override
    public void updatePreview(@NonNull PreviewController controller, @NonNull PreviewResources resources, @NonNull PreviewConfig config, @NonNull Callback<Boolean> callback) {
        boolean result = false;
        if (phase == ARPhase.SHOWING) {
            result = true;
            if (config.isFrontFacing() != resources.getConfig().isFrontFacing()) {
                pendingCallback = callback;
                phase = ARPhase.SWITCHING;
                sessionReady = false;
                resources.setConfig(config);
                requestBuilder = null;
                // Runs on the processing handler, the same one that delivers frames, so pausing
                // cannot interleave with frame delivery. After the session and device close,
                // configureCamera picks the camera for the new facing.
                resources.getProcessingHandler().post(() -> {
                    this.controller.pauseRecording();
                    resources.getSessionController().stopSession(v1 -> resources.getCameraController().close(v2 -> configureCamera(resources)));
                });
                return;
            } else {
                resources.setConfig(config);
                startPreviewRequest(resources);
            }
        }
        callback.onComplete(result);
    }

    @Override
    public void onSessionReady(@NonNull PreviewController controller, @NonNull PreviewResources resources, @NonNull CameraCaptureSession session) {
        super.onSessionReady(controller, resources, session);
        if (phase == ARPhase.STARTING) {
            startPreviewRequest(resources);
            phase = ARPhase.SHOWING;
            if (pendingCallback != null) {
                pendingCallback.onComplete(true);
                pendingCallback = null;
            }
        } else if (phase == ARPhase.SWITCHING && sessionReady) {
            startPreviewRequest(resources);
            phase = ARPhase.SHOWING;
            if (this.controller.getRecordState() == ARController.RecordState.PAUSED) {
                this.controller.resumeRecording();
                imageReader.setOnImageAvailableListener(this, resources.getProcessingHandler());
            }
            if (pendingCallback != null) {
                pendingCallback.onComplete(true);
                pendingCallback = null;
            }
        }
    }

    @Override
    public void onSurfaceChanged(@NonNull PreviewController controller, @NonNull PreviewResources resources, @NonNull Size size) {
        super.onSurfaceChanged(controller, resources, size);
        if ((phase == ARPhase.STARTING || phase == ARPhase.SWITCHING) && cameraConfig != null) {
            Size cameraSize = cameraConfig.getBestSize();
            if (cameraConfig.isSwappedDimensions()) {
                cameraSize = new Size(cameraConfig.getBestSize().getHeight(), cameraConfig.getBestSize().getWidth());
            }
            if (cameraSize.equals(size)) {
                // An open device is reused when its facing matches the requested one; otherwise it
                // is closed and the configured camera opened.
                if (resources.getCameraController().getDevice() != null) {
                    if (resources.getCameraController().getCurrentCameraInfo().isFrontFacing() == resources.getConfig().isFrontFacing()) {
                        startSession(resources);
                    } else {
                        resources.getCameraController().close(v -> openCamera(resources));
                    }
                } else {
                    openCamera(resources);
                }
            }
        }
    }

    @Override
    public void capturePhoto(@NonNull PreviewController controller, @NonNull PreviewResources resources, @NonNull Callback<byte[]> callback) {
        if (phase == ARPhase.SHOWING) {
            this.controller.capturePhoto(callback);
        } else {
            callback.onComplete(null);
        }
    }

    @Override
    public void onStateSet(@NonNull PreviewController controller, @NonNull PreviewResources resources) {
        super.onStateSet(controller, resources);
        this.controller = new ARController(resources.getDeepAR(), resources.getArListener());
        configureCamera(resources);
    }

    /**
     * Rechecks the mode, since this may run later after a recording stops; if the mode is AR again
     * it just reports true. Otherwise DeepAR is released and OffPreviewState installed. After its
     * teardown, OffPreviewState closes the ImageReader and starts the next mode, or reports true
     * when the mode is OFF.
     */
    private void switchAway(@NonNull PreviewController controller, @NonNull PreviewResources resources, @NonNull Callback<Boolean> callback) {
        if (resources.getMode() != PreviewMode.AR) {
            this.controller.stop();
            controller.setState(new OffPreviewState(callback1 -> {
                if (imageReader != null) {
                    imageReader.close();
                    imageReader = null;
                }
                if (resources.getMode() != PreviewMode.OFF) {
                    controller.start(resources.getMode(), resources.getConfig(), callback);
                } else {
                    callback.onComplete(true);
                }
            }));
        } else {
            callback.onComplete(true);
        }
    }

    /**
     * Picks the first camera with the requested facing and tries candidate sizes in order. A
     * candidate is accepted only if CameraConfig's best size equals it, flipped when dimensions
     * are swapped: 480x640 becomes 640x480 and needs a best size of exactly 640x480. With no
     * match, pendingCallback gets false.
     */
    private void configureCamera(@NonNull PreviewResources resources) {
        this.cameraConfig = null;
        CameraInfo cameraInfo = null;
        for (CameraInfo info : resources.getCameraController().getCameraInfoList()) {
            if (info.isFrontFacing() == resources.getConfig().isFrontFacing()) {
                cameraInfo = info;
                break;
            }
        }
        if (cameraInfo != null) {
            List<Size> sizes = new ArrayList<>();
            sizes.add(new Size(480, 640));
            sizes.add(new Size(720, 1280));
            sizes.add(new Size(360, 640));
            for (Size size : sizes) {
                CameraConfig cameraConfig = CameraConfig.createCameraConfig(cameraInfo, resources.getConfig().getDisplayRotation(), size, resources.getConfig().getFps());
                if (cameraConfig.isSwappedDimensions()) {
                    size = new Size(size.getHeight(), size.getWidth());
                }
                if (cameraConfig.getBestSize().equals(size)) {
                    this.cameraConfig = cameraConfig;
                    break;
                }
            }
        }
        if (this.cameraConfig != null) {
            controller.setCameraConfig(cameraConfig);
            Size cameraSize = cameraConfig.getBestSize();
            if (cameraConfig.isSwappedDimensions()) {
                cameraSize = new Size(cameraConfig.getBestSize().getHeight(), cameraConfig.getBestSize().getWidth());
            }
            // If the surface already matches, setup continues now; otherwise the SurfaceView is
            // resized on its own thread and setup resumes in onSurfaceChanged.
            if (cameraSize.equals(resources.getSize())) {
                if (resources.getCameraController().getDevice() != null) {
                    if (resources.getCameraController().getCurrentCameraInfo().isFrontFacing() == resources.getConfig().isFrontFacing()) {
                        startSession(resources);
                    } else {
                        resources.getCameraController().close(v -> openCamera(resources));
                    }
                } else {
                    openCamera(resources);
                }
            } else {
                resources.getSurfaceView().post(() -> {
                    if (cameraConfig.isSwappedDimensions()) {
                        resources.getSurfaceView().getHolder().setFixedSize(cameraConfig.getBestSize().getHeight(), cameraConfig.getBestSize().getWidth());
                        resources.getSurfaceView().setAspectRatio(new Rational(cameraConfig.getBestSize().getHeight(), cameraConfig.getBestSize().getWidth()));
                    } else {
                        resources.getSurfaceView().getHolder().setFixedSize(cameraConfig.getBestSize().getWidth(), cameraConfig.getBestSize().getHeight());
                        resources.getSurfaceView().setAspectRatio(new Rational(cameraConfig.getBestSize().getWidth(), cameraConfig.getBestSize().getHeight()));
                    }
                });
            }
        } else if (pendingCallback != null) {
            pendingCallback.onComplete(false);
        }
    }

    /**
     * Properties are filled in from the chosen camera before opening. An open failure ends setup
     * with false.
     */
    private void openCamera(@NonNull PreviewResources resources) {
        PreviewUtil.populateProperties(resources, cameraConfig.getCameraInfo(), resources.getConfig());
        resources.getCameraController().open(cameraConfig.getCameraInfo(), resources.getCameraHandler(), camera -> {
            if (camera != null) {
                startSession(resources);
            } else if (pendingCallback != null) {
                pendingCallback.onComplete(false);
            }
        });
    }

    /**
     * Replaces any previous ImageReader, holding at most 2 images. The session's only output is
     * the reader's surface, so display goes through DeepAR rendering onto the SurfaceView at the
     * full surface size.
     */
    private void startSession(@NonNull PreviewResources resources) {
        if (imageReader != null) {
            imageReader.close();
        }
        imageReader = ImageReader.newInstance(cameraConfig.getBestSize().getWidth(), cameraConfig.getBestSize().getHeight(), ImageFormat.YUV_420_888, 2);
        resources.getSessionController().startSession(resources.getCameraController().getDevice(), Collections.singletonList(imageReader.getSurface()), resources.getCameraHandler(), session -> {
            if (session != null) {
                controller.start(resources.getSurfaceView().getHolder().getSurface(), resources.getSize().getWidth(), resources.getSize().getHeight());
                sessionReady = true;
            } else if (pendingCallback != null) {
                pendingCallback.onComplete(false);
            }
        });
    }

    /**
     * The builder targets the ImageReader with the config's FPS range and registers the frame
     * listener once at build time. Capture settings are reapplied on every call. Camera errors are
     * logged only, and callers still move to SHOWING.
     */
    private void startPreviewRequest(@NonNull PreviewResources resources) {
        try {
            if (requestBuilder == null) {
                requestBuilder = resources.getCameraController().getDevice().createCaptureRequest(CameraDevice.TEMPLATE_RECORD);
                requestBuilder.addTarget(imageReader.getSurface());
                requestBuilder.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, cameraConfig.getBestFpsRange());
                imageReader.setOnImageAvailableListener(this, resources.getProcessingHandler());
            }
            PreviewUtil.applyCaptureSettings(requestBuilder, resources.getConfig(), false);
            resources.getSessionController().getSession().setRepeatingRequest(requestBuilder.build(), null, resources.getCameraHandler());
        } catch (CameraAccessException | IllegalStateException e) {
            Timber.e(e);
        }
    }

    @Override
    public void onImageAvailable(ImageReader imageReader) {
        Image image = imageReader.acquireLatestImage();
        if (image != null) {
            try (Image im = image) {
                controller.onImageAvailable(im);
            }
        }
    }

    /**
     * Lifecycle of this state; see the overview for the transitions.
     */
    private enum ARPhase {STARTING, SHOWING, SWITCHING, ENDING}
}
