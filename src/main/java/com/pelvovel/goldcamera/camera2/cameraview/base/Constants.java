/*
 * Holds 4:3, the aspect ratio used when none has been chosen.
 */
package com.pelvovel.goldcamera.camera2.cameraview.base;

public interface Constants {
    AspectRatio DEFAULT_ASPECT_RATIO = AspectRatio.of(4, 3);
}
