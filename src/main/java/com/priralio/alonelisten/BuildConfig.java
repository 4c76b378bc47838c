package com.priralio.alonelisten;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.priralio.alonelisten";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 10600;
  public static final String VERSION_NAME = "01.06.00";
}
