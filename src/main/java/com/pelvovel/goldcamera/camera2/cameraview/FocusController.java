/*
 * Turns a short single-finger tap into a manual focus and metering region. handleTouch records the
 * time and position of the press. A release within 1000 ms that moved no more than 10 px, inside
 * the DrawingView's vertical bounds, becomes a square whose side is 30% of the view width, clamped
 * to stay inside the view. The square is drawn in green for one second and, when focus is enabled,
 * is also sent to PreviewController as a MeteringRectangle in active-array coordinates. After 5
 * seconds the manual focus expires: resetFocusIfExpired clears the rectangle, or schedules itself
 * again for the remaining time.
 */
package com.pelvovel.goldcamera.camera2.cameraview;

import android.graphics.Color;
import android.graphics.Rect;
import android.hardware.camera2.params.MeteringRectangle;
import android.view.MotionEvent;

import com.pelvovel.goldcamera.camera.preview.PreviewConfig;
import com.pelvovel.goldcamera.camera.preview.PreviewController;
import com.pelvovel.goldcamera.components.DrawingView;

import timber.log.Timber;

public class FocusController {
    private PreviewController previewController;
    private DrawingView drawingView;
    private float downX;
    private float downY;
    private long focusStartTime;
    private long lastTouchTime;
    private boolean manualFocusActive;

    public FocusController(PreviewController previewController, DrawingView drawingView) {
        this.previewController = previewController;
        this.drawingView = drawingView;
    }

    /**
     * Each new tap resets focusStartTime, so an older check that runs early schedules itself
     * again. For example, with taps at t=0 and t=3000, the check at 5000 sees 2000 ms and reposts
     * for 3000, and the region clears at 8000.
     */
    private void resetFocusIfExpired() {
        long focusDuration = System.currentTimeMillis() - this.focusStartTime;
        if (this.manualFocusActive && focusDuration >= 5000) {
            this.manualFocusActive = false;
            this.previewController.updatePreview(new PreviewConfig.Builder(this.previewController.getPreviewConfig()).setMeteringRectangle(null).build(), result -> { });
            Timber.d("Manual focus off");
            return;
        }
        if (this.manualFocusActive) {
            drawingView.postDelayed(() -> resetFocusIfExpired(), 5000 - focusDuration);
        }
    }

    public void handleTouch(MotionEvent motionEvent) {
        // Zeroing the time makes the release that ends a pinch at least 1000 ms "old", so it never
        // counts as a tap.
        if (motionEvent.getPointerCount() > 1) {
            this.lastTouchTime = 0;
        } else if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
            this.lastTouchTime = System.currentTimeMillis();
            this.downX = motionEvent.getRawX();
            this.downY = motionEvent.getRawY();
        } else if (motionEvent.getAction() == MotionEvent.ACTION_UP && System.currentTimeMillis() - this.lastTouchTime <= 1000) {
            if (Math.abs(this.downX - motionEvent.getRawX()) <= 10.0f && Math.abs(this.downY - motionEvent.getRawY()) <= 10.0f) {
                float touchX = motionEvent.getRawX();
                // Y is made relative to the view, while X is used as the raw screen coordinate.
                float absY = motionEvent.getRawY() - this.drawingView.getY();
                if (absY >= 0.0f && absY <= this.drawingView.getHeight()) {
                    // The square is clamped to stay inside the view. For example, width 1000 gives
                    // a side of 300 and a half of 150, so a tap at x=50 moves to x=150.
                    float meteringRectSize = this.drawingView.getWidth() * 0.3f;
                    float half = meteringRectSize / 2.0f;
                    if (touchX < half) {
                        touchX = half;
                    } else if (touchX > this.drawingView.getWidth() - half) {
                        touchX = this.drawingView.getWidth() - half;
                    }
                    if (absY < half) {
                        absY = half;
                    } else if (absY > this.drawingView.getHeight() - half) {
                        absY = this.drawingView.getHeight() - half;
                    }
                    Rect focusRect = new Rect((int) (touchX - half), (int) (absY - half), (int) (touchX + half), (int) (absY + half));
                    if (this.previewController.isFocusEnabled()) {
                        Rect activeArraySize = this.previewController.getActiveArraySize();
                        // The axes are swapped: view Y is scaled to the array width, and view X is
                        // scaled to the array height and flipped. For a 1000×2000 view, a
                        // 4000×3000 array and a tap at (250, 500): focusX is 1000, focusY is 2250,
                        // and the side is 600.
                        int focusX = (int) ((absY / this.drawingView.getHeight()) * activeArraySize.width());
                        int focusY = activeArraySize.height() - ((int) ((touchX / this.drawingView.getWidth()) * activeArraySize.height()));
                        int meteringRectLength = (int) ((((float) activeArraySize.width()) / ((float) this.drawingView.getHeight())) * meteringRectSize);
                        int meteringRectLengthHalf = meteringRectLength / 2;
                        // Left and top are clamped at 0 and the weight is 999. The example above
                        // gives (700, 1950, 600, 600).
                        this.previewController.updatePreview(new PreviewConfig.Builder(this.previewController.getPreviewConfig()).setMeteringRectangle(new MeteringRectangle(Math.max(focusX - meteringRectLengthHalf, 0), Math.max(focusY - meteringRectLengthHalf, 0), meteringRectLength, meteringRectLength, 999)).build(), result -> { });
                    }
                    this.manualFocusActive = true;
                    this.focusStartTime = System.currentTimeMillis();
                    Timber.d("Manual focus on");
                    this.drawingView.setHaveFocusTouch(true, focusRect, Color.GREEN);
                    // The drawn square is hidden after 1 second, while the focus region itself
                    // lasts 5 seconds.
                    drawingView.postDelayed(() -> drawingView.setHaveFocusTouch(false, null, 0), 1000);
                    drawingView.postDelayed(() -> resetFocusIfExpired(), 5000);
                }
            }
        }
    }
}
