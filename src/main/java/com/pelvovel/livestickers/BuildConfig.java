package com.pelvovel.livestickers;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.pelvovel.livestickers";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "arm64";
    public static final int VERSION_CODE = 200115;
    public static final String VERSION_NAME = "2.9.2";
}
