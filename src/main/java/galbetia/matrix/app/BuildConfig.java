package galbetia.matrix.app;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "galbetia.matrix.app";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 211;
  public static final String VERSION_NAME = "2.0.0";
  // Fields from default config.
  public static final long MAJOR_DOMAIN_ID = 0L;
  public static final String MAJOR_DOMAIN = "YOUR_MAJOR_DOMAIN";
  public static final String PRIMARY_ACCOUNT = "00000000000";
  public static final String PRIMARY_PASSWORD = "YOUR_PRIMARY_PASSWORD";
}
