/*
 * Camera preview on a TextureView that this class creates and adds to the given parent. The
 * surface listener keeps the base class's size in step with the texture, recomputes the view
 * transform and signals that the surface changed; when the texture is destroyed, the size drops to
 * 0 by 0. setDisplayOrientation stores the angle and recomputes the same transform. getSurface,
 * getSurfaceTexture and setBufferSize all work on the view's current texture.
 */
package com.pelvovel.goldcamera.camera2.cameraview.api14;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

import com.pelvovel.goldcamera.camera2.cameraview.base.PreviewImpl;

/**
 * A preview on a TextureView added to the parent. It is ready while the view has its
 * SurfaceTexture, and turns the picture back by the display's rotation.
 */
public class TextureViewPreview extends PreviewImpl {
    private final TextureView textureView;
    /**
     * Degrees, which configureTransform handles as 0, 90, 180 or 270.
     */
    private int displayOrientation;

    public TextureViewPreview(Context context, ViewGroup parent) {
        textureView = new TextureView(context);
        parent.addView(textureView);
        textureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                // The size is set before the transform because configureTransform centres on
                // getWidth and getHeight.
                setSize(width, height);
                configureTransform();
                dispatchSurfaceChanged();
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
                setSize(width, height);
                configureTransform();
                dispatchSurfaceChanged();
            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                // A zero size marks the texture as gone; returning true lets the TextureView
                // release it.
                setSize(0, 0);
                return true;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surface) {
            }
        });
    }

    @Override
    public Surface getSurface() {
        // Wraps the texture in a new Surface on each call. The texture is null until it becomes
        // available, so check isReady first.
        return new Surface(textureView.getSurfaceTexture());
    }

    @Override
    public Object getSurfaceTexture() {
        return textureView.getSurfaceTexture();
    }

    @Override
    public View getView() {
        return textureView;
    }

    @Override
    public Class<?> getOutputClass() {
        return SurfaceTexture.class;
    }

    @Override
    public void setDisplayOrientation(int displayOrientation) {
        this.displayOrientation = displayOrientation;
        configureTransform();
    }

    @Override
    public boolean isReady() {
        return textureView.getSurfaceTexture() != null;
    }

    @Override
    public void setBufferSize(int width, int height) {
        // Needs the texture, which is null before onSurfaceTextureAvailable and after it is
        // destroyed.
        textureView.getSurfaceTexture().setDefaultBufferSize(width, height);
    }

    /**
     * At 90 and 270 degrees the picture's sides are swapped to fit the view, then it is turned
     * back by the display's rotation; at 180 it is only turned.
     */
    private void configureTransform() {
        Matrix matrix = new Matrix();
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        // Example: a 1080 by 1920 view at 90 degrees has its centre at (540, 960). The target rect
        // runs from (-420, 420) to (1500, 1500), which is 1920 wide and 1080 tall. Rotating it by
        // -90 about the centre makes it 1080 by 1920 again, filling the view.
        if (displayOrientation % 180 == 90) {
            matrix.setRectToRect(new RectF(0, 0, getWidth(), getHeight()),
                    new RectF(cx - cy, cy - cx, cx + cy, cy + cx), Matrix.ScaleToFit.FILL);
            matrix.postRotate(-displayOrientation, cx, cy);
        } else if (displayOrientation == 180) {
            matrix.postRotate(180, cx, cy);
        }
        // Applied even at 0 degrees, so the identity matrix clears any transform left from an
        // earlier orientation.
        textureView.setTransform(matrix);
    }
}
