package com.syrabex.gorillatracks.services;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String LIBRARY_PACKAGE_NAME = "com.syrabex.gorillatracks.services";
  public static final String BUILD_TYPE = "release";
  // Fields from default config.
  public static final String APP_ID = "com.app.gorillafleetintelligence";
  public static final int VERSION_CODE = 28;
  public static final String VERSION_NAME = "3.4.10";
}
