package com.rensavio;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.irspeedy.client";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "irspeedy";
  public static final int VERSION_CODE = 106;
  public static final String VERSION_NAME = "1.0.6";
}
