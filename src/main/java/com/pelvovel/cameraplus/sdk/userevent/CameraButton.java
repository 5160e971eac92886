/*
 * Eight named camera controls, plain constants with no extra data.
 */
package com.pelvovel.cameraplus.sdk.userevent;

public enum CameraButton {
    GEOFILTER,
    MODE,
    EFFECT,
    TIMER,
    FLASH,
    FLIP,
    VIDEO,
    GALLERY;
}
