package com.pelvovel.goldcamera.components;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An ImageView that zooms with two fingers and pans with one; a tap is a click. Zoom 1 shows the
 * picture as the set scale type (FIT_CENTER or CENTER_CROP) would. Positions on the picture are
 * fractions of its width and height, 0..1.
 */
public class ZoomImageView extends ImageView {
    public static final float MAX_ZOOM = 3f;
    // No initial values on fields that ImageView's constructor may set through the overrides.
    private ScaleType fitType;
    private float minZoom = 1f;
    private float maxZoom = MAX_ZOOM;
    private float zoom = 1f;
    // The picture point shown at the middle of the view.
    private float centerX = 0.5f;
    private float centerY = 0.5f;
    private final ScaleGestureDetector scaleDetector;
    private final GestureDetector gestureDetector;

    public ZoomImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (fitType == null) {
            fitType = ScaleType.FIT_CENTER;
        }
        super.setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                zoomAt(zoom * detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return performClick();
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                float scale = scale();
                if (scale > 0) {
                    centerX += distanceX / (getDrawable().getIntrinsicWidth() * scale);
                    centerY += distanceY / (getDrawable().getIntrinsicHeight() * scale);
                    updateMatrix();
                }
                return true;
            }
        });
    }

    /**
     * Pixels per picture pixel at the current zoom; 0 while there is no picture or no layout.
     */
    private float scale() {
        Drawable drawable = getDrawable();
        if (drawable == null || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0
                || getWidth() == 0 || getHeight() == 0) {
            return 0;
        }
        float scaleX = (float) getWidth() / drawable.getIntrinsicWidth();
        float scaleY = (float) getHeight() / drawable.getIntrinsicHeight();
        float fit = fitType == ScaleType.CENTER_CROP ? Math.max(scaleX, scaleY) : Math.min(scaleX, scaleY);
        return fit * zoom;
    }

    /**
     * Keeps the picture over the view: centred while it is smaller than the view, else with no
     * empty edge. visible is the shown part of the picture's side, 1 = all of it.
     */
    private static float clampCenter(float center, float visible) {
        if (visible >= 1) {
            return 0.5f;
        }
        return Math.max(visible / 2, Math.min(1 - visible / 2, center));
    }

    private void updateMatrix() {
        float scale = scale();
        if (scale <= 0) {
            return;
        }
        float width = getDrawable().getIntrinsicWidth() * scale;
        float height = getDrawable().getIntrinsicHeight() * scale;
        centerX = clampCenter(centerX, getWidth() / width);
        centerY = clampCenter(centerY, getHeight() / height);
        Matrix matrix = new Matrix();
        matrix.setScale(scale, scale);
        matrix.postTranslate(getWidth() / 2f - centerX * width, getHeight() / 2f - centerY * height);
        setImageMatrix(matrix);
    }

    /**
     * Zooms keeping the picture point under the view point (x, y) where it is.
     */
    private void zoomAt(float newZoom, float x, float y) {
        float scale = scale();
        if (scale <= 0) {
            return;
        }
        float pointX = centerX + (x - getWidth() / 2f) / (getDrawable().getIntrinsicWidth() * scale);
        float pointY = centerY + (y - getHeight() / 2f) / (getDrawable().getIntrinsicHeight() * scale);
        zoom = Math.max(minZoom, Math.min(maxZoom, newZoom));
        scale = scale();
        centerX = pointX - (x - getWidth() / 2f) / (getDrawable().getIntrinsicWidth() * scale);
        centerY = pointY - (y - getHeight() / 2f) / (getDrawable().getIntrinsicHeight() * scale);
        updateMatrix();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        return true;
    }

    /**
     * Lets a pager take the swipe only once the picture can pan no further that way.
     */
    @Override
    public boolean canScrollHorizontally(int direction) {
        RectF shown = getZoomedRect();
        return direction < 0 ? shown.left > 0 : shown.right < 1;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateMatrix();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        updateMatrix();
    }

    /**
     * Sets how zoom 1 fits the picture.
     */
    @Override
    public void setScaleType(ScaleType scaleType) {
        fitType = scaleType;
        updateMatrix();
    }

    public float getCurrentZoom() {
        return zoom;
    }

    public void setMinZoom(float minZoom) {
        this.minZoom = minZoom;
    }

    public void setMaxZoom(float maxZoom) {
        this.maxZoom = maxZoom;
    }

    public void setZoom(float zoom) {
        setZoom(zoom, 0.5f, 0.5f);
    }

    /**
     * Zooms to the given zoom with the picture point (focusX, focusY) at the middle of the view, or
     * as near as the picture's edges allow.
     */
    public void setZoom(float zoom, float focusX, float focusY) {
        this.zoom = Math.max(minZoom, Math.min(maxZoom, zoom));
        centerX = focusX;
        centerY = focusY;
        updateMatrix();
    }

    /**
     * The shown part of the picture, in fractions of its width and height.
     */
    public RectF getZoomedRect() {
        float scale = scale();
        if (scale <= 0) {
            return new RectF(0, 0, 1, 1);
        }
        float halfWidth = getWidth() / (getDrawable().getIntrinsicWidth() * scale) / 2;
        float halfHeight = getHeight() / (getDrawable().getIntrinsicHeight() * scale) / 2;
        return new RectF(Math.max(0, centerX - halfWidth), Math.max(0, centerY - halfHeight),
                Math.min(1, centerX + halfWidth), Math.min(1, centerY + halfHeight));
    }
}
