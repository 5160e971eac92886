package com.pelvovel.cameraplus.sdk.moveableprop.multitouch;

import android.content.Context;
import android.view.MotionEvent;

/**
 * Reports how far the line through the first two fingers on the screen has turned. Turning needs
 * two fingers, so a single finger starts nothing.
 */
public class RotateGestureDetector {

    public interface OnRotateGestureListener {
        /**
         * Returns true when the turn was used; otherwise the next delta still counts from the same
         * starting angle.
         */
        boolean onRotate(RotateGestureDetector detector);
    }

    public static class SimpleOnRotateGestureListener implements OnRotateGestureListener {
        @Override
        public boolean onRotate(RotateGestureDetector detector) {
            return false;
        }
    }

    private final OnRotateGestureListener listener;
    private float previousAngle;
    private float currentAngle;
    private boolean inProgress;

    public RotateGestureDetector(Context context, OnRotateGestureListener listener) {
        this.listener = listener;
    }

    public void onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_POINTER_UP:
                // The finger pair may have changed: its angle is taken afresh.
                int skip = event.getActionMasked() == MotionEvent.ACTION_POINTER_UP ? event.getActionIndex() : -1;
                int first = skip == 0 ? 1 : 0;
                int second = skip <= 1 && skip >= 0 ? 2 : 1;
                inProgress = second < event.getPointerCount();
                if (inProgress) {
                    previousAngle = angle(event, first, second);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (inProgress) {
                    currentAngle = angle(event, 0, 1);
                    if (listener.onRotate(this)) {
                        previousAngle = currentAngle;
                    }
                }
                break;
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                inProgress = false;
                break;
        }
    }

    /**
     * Screen angle in degrees of the line from one finger to the other; it grows clockwise, since
     * the screen's y axis points down.
     */
    private static float angle(MotionEvent event, int from, int to) {
        return (float) Math.toDegrees(Math.atan2(event.getY(to) - event.getY(from), event.getX(to) - event.getX(from)));
    }

    /**
     * Degrees the fingers turned since the last used turn, counter-clockwise on the screen
     * positive, in -180..180.
     */
    public float getRotationDegreesDelta() {
        float delta = (previousAngle - currentAngle) % 360;
        if (delta > 180) {
            delta -= 360;
        } else if (delta < -180) {
            delta += 360;
        }
        return delta;
    }
}
