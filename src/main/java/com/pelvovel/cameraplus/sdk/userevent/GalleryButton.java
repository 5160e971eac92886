/*
 * Six named gallery controls, plain constants with no extra data.
 */
package com.pelvovel.cameraplus.sdk.userevent;

public enum GalleryButton {
    BACK,
    ALBUM,
    MORE,
    SHARE,
    EDIT,
    DELETE;
}
