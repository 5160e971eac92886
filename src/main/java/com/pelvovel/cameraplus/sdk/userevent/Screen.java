/*
 * Lists three screens: intro, camera and gallery.
 */
package com.pelvovel.cameraplus.sdk.userevent;

public enum Screen {
    INTRO,
    CAMERA,
    GALLERY
}
