/*
 * Serves as the Camera2 session state callback: it keeps the current capture session and turns
 * configure and close events into one-shot callbacks. startSession stores its callback and asks
 * the device for a session with this object as listener. onConfigured stores the session and
 * passes it on, while a failure passes null. stopSession closes the session, and onClosed later
 * runs the stored close callback once. Each onReady event goes to the listener given at
 * construction.
 */
package com.pelvovel.goldcamera.camera.session;

import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraDevice;
import android.os.Handler;
import android.view.Surface;

import androidx.annotation.NonNull;

import com.pelvovel.cameraplus.sdk.common.Callback;

import java.util.List;

import timber.log.Timber;

public class SessionController extends CameraCaptureSession.StateCallback {
    public interface SessionReadyListener {
        void onReady(@NonNull CameraCaptureSession session);
    }

    private CameraCaptureSession session;
    private Callback<CameraCaptureSession> configureCallback;
    private Callback<Void> closeCallback;

    private SessionReadyListener readyListener;

    public SessionController(SessionReadyListener readyListener) {
        this.readyListener = readyListener;
    }

    public CameraCaptureSession getSession() {
        return session;
    }

    @Override
    public void onClosed(@NonNull CameraCaptureSession session) {
        super.onClosed(session);
        Timber.v("Session closed");
        // Clears the field only when the closed session is the current one, so the close of an
        // older session does not drop a newer one.
        if (this.session == session) {
            this.session = null;
        }
        if (closeCallback != null) {
            closeCallback.onComplete(null);
            closeCallback = null;
        }
    }

    @Override
    public void onConfigureFailed(@NonNull CameraCaptureSession session) {
        Timber.v("Session configure failed");
        if (configureCallback != null) {
            // Null tells the caller that configuration failed, the same signal startSession gives
            // when the request throws.
            configureCallback.onComplete(null);
            configureCallback = null;
        }
    }

    @Override
    public void onConfigured(@NonNull CameraCaptureSession session) {
        Timber.v("Session configured");
        this.session = session;
        if (configureCallback != null) {
            configureCallback.onComplete(session);
            configureCallback = null;
        }
    }

    @Override
    public void onReady(@NonNull CameraCaptureSession session) {
        Timber.v("Session ready");
        readyListener.onReady(session);
    }

    public void startSession(CameraDevice device, List<Surface> surfaces, Handler handler, Callback<CameraCaptureSession> callback) {
        this.configureCallback = callback;
        try {
            // The result arrives later on the given handler through onConfigured or
            // onConfigureFailed.
            device.createCaptureSession(surfaces, this, handler);
        } catch (IllegalStateException | CameraAccessException e) {
            Timber.e(e);
            // Cleared so that a later configure event cannot call the same callback a second time.
            configureCallback = null;
            callback.onComplete(null);
        }
    }

    public void stopSession(Callback<Void> callback) {
        if (session != null) {
            closeCallback = callback;
            session.close();
            // The field is cleared at once, so getSession returns null before onClosed arrives.
            // onClosed still runs closeCallback.
            session = null;
        } else {
            // With no session, the callback runs at once on the caller's thread.
            callback.onComplete(null);
        }
    }
}
