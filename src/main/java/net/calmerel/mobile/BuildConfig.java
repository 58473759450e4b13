package net.calmerel.mobile;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "net.sportdc.mobile";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "sportdc";
  public static final int VERSION_CODE = 25;
  public static final String VERSION_NAME = "1.1.13";
  public static final String WEBSITE_URL = "https://app.example";
  public static final String AD_MOB_APP_ID = "ca-app-pub-0000000000000000~0000000000";
  public static final String BUILD_VARIANT = "prod";
}
