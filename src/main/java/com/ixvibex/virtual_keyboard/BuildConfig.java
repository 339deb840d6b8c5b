package com.ixvibex.virtual_keyboard;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.ixvibex.virtual_keyboard";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "poslab";
  public static final int VERSION_CODE = 70002;
  public static final String VERSION_NAME = "7.0.2 POSLAB 31-10-2023";
  public static final boolean IS_POSLAB = true;
  public static final String FW_VERSION = "70002";
}
