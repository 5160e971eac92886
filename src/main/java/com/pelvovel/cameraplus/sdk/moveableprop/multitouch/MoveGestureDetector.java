package com.pelvovel.cameraplus.sdk.moveableprop.multitouch;

import android.content.Context;
import android.graphics.PointF;
import android.view.MotionEvent;

/**
 * Reports how far the focus point, the mean of all fingers on the screen, has moved. A finger put
 * down or lifted moves the focus without a drag, so the focus is taken afresh then.
 */
public class MoveGestureDetector {

    public interface OnMoveGestureListener {
        /**
         * Returns true when the move was used; otherwise the next delta still counts from the
         * same starting focus.
         */
        boolean onMove(MoveGestureDetector detector);
    }

    public static class SimpleOnMoveGestureListener implements OnMoveGestureListener {
        @Override
        public boolean onMove(MoveGestureDetector detector) {
            return false;
        }
    }

    private final OnMoveGestureListener listener;
    private final PointF previousFocus = new PointF();
    private final PointF focusDelta = new PointF();
    private boolean inProgress;

    public MoveGestureDetector(Context context, OnMoveGestureListener listener) {
        this.listener = listener;
    }

    public void onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_POINTER_UP:
                setFocus(event, previousFocus);
                inProgress = true;
                break;
            case MotionEvent.ACTION_MOVE:
                if (inProgress) {
                    PointF focus = new PointF();
                    setFocus(event, focus);
                    focusDelta.set(focus.x - previousFocus.x, focus.y - previousFocus.y);
                    if (listener.onMove(this)) {
                        previousFocus.set(focus);
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                inProgress = false;
                break;
        }
    }

    /**
     * The focus of the fingers that stay down: a finger being lifted is left out.
     */
    private static void setFocus(MotionEvent event, PointF focus) {
        int skip = event.getActionMasked() == MotionEvent.ACTION_POINTER_UP ? event.getActionIndex() : -1;
        float sumX = 0;
        float sumY = 0;
        int count = 0;
        for (int i = 0; i < event.getPointerCount(); i++) {
            if (i != skip) {
                sumX += event.getX(i);
                sumY += event.getY(i);
                count++;
            }
        }
        focus.set(sumX / count, sumY / count);
    }

    /**
     * Pixels the focus moved since the last used move.
     */
    public PointF getFocusDelta() {
        return focusDelta;
    }
}
