package com.melletra.mobile.android_sdk;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.melletra.mobile.android_sdk";
  @Deprecated
  public static final String APPLICATION_ID = "com.melletra.mobile.android_sdk";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "consumer";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "1.0";
}
