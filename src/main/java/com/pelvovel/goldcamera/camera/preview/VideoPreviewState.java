/*
 * Runs the preview in video mode as a small state machine over Phase. The phases are STARTING
 * until a session is open, SHOWING while the repeating record request runs, SWITCHING while the
 * camera is swapped during a recording, and ENDING once the state is being left. A session opens
 * either at once or after the surface has been resized to the best video size. onSessionReady then
 * starts the request and completes pendingCallback, the single callback carried across these
 * asynchronous steps. YUV frames from the second image reader are handed to the active
 * VideoRecordTask.
 */
package com.pelvovel.goldcamera.camera.preview;

import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CaptureRequest;
import android.media.Image;
import android.media.ImageReader;
import android.util.Rational;
import android.util.Size;
import android.view.Surface;

import com.pelvovel.cameraplus.sdk.common.Callback;
import com.pelvovel.cameraplus.sdk.common.ScreenOrientation;
import com.pelvovel.goldcamera.camera.CameraConfig;
import com.pelvovel.goldcamera.camera.CameraInfo;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import timber.log.Timber;

public class VideoPreviewState extends PreviewState implements ImageReader.OnImageAvailableListener {

    /**
     * Set by the constructor, stopPreview and the mid-recording camera switch. It is completed
     * later from onSessionReady or openSession, or passed on to the next state.
     */
    private Callback<Boolean> pendingCallback;
    /**
     * Set true only by a successful openSession. While SWITCHING, onSessionReady does nothing
     * until it is true.
     */
    private boolean sessionReady;

    /**
     * Null when not recording. The task's completion callback clears it.
     */
    private VideoRecordTask recordTask;
    /**
     * Built once per camera device by startPreviewRequest, and reset to null when the device
     * changes.
     */
    private CaptureRequest.Builder captureBuilder;

    private Phase phase;

    public VideoPreviewState(Callback<Boolean> callback) {
        this.pendingCallback = callback;
        phase = Phase.STARTING;
    }

    @Override
    public void start(PreviewController controller, PreviewResources resources, PreviewMode mode, PreviewConfig config, Callback<Boolean> callback) {
        // Video preview is already running or starting, so this only reports whether the state is
        // still usable.
        boolean valid = phase != Phase.ENDING;
        callback.onComplete(valid);
    }

    @Override
    public void capturePhoto(PreviewController controller, PreviewResources resources, Callback<byte[]> callback) {
        // This state takes no photos, so the callback always gets null.
        callback.onComplete(null);
    }

    @Override
    public void startRecording(PreviewController controller, PreviewResources resources, File videoFile, File overlayFile, ScreenOrientation screenOrientation, Callback<Boolean> callback) {
        // Only one recording at a time, and only once the preview is SHOWING.
        if (phase != Phase.SHOWING || recordTask != null) {
            callback.onComplete(false);
        } else {
            recordTask = new VideoRecordTask(resources, videoFile, overlayFile, screenOrientation, callback, (action) -> recordTask = null);
            recordTask.start();
        }
    }

    @Override
    public void stopRecording(PreviewController controller, PreviewResources resources, Callback<Long> callback) {
        // With no task, or one already stopping, the callback gets 0.
        if (recordTask == null || recordTask.isStopping()) {
            callback.onComplete(0L);
        } else {
            recordTask.stop(callback);
        }
    }

    @Override
    public void stop(PreviewController controller, PreviewResources resources, Callback<Boolean> callback) {
        // Mode OFF tells the ENDING branch of onSessionReady to move to the off state. A running
        // recording is stopped first, and the preview is stopped from its completion. A repeated
        // stop call just reports true.
        if (phase != Phase.ENDING) {
            resources.setMode(PreviewMode.OFF);
            phase = Phase.ENDING;
            if (recordTask == null || recordTask.isStopping()) {
                stopPreview(controller, resources, callback);
            } else {
                recordTask.stop((action) -> {
                    stopPreview(controller, resources, callback);
                    recordTask = null;
                });
            }
        } else {
            callback.onComplete(true);
        }
    }

    /**
     * The callback is stored before stopRepeating so the ENDING branch of onSessionReady can
     * complete it later. If stopRepeating throws, it is cleared and false is reported. Without a
     * session the off state is set directly, and its completion restarts the controller unless the
     * stored mode is OFF.
     */
    private void stopPreview(PreviewController controller, PreviewResources resources, Callback<Boolean> callback) {
        if (resources.getSessionController().getSession() != null) {
            try {
                pendingCallback = callback;
                resources.getSessionController().getSession().stopRepeating();
            } catch (CameraAccessException | IllegalStateException ex) {
                Timber.e(ex);
                pendingCallback = null;
                callback.onComplete(false);
            }
        } else {
            controller.setState(new OffPreviewState((action) -> {
                if (resources.getMode() == PreviewMode.OFF) {
                    if (callback != null) {
                        callback.onComplete(true);
                    }
                } else {
                    controller.start(resources.getMode(), resources.getConfig(), callback);
                }
            }));
        }
    }

    @Override
    public void changePreviewMode(PreviewController controller, PreviewResources resources, PreviewMode mode, Callback<Boolean> callback) {
        boolean valid = false;
        // Mode changes are only accepted while SHOWING. Staying in VIDEO just reports true. Any
        // other mode is stored for onSessionReady to choose the next state from, and the preview
        // is stopped the same way as in stop.
        if (phase == Phase.SHOWING) {
            resources.setMode(mode);
            if (mode != PreviewMode.VIDEO) {
                phase = Phase.ENDING;
                if (recordTask == null || recordTask.isStopping()) {
                    stopPreview(controller, resources, callback);
                } else {
                    recordTask.stop((action) -> {
                        stopPreview(controller, resources, callback);
                        recordTask = null;
                    });
                }
                return;
            }
            valid = true;
        }
        callback.onComplete(valid);
    }

    @Override
    public void updatePreview(PreviewController controller, PreviewResources resources, PreviewConfig config, Callback<Boolean> callback) {
        boolean valid = false;
        if (phase == Phase.SHOWING) {
            valid = true;
            // Changing camera facing without a recording tears this state down through the off
            // state and restarts video with the new config.
            if (config.isFrontFacing() != resources.getConfig().isFrontFacing()) {
                if (this.recordTask == null) {
                    phase = Phase.ENDING;
                    controller.setState(new OffPreviewState((action) -> {
                        controller.start(PreviewMode.VIDEO, config, callback);
                    }));
                    return;
                } else {
                    // With a recording, the task is paused and the camera swapped under it.
                    // sessionReady and captureBuilder are reset so that a ready event from the old
                    // session cannot resume the recording, and the request is rebuilt for the new
                    // device.
                    phase = Phase.SWITCHING;
                    pendingCallback = callback;
                    sessionReady = false;
                    resources.setConfig(config);
                    captureBuilder = null;
                    // On the processing handler: stop the session, close the camera, then open the
                    // first camera whose facing matches the config.
                    resources.getProcessingHandler().post(() -> {
                        recordTask.pause();
                        resources.getSessionController().stopSession((sessionStopped) -> {
                            resources.getCameraController().close((action) -> {
                                CameraInfo oppositeCameraInfo = null;
                                for (CameraInfo cameraInfo : resources.getCameraController().getCameraInfoList()) {
                                    if (cameraInfo.isFrontFacing() == config.isFrontFacing()) {
                                        oppositeCameraInfo = cameraInfo;
                                        break;
                                    }
                                }
                                if (oppositeCameraInfo != null) {
                                    CameraInfo selectedCameraInfo = oppositeCameraInfo;
                                    resources.getCameraController().open(oppositeCameraInfo, resources.getCameraHandler(), (device) -> {
                                        if (device != null) {
                                            // Refreshing the properties may replace the image
                                            // readers to fit the new camera's sizes before the
                                            // session is opened on their surfaces.
                                            PreviewUtil.populateProperties(resources, selectedCameraInfo, config);
                                            CameraConfig videoConfig = resources.getVideoConfig();
                                            // If the surface already has the best video size, the
                                            // session opens now. Otherwise the surface is resized
                                            // on the view's thread, and onSurfaceChanged opens the
                                            // session once that size arrives.
                                            if (videoConfig.getBestSize().equals(resources.getSize())) {
                                                openSession(resources);
                                            } else {
                                                resources.getSurfaceView().post(() -> {
                                                    resources.getSurfaceView().getHolder().setFixedSize(videoConfig.getBestSize().getWidth(), videoConfig.getBestSize().getHeight());
                                                    boolean rotated = videoConfig.isSwappedDimensions();
                                                    // Swapped dimensions flip the ratio, e.g. a
                                                    // 1920x1080 best size gives 1080:1920.
                                                    resources.getSurfaceView().setAspectRatio(rotated
                                                            ? new Rational(videoConfig.getBestSize().getHeight(), videoConfig.getBestSize().getWidth())
                                                            : new Rational(videoConfig.getBestSize().getWidth(), videoConfig.getBestSize().getHeight()));
                                                });
                                            }
                                        } else {
                                            // Opening the new camera failed, so false is reported
                                            // and the paused recording is stopped.
                                            pendingCallback = null;
                                            callback.onComplete(false);
                                            recordTask.stop((action1) -> {

                                            });
                                        }
                                    });
                                } else {
                                    pendingCallback = null;
                                    callback.onComplete(false);
                                    recordTask.stop((action1) -> {

                                    });
                                }
                            });
                        });
                    });
                    return;
                }
            } else {
                // Same facing: the new settings are applied to the running repeating request and
                // the call reports true at once.
                resources.setConfig(config);
                startPreviewRequest(resources);
            }
        }
        callback.onComplete(valid);
    }

    private void openSession(PreviewResources resources) {
        // The session gets three surfaces (preview, JPEG reader and YUV reader), although the
        // record request targets only two of them.
        List<Surface> surfaces = Arrays.asList(resources.getSurfaceView().getHolder().getSurface(), resources.getImageReader().getSurface(), resources.getSecondImageReader().getSurface());
        resources.getSessionController().startSession(resources.getCameraController().getDevice(), surfaces, resources.getCameraHandler(), (session) -> {
            if (session != null) {
                // Success only marks the session ready, and the request itself starts in
                // onSessionReady. Failure reports false to the pending callback if there is one.
                sessionReady = true;
            } else {
                if (pendingCallback != null) {
                    pendingCallback.onComplete(false);
                }
            }
        });
    }

    private void startPreviewRequest(PreviewResources resources) {
        try {
            // The builder uses the record template and targets the preview and the YUV reader. The
            // listener is attached here so that frames reach onImageAvailable.
            if (captureBuilder == null) {
                captureBuilder = resources.getCameraController().getDevice().createCaptureRequest(CameraDevice.TEMPLATE_RECORD);
                captureBuilder.addTarget(resources.getSurfaceView().getHolder().getSurface());
                captureBuilder.addTarget(resources.getSecondImageReader().getSurface());
                captureBuilder.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, resources.getVideoConfig().getBestFpsRange());
                resources.getSecondImageReader().setOnImageAvailableListener(this, resources.getProcessingHandler());
            }
            // photoMode is false, so flash ON becomes the torch. Camera errors here are only
            // logged.
            PreviewUtil.applyCaptureSettings(captureBuilder, resources.getConfig(), false);
            resources.getSessionController().getSession().setRepeatingRequest(captureBuilder.build(), null, resources.getCameraHandler());
        } catch (CameraAccessException | IllegalStateException ex) {
            Timber.e(ex);
        }
    }

    @Override
    public void onImageAvailable(ImageReader imageReader) {
        // acquireLatestImage drops older queued frames. try-with-resources closes the image after
        // the hand-off, so the image is valid only during recordTask.onImageAvailable. With no
        // task, the frame is simply released.
        try (Image image = imageReader.acquireLatestImage()) {
            if (recordTask != null && image != null) {
                recordTask.onImageAvailable(image);
            }
        }
    }

    @Override
    public void onStateSet(PreviewController controller, PreviewResources resources) {
        super.onStateSet(controller, resources);
        // No session yet means a fresh start. An existing session is reused at once, and the state
        // goes straight to SHOWING.
        if (resources.getSessionController().getSession() == null) {
            CameraConfig videoConfig = resources.getVideoConfig();
            if (videoConfig.getBestSize().equals(resources.getSize())) {
                openSession(resources);
            } else {
                resources.getSurfaceView().post(() -> {
                    resources.getSurfaceView().getHolder().setFixedSize(videoConfig.getBestSize().getWidth(), videoConfig.getBestSize().getHeight());
                    boolean rotated = videoConfig.isSwappedDimensions();
                    resources.getSurfaceView().setAspectRatio(rotated
                            ? new Rational(videoConfig.getBestSize().getHeight(), videoConfig.getBestSize().getWidth())
                            : new Rational(videoConfig.getBestSize().getWidth(), videoConfig.getBestSize().getHeight()));
                });
            }
        } else {
            phase = Phase.SHOWING;
            startPreviewRequest(resources);
            if (pendingCallback != null) {
                pendingCallback.onComplete(true);
                pendingCallback = null;
            }
        }
    }

    @Override
    public void onSurfaceChanged(PreviewController controller, PreviewResources resources, Size size) {
        super.onSurfaceChanged(controller, resources, size);
        // Only the phases waiting for a session react here, and only once the surface reaches the
        // best video size.
        if (phase == Phase.STARTING || phase == Phase.SWITCHING) {
            CameraConfig videoConfig = resources.getVideoConfig();
            if (size.equals(videoConfig.getBestSize())) {
                openSession(resources);
            }
        }
    }

    @Override
    public void onSessionReady(PreviewController controller, PreviewResources resources, CameraCaptureSession session) {
        super.onSessionReady(controller, resources, session);
        boolean valid = true;
        // First ready event: start the record request, move to SHOWING and complete the start
        // callback.
        if (phase == Phase.STARTING) {
            startPreviewRequest(resources);
            if (phase == Phase.SWITCHING) {
                recordTask.resume();
                resources.getSecondImageReader().setOnImageAvailableListener(this, resources.getProcessingHandler());
            }
            phase = Phase.SHOWING;
            if (pendingCallback == null) {
                return;
            }
        } else if (phase == Phase.SWITCHING && sessionReady) {
            startPreviewRequest(resources);
            recordTask.resume();
            resources.getSecondImageReader().setOnImageAvailableListener(this, resources.getProcessingHandler());
            phase = Phase.SHOWING;
            if (pendingCallback == null) {
                return;
            }
        } else if (phase == Phase.ENDING) {
            PreviewState nextState;
            if (resources.getMode() == PreviewMode.OFF) {
                nextState = new OffPreviewState((action) -> {
                    if (pendingCallback != null) {
                        pendingCallback.onComplete(true);
                    }
                });
            } else if (resources.getMode() == PreviewMode.PHOTO) {
                // The torch from video is turned off and exposure reset before the photo state
                // takes over.
                try {
                    captureBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF);
                    captureBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
                    resources.getSessionController().getSession().setRepeatingRequest(captureBuilder.build(), null, resources.getCameraHandler());
                } catch (CameraAccessException | IllegalStateException cameraAccessException) {
                    Timber.e(cameraAccessException);
                }
                // The pending callback is passed on to the next state.
                nextState = new PhotoPreviewState(pendingCallback);
            } else if (resources.getMode() == PreviewMode.AR) {
                nextState = new ARPreviewState(pendingCallback);
            } else {
                // Any other stored mode, such as VIDEO, leaves the state unchanged.
                return;
            }
            controller.setState(nextState);
            return;
        } else {
            return;
        }
        // Reached only from STARTING or SWITCHING with a pending callback, and valid is always
        // true here.
        pendingCallback.onComplete(valid);
        pendingCallback = null;
    }

    private enum Phase {
        STARTING, SHOWING, SWITCHING, ENDING
    }
}
