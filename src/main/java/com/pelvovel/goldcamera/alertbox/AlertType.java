/*
 * Alert kinds in the priority order AlertMonitor checks them; None means no alert applies.
 */
package com.pelvovel.goldcamera.alertbox;

public enum AlertType {
    LocationPermissionDenied,
    NoInternetConnection,
    LocationServiceOff,
    LocationNotDetermined,
    GeneralNetworkError,
    PoorInternetConnection,
    FilterLoading,
    NoExifLocation,
    None
}
