/*
 * Five button identifiers, passed to OnCameraButtonListener.onClick to tell buttons apart.
 */
package com.pelvovel.goldcamera.camera;

public enum CameraButton {
    OPEN,
    SWITCH_CAMERA,
    FILTER,
    GALLERY,
    ACTION,
}
