/*
 * Runs one still-photo capture on a preview session that is already running, as a small state
 * machine. It sends an AE precapture trigger, waits for auto-exposure to settle, optionally runs
 * an autofocus trigger, and then sends a single still request into the image reader. The owner
 * drives its progress: it forwards every repeating-preview result to onCaptureCompleted and every
 * session-ready event to onSessionReady, and stopping the repeating request is what brings the
 * ready event that starts the still capture. Image bytes arrive on the processing handler and go
 * to the image callback. The completion callback fires once AF and AE are released, so the owner
 * can resume the preview; on a camera access error both callbacks receive null.
 */
package com.pelvovel.goldcamera.camera.preview;

import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.media.Image;
import android.media.ImageReader;
import android.os.Build;

import androidx.annotation.NonNull;

import com.pelvovel.cameraplus.sdk.common.Callback;
import com.pelvovel.goldcamera.camera.FlashState;

import java.nio.ByteBuffer;

import timber.log.Timber;

/**
 * Each instance handles a single capture: start acts only from IDLE, and no path sets the state
 * back to IDLE.
 */
public class PhotoCaptureTask implements ImageReader.OnImageAvailableListener {
    private PreviewResources context;
    /**
     * Written from camera-handler callbacks and read as results arrive. It moves from IDLE to
     * STARTING_PRECAPTURE, WAITING_PRECAPTURE and WAITING_NON_PRECAPTURE, optionally through
     * WAITING_FOCUS and FOCUSING, then to LOCKED and DONE.
     */
    private CaptureState state;
    private Callback<byte[]> imageCallback;
    private Callback<Void> completeCallback;
    /**
     * Wall-clock milliseconds at which the precapture frame started. A value of 0 means the clock
     * has not started yet or the 10-second timeout has already fired, and in both cases the
     * timeout checks are skipped.
     */
    private long startTime;

    public PhotoCaptureTask(PreviewResources context,
                            Callback<byte[]> imageCallback,
                            Callback<Void> completeCallback) {
        this.context = context;
        this.imageCallback = imageCallback;
        this.completeCallback = completeCallback;
        this.state = CaptureState.IDLE;
    }

    /**
     * Sends a still-template request that targets only the image reader, so its frame reaches
     * onImageAvailable. After that request completes, a preview-template request cancels the AF
     * trigger, and on newer APIs also the precapture trigger. completeCallback is told only once
     * that second request has finished.
     */
    private void captureStillImage() {
        try {
            CaptureRequest.Builder builder = context.getCameraController().getDevice()
                    .createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
            builder.addTarget(context.getImageReader().getSurface());
            PreviewUtil.applyCaptureSettings(builder, context.getConfig(), true);

            // Flash is set to fire for this single request only when the flash state is ON; other
            // flash states add nothing here.
            if (context.getConfig().getFlashState() == FlashState.ON) {
                builder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_SINGLE);
            }
            context.getSessionController().getSession().capture(
                    builder.build(),
                    new CameraCaptureSession.CaptureCallback() {
                        @Override
                        public void onCaptureCompleted(@NonNull CameraCaptureSession session,
                                                       @NonNull CaptureRequest request,
                                                       @NonNull TotalCaptureResult result) {
                            super.onCaptureCompleted(session, request, result);
                            try {
                                CaptureRequest.Builder builder = context.getCameraController().getDevice()
                                        .createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
                                // The unlock request targets only the preview surface, so it
                                // produces no second image in the reader.
                                builder.addTarget(context.getSurfaceView().getHolder().getSurface());
                                // Use the same AE and AF modes as the preview.
                                PreviewUtil.applyCaptureSettings(builder, context.getConfig(), true);
                                // Cancelling the AF trigger releases the focus lock taken by the
                                // earlier trigger, so the resumed preview can refocus.
                                builder.set(CaptureRequest.CONTROL_AF_TRIGGER,
                                        CameraMetadata.CONTROL_AF_TRIGGER_CANCEL);

                                // On API 23 and above, unlock the AE as well as the AF.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                    builder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER,
                                            CameraMetadata.CONTROL_AE_PRECAPTURE_TRIGGER_CANCEL);
                                }

                                context.getSessionController().getSession()
                                        .capture(builder.build(), new CameraCaptureSession.CaptureCallback() {
                                            @Override
                                            public void onCaptureCompleted(@NonNull CameraCaptureSession session,
                                                                           @NonNull CaptureRequest request,
                                                                           @NonNull TotalCaptureResult result) {
                                                super.onCaptureCompleted(session, request, result);
                                                // The owner restarts its repeating preview from this
                                                // callback, so the restart happens only after AF and
                                                // AE are unlocked.
                                                completeCallback.onComplete(null);
                                            }
                                        }, context.getCameraHandler());
                            } catch (CameraAccessException e) {
                                // If the unlock request cannot be sent, the task still completes
                                // so the preview restarts. The image callback is not called here
                                // because the still request was already sent.
                                Timber.e(e);
                                completeCallback.onComplete(null);
                            }
                        }
                    }, null
            );
        } catch (CameraAccessException e) {
            // The failure happened before any still request went out, so both callbacks get null
            // and neither caller is left waiting for an image.
            Timber.e(e);
            completeCallback.onComplete(null);
            imageCallback.onComplete(null);
        }
    }

    /**
     * Called for each preview result while the task waits on auto-exposure. A null AE state counts
     * as settled, so a device that does not report AE moves straight on. Example: if the
     * precapture started at 1000 ms and a result arrives at 11001 ms, the elapsed time is 10001,
     * which is over 10000, so the task locks and captures with whatever exposure it has.
     */
    private void handleAeState(Integer aeState) {
        if (startTime > 0) {
            long elapsedTime = System.currentTimeMillis() - startTime;
            if (elapsedTime > 10000) {
                // Clearing startTime makes the timeout fire only once; every later check skips
                // this block.
                startTime = 0;
                state = CaptureState.LOCKED;
                stopRepeatingPreview();
                return;
            }
        }
        if (state == CaptureState.WAITING_PRECAPTURE) {
            // First phase: wait until AE reports it is in precapture, or is already converged or
            // needs flash, which shows the trigger was seen.
            if (aeState == null || aeState == CaptureRequest.CONTROL_AE_STATE_PRECAPTURE
                    || aeState == CaptureRequest.CONTROL_AE_STATE_FLASH_REQUIRED
                    || aeState == CaptureRequest.CONTROL_AE_STATE_CONVERGED) {
                state = CaptureState.WAITING_NON_PRECAPTURE;
            }
        } else if (state == CaptureState.WAITING_NON_PRECAPTURE) {
            // Second phase: wait until AE leaves the precapture state, which means metering has
            // finished.
            if (aeState == null || aeState != CaptureRequest.CONTROL_AE_STATE_PRECAPTURE) {
                // With no metering rectangle, an autofocus pass runs first. With one set, the task
                // locks at once without an AF trigger.
                if (context.getConfig().getMeteringRectangle() == null) {
                    state = CaptureState.WAITING_FOCUS;
                    triggerAutofocus();
                } else {
                    state = CaptureState.LOCKED;
                    stopRepeatingPreview();
                }
            }
        }
    }

    /**
     * Stopping the repeating request is what moves the capture forward: the session reports ready,
     * the owner calls onSessionReady, and the LOCKED state turns into the still capture. If there
     * is no session or the call fails, both callbacks get null and no capture follows.
     */
    private void stopRepeatingPreview() {
        if(context.getSessionController().getSession() != null) {
            try {
                context.getSessionController().getSession().stopRepeating();
            } catch (CameraAccessException e) {
                Timber.e(e);
                completeCallback.onComplete(null);
                imageCallback.onComplete(null);
            }
        } else {
            Timber.e("startCapture failed. Session already closed.");
            completeCallback.onComplete(null);
            imageCallback.onComplete(null);
        }
    }

    /**
     * FOCUSED_LOCKED and NOT_FOCUSED_LOCKED both count as done, so a failed focus still leads to a
     * capture. INACTIVE also counts as done. A null AF state never counts, so in that case only
     * the timeout ends focusing.
     */
    private void handleAfState(Integer afState) {
        boolean focused = false;
        if (afState != null) {
            focused = (afState == CaptureRequest.CONTROL_AF_STATE_INACTIVE
                    || afState == CaptureRequest.CONTROL_AF_STATE_FOCUSED_LOCKED
                    || afState == CaptureRequest.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED);
        }
        // The 10-second limit is measured from the precapture start, not from the AF trigger, so
        // it bounds the whole sequence.
        if (startTime > 0) {
            long elapsedTime = System.currentTimeMillis() - startTime;
            if (elapsedTime > 10000) {
                focused = true;
                startTime = 0;
            }
        }
        if (focused) {
            state = CaptureState.LOCKED;
            stopRepeatingPreview();
        }
    }

    /**
     * Sends one AF-trigger request on the preview surface. The state becomes FOCUSING only when
     * the camera starts that frame, so results that arrive earlier, while the state is
     * WAITING_FOCUS, are ignored.
     */
    private void triggerAutofocus() {
        try {
            CaptureRequest.Builder builder = context.getCameraController().getDevice().createCaptureRequest(
                    CameraDevice.TEMPLATE_PREVIEW);
            builder.addTarget(context.getSurfaceView().getHolder().getSurface());
            PreviewUtil.applyCaptureSettings(builder, context.getConfig(), true);
            builder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_START);

            context.getSessionController().getSession().capture(
                    builder.build(),
                    new CameraCaptureSession.CaptureCallback() {
                        @Override
                        public void onCaptureStarted(@NonNull CameraCaptureSession session,
                                                     @NonNull CaptureRequest request,
                                                     long timestamp,
                                                     long frameNumber) {
                            super.onCaptureStarted(session, request, timestamp, frameNumber);
                            state = CaptureState.FOCUSING;
                        }
                    },
                    context.getCameraHandler()
            );
        } catch (CameraAccessException e) {
            Timber.e(e);
            completeCallback.onComplete(null);
            imageCallback.onComplete(null);
        }
    }

    /**
     * Receives every repeating-preview result from the owner. Results are ignored in IDLE,
     * STARTING_PRECAPTURE, WAITING_FOCUS, LOCKED and DONE, so no phase reacts to frames produced
     * before its trigger request started.
     */
    public void onCaptureCompleted(TotalCaptureResult result) {
        Integer afState = result.get(CaptureResult.CONTROL_AF_STATE);
        Integer aeState = result.get(CaptureResult.CONTROL_AE_STATE);

        if (state == CaptureState.WAITING_PRECAPTURE || state == CaptureState.WAITING_NON_PRECAPTURE) {
            handleAeState(aeState);
        } else if (state == CaptureState.FOCUSING) {
            handleAfState(afState);
        }
    }

    @Override
    public void onImageAvailable(ImageReader reader) {
        byte[] bytes;
        try (Image image = reader.acquireNextImage()) {
            ByteBuffer buffer = image.getPlanes()[0].getBuffer();
            bytes = new byte[buffer.remaining()];
            buffer.get(bytes);
        }
        imageCallback.onComplete(bytes);
    }

    /**
     * Ready events also arrive at other times, so only LOCKED starts the still capture. Moving to
     * DONE first stops a second ready event from capturing again.
     */
    public void onSessionReady() {
        if (state == CaptureState.LOCKED) {
            state = CaptureState.DONE;
            captureStillImage();
        }
    }

    public void start() {
        // Registering the image listener before the trigger request ensures the later still frame
        // has a consumer.
        if (state == CaptureState.IDLE) {
            state = CaptureState.STARTING_PRECAPTURE;
            context.getImageReader().setOnImageAvailableListener(this, context.getProcessingHandler());
            try {
                // This is how to tell the camera to trigger.
                CaptureRequest.Builder builder = context.getCameraController().getDevice()
                        .createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
                builder.addTarget(context.getSurfaceView().getHolder().getSurface());
                PreviewUtil.applyCaptureSettings(builder, context.getConfig(), true);

                // A single non-repeating request carries the precapture trigger. The repeating
                // preview keeps running and supplies the results that handleAeState checks.
                builder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER,
                        CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER_START);

                context.getSessionController().getSession().capture(
                        builder.build(),
                        new CameraCaptureSession.CaptureCallback() {
                            @Override
                            public void onCaptureStarted(@NonNull CameraCaptureSession session,
                                                         @NonNull CaptureRequest request,
                                                         long timestamp,
                                                         long frameNumber) {
                                super.onCaptureStarted(session, request, timestamp, frameNumber);
                                // The wait state and the timeout clock begin when the trigger
                                // frame starts, not when the request is queued.
                                state = CaptureState.WAITING_PRECAPTURE;
                                startTime = System.currentTimeMillis();
                            }
                        }, context.getCameraHandler()
                );
            } catch (CameraAccessException e) {
                Timber.e(e);
                completeCallback.onComplete(null);
                imageCallback.onComplete(null);
            }
        }
    }

    /**
     * STARTING_PRECAPTURE and WAITING_FOCUS cover the time a trigger request is queued but not yet
     * started. DONE marks the still request as sent.
     */
    private enum CaptureState {
        IDLE, STARTING_PRECAPTURE, WAITING_PRECAPTURE, WAITING_NON_PRECAPTURE, WAITING_FOCUS, FOCUSING, LOCKED, DONE
    }
}
