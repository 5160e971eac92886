/*
 * Photo-mode state of the preview state machine. It opens a camera session on the preview surface
 * and both image readers, keeps a repeating preview running, passes photo requests to a
 * PhotoCaptureTask, and hands over to the off, video or AR state. Its phase moves from STARTING to
 * SHOWING when the session is ready, and to ENDING when the state is leaving. If a session is live
 * when leaving, the repeating request is stopped first and the switch finishes in onSessionReady;
 * pendingCallback carries the caller's callback across that wait. While a capture runs, preview
 * results and ready events are routed into the task.
 */
package com.pelvovel.goldcamera.camera.preview;

import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.TotalCaptureResult;
import android.util.Rational;
import android.util.Size;

import androidx.annotation.NonNull;

import com.pelvovel.cameraplus.sdk.common.Callback;
import com.pelvovel.cameraplus.sdk.common.ScreenOrientation;
import com.pelvovel.goldcamera.camera.CameraConfig;
import com.pelvovel.goldcamera.camera.FlashState;

import java.io.File;
import java.util.Arrays;

import timber.log.Timber;

public class PhotoPreviewState extends PreviewState {
    /**
     * Created on first use and then reused, so each preview restart only reapplies the current
     * settings to the same request.
     */
    private CaptureRequest.Builder requestBuilder;
    private PreviewPhase phase;
    /**
     * Told true when the preview first shows, or passed to the next state when leaving. It is
     * cleared after the startup report and on a switch error.
     */
    private Callback<Boolean> pendingCallback;

    /**
     * Non-null only while a photo capture is in progress; the task's completion callback clears
     * it.
     */
    private PhotoCaptureTask captureTask;

    public PhotoPreviewState(Callback<Boolean> pendingCallback) {
        this.pendingCallback = pendingCallback;
        this.phase = PreviewPhase.STARTING;
    }

    /**
     * With a live session the switch is deferred: stopRepeating leads to a ready event, and the
     * ENDING branch of onSessionReady builds the next state. Without a session, the next state is
     * built and set here directly.
     */
    private void applyPreviewMode(PreviewController controller, PreviewResources context, Callback<Boolean> callback) {
        try {
            if (context.getSessionController().getSession() != null) {
                pendingCallback = callback;
                context.getSessionController().getSession().stopRepeating();
            } else {
                PreviewState state = null;
                if (context.getMode() == PreviewMode.OFF) {
                    // The off state's own result is ignored, and the caller receives false.
                    state = new OffPreviewState(result -> {
                        if (callback != null) {
                            callback.onComplete(false);
                        }
                    });
                } else if (context.getMode() == PreviewMode.VIDEO) {
                    // Video mode runs with flash forced off; the copying builder keeps every other
                    // setting.
                    context.setConfig(new PreviewConfig.Builder(context.getConfig()).setFlashState(FlashState.OFF).build());
                    state = new VideoPreviewState(callback);
                } else if (context.getMode() == PreviewMode.AR) {
                    state = new ARPreviewState(callback);
                }
                if (state == null) {
                    return;
                }
                controller.setState(state);
            }
        } catch (CameraAccessException | IllegalStateException e) {
            Timber.e(e);
            pendingCallback = null;
            callback.onComplete(false);
        }
    }

    /**
     * All three surfaces are registered so that later requests can target any of them. A null
     * session means setup failed, and the waiting caller gets false. A non-null session is ignored
     * here; the STARTING phase moves forward in onSessionReady instead.
     */
    private void startSession(PreviewResources context) {
        context.getSessionController()
                .startSession(
                        context.getCameraController().getDevice(),
                        Arrays.asList(context.getSurfaceView().getHolder().getSurface(),
                                context.getImageReader().getSurface(),
                                context.getSecondImageReader().getSurface()),
                        context.getCameraHandler(),
                        session -> {
                            if (session == null) {
                                if (pendingCallback != null) {
                                    pendingCallback.onComplete(false);
                                }
                            }
                        });
    }

    /**
     * setRepeatingRequest replaces any earlier repeating request, so calling this after a config
     * change applies the new settings. Errors are only logged.
     */
    private void startRepeatingPreview(PreviewResources context) {
        try {
            if (requestBuilder == null) {
                requestBuilder = context.getCameraController().getDevice()
                        .createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
                requestBuilder.addTarget(context.getSurfaceView().getHolder().getSurface());
            }
            PreviewUtil.applyCaptureSettings(requestBuilder, context.getConfig(), true);
            context.getSessionController().getSession().setRepeatingRequest(requestBuilder.build(), new CameraCaptureSession.CaptureCallback() {
                @Override
                public void onCaptureCompleted(@NonNull CameraCaptureSession session,
                                               @NonNull CaptureRequest request,
                                               @NonNull TotalCaptureResult result) {
                    super.onCaptureCompleted(session, request, result);
                    // Each preview result drives the AE and AF checks of the running capture task.
                    if (captureTask != null) {
                        captureTask.onCaptureCompleted(result);
                    }
                }
            }, context.getCameraHandler());
        } catch (CameraAccessException | IllegalStateException e) {
            Timber.e(e);
        }
    }

    @Override
    public void capturePhoto(PreviewController controller, PreviewResources context, Callback<byte[]> imageCallback) {
        // Photos are taken only in SHOWING; in any other phase the caller receives null at once.
        if (this.phase == PreviewPhase.SHOWING) {
            captureTask = new PhotoCaptureTask(context, imageCallback, voidCallback -> {
                // The task is cleared before the preview restarts, so results from the new
                // repeating request do not reach the finished task.
                captureTask = null;
                startRepeatingPreview(context);
            });
            captureTask.start();
        } else {
            imageCallback.onComplete(null);
        }
    }

    @Override
    public void changePreviewMode(PreviewController controller,
                                  PreviewResources context,
                                  PreviewMode mode,
                                  Callback<Boolean> callback) {
        boolean result = false;
        // In SHOWING, PHOTO is a no-op reported as true, and any other mode starts leaving. In
        // other phases only OFF is accepted; any other mode reports false and leaves the stored
        // mode unchanged.
        if (phase == PreviewPhase.SHOWING) {
            context.setMode(mode);
            if (mode != PreviewMode.PHOTO) {
                phase = PreviewPhase.ENDING;
                applyPreviewMode(controller, context, callback);
                return;
            }
            result = true;
        } else {
            if (mode == PreviewMode.OFF) {
                context.setMode(mode);
                phase = PreviewPhase.ENDING;
                applyPreviewMode(controller, context, callback);
                return;
            }
        }
        callback.onComplete(result);
    }

    @Override
    public void onSessionReady(PreviewController controller, PreviewResources context, CameraCaptureSession session) {
        super.onSessionReady(controller, context, session);
        // First ready event after the session opens: show the preview and report success once.
        if (phase == PreviewPhase.STARTING) {
            phase = PreviewPhase.SHOWING;
            startRepeatingPreview(context);
            if (pendingCallback != null) {
                pendingCallback.onComplete(true);
                pendingCallback = null;
            }
        } else if (phase == PreviewPhase.ENDING) {
            PreviewState state = null;
            if (context.getMode() == PreviewMode.OFF) {
                state = new OffPreviewState(result -> {
                    if (pendingCallback != null) {
                        pendingCallback.onComplete(false);
                    }
                });
            } else if (context.getMode() == PreviewMode.VIDEO) {
                context.setConfig(new PreviewConfig.Builder(context.getConfig()).setFlashState(FlashState.OFF).build());
                state = new VideoPreviewState(pendingCallback);
            } else if (context.getMode() == PreviewMode.AR) {
                state = new ARPreviewState(pendingCallback);
            }
            if (state == null) {
                return;
            }
            controller.setState(state);
        } else if (captureTask != null) {
            captureTask.onSessionReady();
        }
    }

    @Override
    public void onStateSet(PreviewController controller, PreviewResources context) {
        super.onStateSet(controller, context);
        // With no session, the session is opened only once the surface matches the best size from
        // the video config. Otherwise the surface is resized on the UI thread, and
        // onSurfaceChanged opens the session when the new size arrives. If a session is already
        // open, the preview is shown at once.
        if (context.getSessionController().getSession() == null) {
            CameraConfig config = context.getVideoConfig();
            if (config.getBestSize().equals(context.getSize())) {
                startSession(context);
            } else {
                context.getSurfaceView().post(() -> {
                    context.getSurfaceView().getHolder().setFixedSize(
                            config.getBestSize().getWidth(), config.getBestSize().getHeight());
                    // With swapped dimensions the aspect ratio is height over width; for example,
                    // a 1920x1080 best size gives 1080/1920.
                    boolean swappedDimensions = config.isSwappedDimensions();
                    context.getSurfaceView().setAspectRatio(
                            swappedDimensions
                                    ? new Rational(config.getBestSize().getHeight(),
                                    config.getBestSize().getWidth())
                                    : new Rational(config.getBestSize().getWidth(),
                                    config.getBestSize().getHeight()));
                });
            }
        } else {
            phase = PreviewPhase.SHOWING;
            startRepeatingPreview(context);
            if (pendingCallback != null) {
                pendingCallback.onComplete(true);
                pendingCallback = null;
            }
        }
    }

    @Override
    public void onSurfaceChanged(PreviewController controller, PreviewResources context, Size size) {
        super.onSurfaceChanged(controller, context, size);
        // Only STARTING reacts here; a resize after the preview is showing does not reopen the
        // session.
        if (phase == PreviewPhase.STARTING) {
            CameraConfig config = context.getVideoConfig();
            if (size.equals(config.getBestSize())) {
                startSession(context);
            }
        }
    }

    @Override
    public void start(PreviewController controller,
                      PreviewResources context,
                      PreviewMode mode,
                      PreviewConfig config,
                      Callback<Boolean> callback) {
        // This state already satisfies a start request. It reports false only while ENDING and
        // ignores the given mode and config.
        callback.onComplete(phase != PreviewPhase.ENDING);
    }

    @Override
    public void startRecording(PreviewController controller,
                               PreviewResources context,
                               File videoFile,
                               File overlayFile,
                               ScreenOrientation screenOrientation,
                               Callback<Boolean> callback) {
        // Photo mode cannot record, so the request is refused.
        callback.onComplete(false);
    }

    @Override
    public void stop(PreviewController controller, PreviewResources context, Callback<Boolean> callback) {
        // Stopping goes through the OFF mode change. If the state is already ENDING, the stop is
        // reported as done.
        if (phase != PreviewPhase.ENDING) {
            changePreviewMode(controller, context, PreviewMode.OFF, callback);
        } else {
            callback.onComplete(true);
        }
    }

    @Override
    public void stopRecording(PreviewController controller, PreviewResources context, Callback<Long> callback) {
        // No recording runs in photo mode, so the reported duration is 0.
        callback.onComplete(0L);
    }

    @Override
    public void updatePreview(PreviewController controller,
                              PreviewResources context,
                              PreviewConfig config,
                              Callback<Boolean> callback) {
        boolean result = false;
        // A change of camera facing needs a new session, so the state switches to off, and the off
        // state's callback restarts photo mode with the new config. Other changes are applied to
        // the running repeating request. Outside SHOWING the update is refused with false and the
        // config is not stored.
        if (phase == PreviewPhase.SHOWING) {
            if (config.isFrontFacing() != context.getConfig().isFrontFacing()) {
                phase = PreviewPhase.ENDING;
                controller.setState(new OffPreviewState(intentCallback -> {
                    controller.start(PreviewMode.PHOTO, config, callback);
                }));
                return;
            }
            result = true;
            context.setConfig(config);
            startRepeatingPreview(context);
        }
        callback.onComplete(result);
    }

    private enum PreviewPhase {
        STARTING, SHOWING, ENDING
    }
}
