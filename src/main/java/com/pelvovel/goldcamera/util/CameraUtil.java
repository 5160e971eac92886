package com.pelvovel.goldcamera.util;

import android.hardware.Camera;

import java.util.List;

@SuppressWarnings("deprecation")
public class CameraUtil {

    /**
     * Picks the camera size whose shape is closest to a width x height view, and among those the
     * one whose short side is closest to the view's. Camera sizes are landscape, so a portrait
     * view is compared turned. Returns null for a null or empty list.
     */
    public static Camera.Size getOptimalPreviewSize(List<Camera.Size> sizes, int width, int height) {
        if (sizes == null || sizes.isEmpty()) {
            return null;
        }
        int longSide = Math.max(width, height);
        int shortSide = Math.max(Math.min(width, height), 1);
        double targetRatio = (double) longSide / shortSide;
        Camera.Size optimal = null;
        double bestRatioDiff = Double.MAX_VALUE;
        int bestSideDiff = Integer.MAX_VALUE;
        for (Camera.Size size : sizes) {
            double ratioDiff = Math.abs((double) Math.max(size.width, size.height)
                    / Math.min(size.width, size.height) - targetRatio);
            int sideDiff = Math.abs(Math.min(size.width, size.height) - shortSide);
            // Shapes within 0.01 of each other count as the same shape.
            if (ratioDiff < bestRatioDiff - 0.01
                    || (Math.abs(ratioDiff - bestRatioDiff) <= 0.01 && sideDiff < bestSideDiff)) {
                optimal = size;
                bestRatioDiff = ratioDiff;
                bestSideDiff = sideDiff;
            }
        }
        return optimal;
    }
}
