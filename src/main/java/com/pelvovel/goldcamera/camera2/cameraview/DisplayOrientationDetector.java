/*
 * Converts the display's rotation index (0–3) into degrees (0, 90, 180, 270) and pushes them to
 * the abstract applyDisplayOrientation. start(display) keeps the display, enables an
 * OrientationEventListener and pushes the current value right away. After that, sensor events push
 * a value only when display.getRotation() differs from the last one seen. stop() disables the
 * listener and clears the display, so any later sensor event is ignored. getDisplayOrientation
 * returns the last value pushed.
 */
package com.pelvovel.goldcamera.camera2.cameraview;

import android.content.Context;
import android.util.SparseIntArray;
import android.view.Display;
import android.view.OrientationEventListener;

abstract class DisplayOrientationDetector {
    static final SparseIntArray DEGREES_BY_ROTATION = new SparseIntArray();
    static {
        DEGREES_BY_ROTATION.put(0, 0);
        DEGREES_BY_ROTATION.put(1, 90);
        DEGREES_BY_ROTATION.put(2, 180);
        DEGREES_BY_ROTATION.put(3, 270);
    }

    private int displayOrientation = 0;
    private final OrientationEventListener orientationListener;
    Display display;

    public DisplayOrientationDetector(Context context) {
        orientationListener = new OrientationEventListener(context) {
            // Starting at -1 means the first sensor event always pushes an update. start() does
            // not set this field, so that first event may push the same value again.
            private int lastRotation = -1;
            @Override
            public void onOrientationChanged(int orientation) {
                if (orientation == ORIENTATION_UNKNOWN) {
                    return;
                }
                // display is null before start() and after stop(); events arriving then are
                // dropped.
                if (display == null) {
                    return;
                }

                final int newRotation = display.getRotation();
                if (lastRotation != newRotation) {
                    lastRotation = newRotation;
                    updateOrientation(DEGREES_BY_ROTATION.get(newRotation));
                }
            }
        };
    }

    public abstract void applyDisplayOrientation(int displayOrientation);

    public void stop() {
        orientationListener.disable();
        display = null;
    }

    void updateOrientation(int newOrientation) {
        displayOrientation = newOrientation;
        applyDisplayOrientation(newOrientation);
    }

    public void start(Display display) {
        this.display = display;
        orientationListener.enable();
        updateOrientation(DEGREES_BY_ROTATION.get(this.display.getRotation()));
    }

    public int getDisplayOrientation() {
        return displayOrientation;
    }
}
