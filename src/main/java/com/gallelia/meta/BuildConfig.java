package com.gallelia.meta;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.gallelia.meta";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "BBDYXTZ_20220228_unity";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "292.1.0.3018";
}
