/*
 * Picks a preview size and frame-rate range from a CameraInfo for a given display rotation,
 * maximum size and target fps. createCameraConfig first decides whether the sensor is rotated
 * against the display and swaps the target dimensions if so. It then runs selectSize strictly and
 * then loosely, and runs selectFpsRange for variable ranges and then for any range. It builds the
 * immutable result only when both picks succeed.
 */
package com.pelvovel.goldcamera.camera;

import android.util.Range;
import android.util.Rational;
import android.util.Size;
import android.view.Surface;

import timber.log.Timber;

public class CameraConfig {
    private CameraInfo cameraInfo;
    private Size bestSize;
    private Range<Integer> bestFpsRange;
    private boolean swappedDimensions;

    private CameraConfig(CameraInfo cameraInfo, Size bestSize, Range<Integer> bestFpsRange, boolean swappedDimensions) {
        this.cameraInfo = cameraInfo;
        this.bestSize = bestSize;
        this.bestFpsRange = bestFpsRange;
        this.swappedDimensions = swappedDimensions;
    }

    // When variableOnly is set, ranges with equal lower and upper bounds are skipped
    private static Range<Integer> selectFpsRange(Range<Integer>[] ranges, int targetFps, boolean variableOnly) {
        // minDiff starts at -1 but is never compared while bestRange is null, so the first
        // eligible range always wins.
        Range<Integer> bestRange = null;
        int minDiff = -1;
        if (ranges != null && ranges.length > 0) {
            for (Range<Integer> range : ranges) {
                // Each range is scored by the distance of its midpoint from the target, and ties
                // keep the earlier range. Example: with target 30, variableOnly picks [15,30]
                // (midpoint 22, diff 8) over [7,30] (midpoint 18, diff 12) and skips [30,30];
                // without variableOnly, [30,30] wins with diff 0.
                int average = (range.getLower() + range.getUpper()) / 2;
                int diff = Math.abs(targetFps - average);
                if (variableOnly) {
                    if (!range.getLower().equals(range.getUpper()) && (bestRange == null || diff < minDiff)) {
                        bestRange = range;
                        minDiff = diff;
                    }
                } else if (bestRange == null || diff < minDiff) {
                    bestRange = range;
                    minDiff = diff;
                }
            }
        } else {
            Timber.e("Empty or null fps ranges");
        }
        // Null when the array is null or empty, or when variableOnly is set and every range is
        // fixed.
        return bestRange;
    }

    /**
     * Scores each size by the absolute difference between its area and the target area, so a
     * larger size can win; the target is not a cap. Areas use long, so the products cannot
     * overflow int.
     */
    private static Size selectSize(Size[] sizes, Size targetSize, boolean precise) {
        Size bestSize = null;
        long minDiff = -1;
        Rational targetRatio = new Rational(targetSize.getWidth(), targetSize.getHeight());
        if (sizes != null && sizes.length > 0) {
            for (Size size : sizes) {
                long targetArea = (long) targetSize.getWidth() * targetSize.getHeight();
                long itemArea = (long) size.getWidth() * size.getHeight();
                long diff = Math.abs(targetArea - itemArea);
                if (precise) {
                    Rational ratio = new Rational(size.getWidth(), size.getHeight());
                    // In precise mode only sizes with the same reduced width:height ratio qualify.
                    // Example: for a 1440x1080 target, 1920x1080 is skipped and 1280x960 (diff
                    // 326,400) beats 1600x1200 (diff 364,800).
                    if (targetRatio.equals(ratio) && (bestSize == null || diff < minDiff)) {
                        bestSize = size;
                        minDiff = diff;
                        // An exact area match cannot be beaten, so the scan stops there.
                        if (minDiff == 0 && bestSize != null) {
                            break;
                        }
                    }

                } else {
                    if (bestSize == null || diff < minDiff) {
                        bestSize = size;
                        minDiff = diff;
                    }
                }
            }
        } else {
            Timber.e("Empty or null sizes");
        }
        return bestSize;
    }


    /**
     * Returns null when no size or no fps range can be chosen, for example when the camera reports
     * no YUV sizes or fps ranges.
     */
    public static CameraConfig createCameraConfig(CameraInfo cameraInfo,
                                                  int displayRotation,
                                                  Size maxSize,
                                                  int targetFps) {
        boolean swappedDimensions;
        // Dimensions are swapped when the display and the sensor are perpendicular: a display at 0
        // or 180 with a sensor at 90 or 270, or the reverse.
        switch (displayRotation) {
            case Surface.ROTATION_0:
            case Surface.ROTATION_180:
                if (cameraInfo.getSensorOrientation() == 90 || cameraInfo.getSensorOrientation() == 270) {
                    swappedDimensions = true;
                } else {
                    swappedDimensions = false;
                }
                break;
            case Surface.ROTATION_90:
            case Surface.ROTATION_270:
                if (cameraInfo.getSensorOrientation() == 0 || cameraInfo.getSensorOrientation() == 180) {
                    swappedDimensions = true;
                } else {
                    swappedDimensions = false;
                }
                break;
            default:
                // An unknown rotation is logged and treated as not swapped.
                swappedDimensions = false;
                Timber.e("Display rotation is invalid: %d", displayRotation);
        }

        int maxPreviewWidth = maxSize.getWidth();
        int maxPreviewHeight = maxSize.getHeight();
        // This puts the target into sensor orientation. Example: maxSize 1080x1440 at ROTATION_0
        // with sensor 90 becomes a 1440x1080 target.
        if (swappedDimensions) {
            maxPreviewWidth = maxSize.getHeight();
            maxPreviewHeight = maxSize.getWidth();
        }

        Size bestSize = selectSize(cameraInfo.getAvailableSizes(), new Size(maxPreviewWidth, maxPreviewHeight), true);
        if (bestSize == null) {
            // If no size shares the target's aspect ratio, the closest area of any ratio is used.
            bestSize = selectSize(cameraInfo.getAvailableSizes(), new Size(maxPreviewWidth, maxPreviewHeight), false);
        }

        Range<Integer> bestFpsRange = selectFpsRange(cameraInfo.getFpsRanges(), targetFps, true);
        if (bestFpsRange == null) {
            // If every range is fixed, a fixed range is accepted instead.
            bestFpsRange = selectFpsRange(cameraInfo.getFpsRanges(), targetFps, false);
        }

        CameraConfig config = null;
        if (bestSize != null && bestFpsRange != null) {
            Timber.v("Best size %dx%d", bestSize.getWidth(), bestSize.getHeight());
            config = new CameraConfig(cameraInfo, bestSize, bestFpsRange, swappedDimensions);
        } else {
            Timber.e("Best size or fps not found");
        }

        return config;
    }

    public Range<Integer> getBestFpsRange() {
        return bestFpsRange;
    }

    public Size getBestSize() {
        return bestSize;
    }

    public CameraInfo getCameraInfo() {
        return cameraInfo;
    }

    public boolean isSwappedDimensions() {
        return swappedDimensions;
    }
}
