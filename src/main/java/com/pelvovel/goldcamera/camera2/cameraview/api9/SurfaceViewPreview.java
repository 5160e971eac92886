/*
 * Camera preview on a SurfaceView that this class creates and adds to the given parent. The holder
 * callback copies each new surface size into the base class and signals that the surface changed.
 * When the surface is destroyed the size drops to 0 by 0, which is what isReady checks. getSurface
 * and getSurfaceHolder both go through the view's holder.
 */
package com.pelvovel.goldcamera.camera2.cameraview.api9;

import android.content.Context;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.pelvovel.goldcamera.camera2.cameraview.base.PreviewImpl;

/**
 * A preview on a SurfaceView added to the parent. It is ready once the holder reports a size.
 */
public class SurfaceViewPreview extends PreviewImpl {
    private final SurfaceView surfaceView;

    public SurfaceViewPreview(Context context, ViewGroup parent) {
        surfaceView = new SurfaceView(context);
        parent.addView(surfaceView);
        surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
            // Nothing is done on creation; the size and the change signal wait for surfaceChanged,
            // which follows with the real dimensions.
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                setSize(width, height);
                dispatchSurfaceChanged();
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                setSize(0, 0);
            }
        });
    }

    @Override
    public Surface getSurface() {
        return getSurfaceHolder().getSurface();
    }

    @Override
    public SurfaceHolder getSurfaceHolder() {
        return surfaceView.getHolder();
    }

    @Override
    public View getView() {
        return surfaceView;
    }

    @Override
    public Class<?> getOutputClass() {
        return SurfaceHolder.class;
    }

    @Override
    public void setDisplayOrientation(int displayOrientation) {
        // The camera turns the picture itself (Camera.setDisplayOrientation).
    }

    @Override
    public boolean isReady() {
        // True only between surfaceChanged and surfaceDestroyed, since those callbacks are where
        // the size is set.
        return getWidth() != 0 && getHeight() != 0;
    }
}
