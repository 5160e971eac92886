/*
 * SurfaceView that takes its width from the parent's measure spec and derives its height from a
 * settable width-to-height ratio. setAspectRatio stores a new ratio and asks for a relayout, and
 * onMeasure then sizes the view and shifts it vertically against a 3:4 frame.
 */
package com.pelvovel.goldcamera.camera;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Rational;
import android.view.SurfaceView;
import android.view.View;

public class AutoFitSurfaceView extends SurfaceView {
    /**
     * Ratio is width over height, so 3:4 gives a height of 4/3 of the width.
     */
    private static final Rational DEFAULT_ASPECT_RATIO = new Rational(3, 4);

    public AutoFitSurfaceView(Context context) {
        super(context);
    }

    public AutoFitSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AutoFitSurfaceView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public AutoFitSurfaceView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    private Rational aspectRatio = DEFAULT_ASPECT_RATIO;

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = View.MeasureSpec.getSize(widthMeasureSpec);
        // Example: width 1080 at 9:16 gives height 1920, while the 3:4 frame is 1440 tall, so
        // setY(-240); at 1:1 the height is 1080 and Y becomes 180.
        int height = (int) (width / aspectRatio.floatValue());
        int fullHeight = (int) (width / DEFAULT_ASPECT_RATIO.floatValue());
        // Center the view vertically within the area of the default aspect ratio
        setY((fullHeight - height) / 2f);
        setMeasuredDimension(width, height);
    }

    public void setAspectRatio(Rational aspectRatio) {
        // An equal ratio triggers no relayout. The ratio must not be null, because onMeasure calls
        // floatValue on it.
        if (!this.aspectRatio.equals(aspectRatio)) {
            this.aspectRatio = aspectRatio;
            // During a layout pass the request is posted so it runs after that pass ends.
            if (isInLayout()) {
                post(this::requestLayout);
            } else {
                requestLayout();
            }
        }
    }
}
