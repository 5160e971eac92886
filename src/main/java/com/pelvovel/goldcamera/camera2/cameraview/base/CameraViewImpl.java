/*
 * Sets the contract a camera back end fills for the view: opening and closing, facing, aspect
 * ratio, flash, focus, zoom, pictures, recording, effects, modes and HDR. Accessors expose both
 * camera2 objects (faces, characteristics) and the older Camera with its Parameters, so every back
 * end answers for both. Events such as an opened camera or a taken picture are reported through
 * the Callback, not through return values. The preview comes from the PreviewImpl given at
 * construction, and getView hands out that preview's view.
 */
package com.pelvovel.goldcamera.camera2.cameraview.base;

import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.params.Face;
import android.view.View;

import com.pelvovel.goldcamera.components.DrawingView;

import java.util.Set;

/**
 * A camera back end of CameraView. It reports its events to mCallback and shows its preview on
 * mPreview.
 */
public abstract class CameraViewImpl {

    /**
     * The events a back end reports to its owner; onPictureTaken carries the captured image bytes.
     */
    public interface Callback {
        void onCameraOpened();

        void onCameraClosed();

        void onCameraError();

        void onPictureTaken(byte[] data);

        void onPreviewStarted();
    }

    protected final Callback mCallback;
    protected final PreviewImpl mPreview;

    /**
     * Both are stored as given, with no null check; getView dereferences mPreview, so a null
     * preview throws there.
     */
    public CameraViewImpl(Callback callback, PreviewImpl preview) {
        mCallback = callback;
        mPreview = preview;
    }

    public View getView() {
        return mPreview.getView();
    }

    /**
     * @return false when the camera could not be started.
     */
    public abstract boolean start();

    public abstract void stop();

    public abstract boolean isCameraOpened();

    public abstract boolean isCamera2Supported();

    public abstract void setFacing(int facing);

    public abstract int getFacing();

    public abstract Set<AspectRatio> getSupportedAspectRatios();

    /**
     * @return true when the ratio was taken and the view needs a new layout.
     */
    public abstract boolean setAspectRatio(AspectRatio ratio);

    public abstract AspectRatio getAspectRatio();

    public abstract void setAutoFocus(boolean autoFocus);

    public abstract boolean getAutoFocus();

    public abstract void setFlash(int flash);

    public abstract int getFlash();

    public abstract void takePicture();

    public abstract void startRecording(String path, float latitude, float longitude, int orientation, boolean front);

    public abstract void stopRecording();

    public abstract void setDisplayOrientation(int displayOrientation);

    public abstract void setCameraOrientation(int orientation);

    public abstract void setTouchToFocus(boolean touchToFocus, Rect rect, Rect area, DrawingView drawingView);

    public abstract boolean ifHasFocus();

    public abstract void handleZoom(boolean zoomIn, Rect rect);

    public abstract void applyEffects();

    public abstract void applyModes();

    public abstract void applyHDR(boolean enable);

    public abstract void setEffect(String effect);

    public abstract void setMode(String mode);

    public abstract String appliedEffect();

    public abstract String appliedMode();

    /**
     * The camera2 and older Camera accessors stand side by side, so callers must know which kind
     * of back end they hold.
     */
    public abstract Face[] getFaces();

    public abstract CameraCharacteristics getCameraCharacteristics();

    public abstract Camera getCamera();

    public abstract Camera.Parameters getCameraParameters();

    public abstract int getCameraId();
}
