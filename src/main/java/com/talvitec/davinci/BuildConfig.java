package com.talvitec.davinci;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.talvitec.davinci.GoldenGoddessCasino";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 218;
  public static final String VERSION_NAME = "3.0.5";
  public static final boolean BUNDLE_ASSETS = true;
  public static final int DEFAULT_V10_ZIP_VERSION = 20180309;
}
