/*
 * Turns a two-finger pinch into a crop rectangle centred in the sensor's active array. Each
 * multi-touch event compares the finger distance with the previous one. Spreading the fingers adds
 * 0.05 to the zoom level, capped at getMaxZoom(), and pinching removes 0.05, with 1.0 as the
 * floor. The rectangle measures array size ÷ zoom level. The method returns null for a single
 * touch, for a missing array size, or while lastSpan is still 0.
 */
package com.pelvovel.goldcamera.camera2.cameraview;

import android.graphics.Rect;
import android.view.MotionEvent;

import com.pelvovel.goldcamera.camera.preview.PreviewController;

public class ZoomController {
    private PreviewController previewController;
    private float lastSpan;
    private float zoomLevel;

    public ZoomController(PreviewController previewController) {
        this.previewController = previewController;
        this.zoomLevel = 1.0f;
    }

    private float getPointerDistance(MotionEvent motionEvent) {
        float x = motionEvent.getX(0) - motionEvent.getX(1);
        float y = motionEvent.getY(0) - motionEvent.getY(1);
        return (float) Math.sqrt((x * x) + (y * y));
    }

    public Rect handleTouch(MotionEvent motionEvent) {
        Rect zoomRect = null;
        if (motionEvent.getPointerCount() > 1) {
            Rect activeArraySize = this.previewController.getActiveArraySize();
            if (activeArraySize != null) {
                float maxZoom = this.previewController.getMaxZoom();
                float pointerDistance = getPointerDistance(motionEvent);
                if (this.lastSpan != 0.0f) {
                    if (pointerDistance > this.lastSpan) {
                        float zoomStep;
                        // The last step is shortened so the level lands exactly on maxZoom instead
                        // of overshooting it.
                        if (maxZoom - this.zoomLevel <= 0.05f) {
                            zoomStep = maxZoom - this.zoomLevel;
                        } else {
                            zoomStep = 0.05f;
                        }
                        this.zoomLevel += zoomStep;
                    } else if (pointerDistance < this.lastSpan) {
                        this.zoomLevel -= this.zoomLevel - 0.05f < 1.0f ? this.zoomLevel - 1.0f : 0.05f;
                    }
                    // For example, a 4000×3000 array at zoom 2.0 gives crops of 2000 and 1500, so
                    // the rectangle is (1000, 750, 3000, 2250).
                    float f = 1.0f / this.zoomLevel;
                    int cropWidth = activeArraySize.width() - Math.round(activeArraySize.width() * f);
                    int cropHeight = activeArraySize.height() - Math.round(activeArraySize.height() * f);
                    zoomRect = new Rect(cropWidth / 2, cropHeight / 2, activeArraySize.width() - (cropWidth / 2), activeArraySize.height() - (cropHeight / 2));
                }
                this.lastSpan = pointerDistance;
            }
        }
        return zoomRect;
    }

    /**
     * Only the level is reset here; lastSpan keeps the last measured distance.
     */
    public void resetZoomLevel() {
        this.zoomLevel = 1.0f;
    }
}
