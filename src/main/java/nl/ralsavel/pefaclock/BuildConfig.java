package nl.ralsavel.pefaclock;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "nl.ralsavel.pefaclock";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "3.0.0";
  // Fields from default config.
  public static final int VERSION_CODE = 31;
}
