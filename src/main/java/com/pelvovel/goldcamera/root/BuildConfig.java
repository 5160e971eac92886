package com.pelvovel.goldcamera.root;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  @Deprecated
  public static final String APPLICATION_ID = "com.pelvovel.goldcamera.root";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "arm64";
  public static final int VERSION_CODE = 2;
  public static final String VERSION_NAME = "1.1";
  public static final String LIBRARY_PACKAGE_NAME = "com.pelvovel.goldcamera.root";
}
