/*
 * Modes a preview can be in; PhotoPreviewState builds the matching state for OFF, VIDEO or AR.
 */
package com.pelvovel.goldcamera.camera.preview;

public enum PreviewMode {
    OFF, PHOTO, VIDEO, AR
}
