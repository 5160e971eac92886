/*
 * Idle preview state that tears down the capture session, camera device and shared resources when
 * it is installed. It then starts whichever mode is requested. onStateSet runs stop and afterwards
 * completes the optional constructor callback. start opens the first camera with the requested
 * facing and installs a Photo, AR or Video state, passing on the caller's callback so the result
 * arrives once that state is ready. Other requests are refused at once with false, null or 0,
 * except updatePreview, which just stores the config.
 */
package com.pelvovel.goldcamera.camera.preview;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelvovel.cameraplus.sdk.common.Callback;
import com.pelvovel.cameraplus.sdk.common.ScreenOrientation;
import com.pelvovel.goldcamera.camera.CameraInfo;

import java.io.File;

public class OffPreviewState extends PreviewState {
    /**
     * Set by the first start call; later start calls on the same instance report false, so each
     * instance opens at most one camera.
     */
    private boolean started;
    /**
     * Optional; completed once after teardown in onStateSet and then cleared.
     */
    private Callback<Boolean> pendingCallback;

    public OffPreviewState(@Nullable Callback<Boolean> callback) {
        pendingCallback = callback;
    }

    @Override
    public void changePreviewMode(@NonNull PreviewController controller, @NonNull PreviewResources resources, @NonNull PreviewMode mode, @NonNull Callback<Boolean> callback) {
        callback.onComplete(false);
    }

    @Override
    public void capturePhoto(@NonNull PreviewController controller, @NonNull PreviewResources resources, @NonNull Callback<byte[]> callback) {
        callback.onComplete(null);
    }

    @Override
    public void stopRecording(@NonNull PreviewController controller, @NonNull PreviewResources resources, @NonNull Callback<Long> callback) {
        callback.onComplete(0L);
    }

    @Override
    public void updatePreview(@NonNull PreviewController controller, @NonNull PreviewResources resources, @NonNull PreviewConfig config, @NonNull Callback<Boolean> callback) {
        resources.setConfig(config);
        callback.onComplete(true);
    }

    @Override
    public void onStateSet(@NonNull PreviewController controller, @NonNull PreviewResources resources) {
        super.onStateSet(controller, resources);
        stop(controller, resources, result -> {
            if (pendingCallback != null) {
                pendingCallback.onComplete(result);
                pendingCallback = null;
            }
        });
    }

    @Override
    public void start(@NonNull PreviewController controller, @NonNull PreviewResources resources, @NonNull PreviewMode mode, @NonNull PreviewConfig config, @NonNull Callback<Boolean> callback) {
        if (!started) {
            started = true;
            resources.startThreads();
            CameraInfo cameraInfo = null;
            for (CameraInfo info : resources.getCameraController().getCameraInfoList()) {
                if (info.isFrontFacing() == config.isFrontFacing()) {
                    cameraInfo = info;
                    break;
                }
            }
            if (cameraInfo != null) {
                CameraInfo finalCameraInfo = cameraInfo;
                resources.getCameraController().open(cameraInfo, resources.getCameraHandler(), camera -> {
                    if (camera != null) {
                        resources.setMode(mode);
                        PreviewUtil.populateProperties(resources, finalCameraInfo, config);
                        PreviewState state;
                        if (resources.getMode() == PreviewMode.PHOTO) {
                            state = new PhotoPreviewState(callback);
                        } else if (resources.getMode() == PreviewMode.AR) {
                            state = new ARPreviewState(callback);
                        } else if (resources.getMode() == PreviewMode.VIDEO) {
                            state = new VideoPreviewState(callback);
                        } else {
                            return;
                        }
                        controller.setState(state);
                    } else {
                        callback.onComplete(false);
                    }
                });
            } else {
                callback.onComplete(false);
            }
        } else {
            callback.onComplete(false);
        }
    }

    @Override
    public void startRecording(@NonNull PreviewController controller, @NonNull PreviewResources resources, @NonNull File videoFile, @NonNull File overlayFile, @NonNull ScreenOrientation screenOrientation, @NonNull Callback<Boolean> callback) {
        callback.onComplete(false);
    }

    @Override
    public void stop(@NonNull PreviewController controller, @NonNull PreviewResources resources, @NonNull Callback<Boolean> callback) {
        if (resources.getSessionController().getSession() != null) {
            resources.getSessionController().stopSession(v -> {
                if (resources.getCameraController().getDevice() != null) {
                    resources.getCameraController().close(v2 -> {
                        resources.release();
                        callback.onComplete(true);
                    });
                } else {
                    resources.release();
                    callback.onComplete(true);
                }
            });
        } else if (resources.getCameraController().getDevice() != null) {
            resources.getCameraController().close(v -> {
                resources.release();
                callback.onComplete(true);
            });
        } else {
            resources.release();
            callback.onComplete(true);
        }
    }
}
