package com.pelvovel.goldcamera.common;

import android.app.Activity;
import android.graphics.Point;
import android.view.Display;
import android.view.OrientationEventListener;
import android.view.Surface;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.pelvovel.cameraplus.sdk.common.ScreenOrientation;

/**
 * Reports the device's screen orientation as live data.
 */
public class OrientationListener extends OrientationEventListener {
    /**
     * Degrees the device must turn past the current cardinal angle before the orientation
     * switches. This hysteresis stops flicker near the 45° boundaries.
     */
    private static final int TOLERANCE = 75;
    private MutableLiveData<ScreenOrientation> orientation;
    private boolean landscapeDevice;

    public OrientationListener(Activity activity) {
        super(activity);
        initialize(activity);
    }

    public OrientationListener(Activity activity, int rate) {
        super(activity, rate);
        initialize(activity);
    }

    private void initialize(Activity activity) {
        orientation = new MutableLiveData<>();
        orientation.setValue(ScreenOrientation.PORTRAIT);

        // determine if this is a landscape primary device or not
        Display display = activity.getWindowManager().getDefaultDisplay();
        int rotation = display.getRotation();
        Point size = new Point();
        display.getSize(size);
        // The natural orientation is landscape when width > height at rotation 0 or 180, or when
        // width <= height at rotation 90 or 270.
        landscapeDevice = (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) ? size.x > size.y : size.x <= size.y;
    }

    public LiveData<ScreenOrientation> getOrientation() {
        return orientation;
    }

    @Override
    public void onOrientationChanged(int currentOrientation) {
        if (currentOrientation == ORIENTATION_UNKNOWN)
            return;

        // add 270 degrees for landscape primary devices
        if (landscapeDevice) {
            // For example, a sensor reading of 90 on a landscape device becomes 0.
            currentOrientation += 270;
            currentOrientation %= 360;
        }

        // normalize the current orientation so that it grows in the same direction as the Android rotation angles (clockwise)
        int reversedOrientation = (360 - currentOrientation) % 360;

        int currentAngle = orientation.getValue().getAngle();
        int upper = currentAngle + TOLERANCE;
        int lower = currentAngle - TOLERANCE;

        int test = reversedOrientation;
        // For example, at angle 0 the range is -75..75. A reading of 350 becomes (350+75)%360 = 65
        // against the range 0..150, so there is no change. A reading of 80 becomes 155, which
        // switches.
        if (lower < 0){
            // shift the range above zero to avoid zero-degree crossover issues
            test = (test - lower) % 360;
            upper -= lower;
            lower = 0;
        }

        // verify that the new position is not still within the TOLERANCE of the cardinal point
        if (test >= upper || test <= lower) {
            ScreenOrientation currentAxis = ScreenOrientation.fromAngle(reversedOrientation);
            if (orientation.getValue() == null || orientation.getValue() != currentAxis) {
                orientation.postValue(currentAxis);
            }
        }
    }
}
