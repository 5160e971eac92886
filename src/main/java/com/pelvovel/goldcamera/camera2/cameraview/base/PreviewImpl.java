/*
 * Subclasses supply the surface, the view and readiness. They record their size through setSize
 * and report changes with dispatchSurfaceChanged to the one registered callback. Holder, texture
 * and buffer size have do-nothing defaults.
 */
package com.pelvovel.goldcamera.camera2.cameraview.base;

import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;

/**
 * The view a camera draws its preview on, with the size it was last given.
 */
public abstract class PreviewImpl {

    public interface Callback {
        void onSurfaceChanged();
    }

    /**
     * Null until setCallback; a later call replaces the earlier listener.
     */
    private Callback callback;
    private int width;
    private int height;

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    public abstract Surface getSurface();

    public abstract View getView();

    /**
     * The class the camera's stream configuration lists output sizes for.
     */
    public abstract Class<?> getOutputClass();

    public abstract void setDisplayOrientation(int displayOrientation);

    public abstract boolean isReady();

    protected void dispatchSurfaceChanged() {
        // Changes reported before any callback is set are dropped.
        if (callback != null) {
            callback.onSurfaceChanged();
        }
    }

    /**
     * Null unless a subclass overrides it, so callers must check.
     */
    public SurfaceHolder getSurfaceHolder() {
        return null;
    }

    public Object getSurfaceTexture() {
        return null;
    }

    public void setBufferSize(int width, int height) {
    }

    /**
     * Width and height stay 0 until a subclass calls this.
     */
    protected void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
