/*
 * Gathers string names for launch bundle entries: API key, secret and environment, a photo URI, a
 * bundle id, and gallery, front-camera and appetize markers.
 */
package com.pelvovel.goldcamera.common;

/**
 * Keys used in the launch bundle
 */
public class BundleLaunchKey {
    public static final String KEY = "apiKey";
    public static final String SECRET = "apiSecret";
    public static final String ENVIRONMENT = "apiEnvironment";
    public static final String APPETIZE = "isAppetize";
    public static final String GALLERY = "fromGallery";
    public static final String PHOTO = "photoUri";
    public static final String BUNDLE = "bundleId";
    public static final String CAMERA = "fromFrontCamera";
}
