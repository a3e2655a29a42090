package ch.alredex.android;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "ch.alredex.android.prosperita";
  public static final String BUILD_TYPE = "prod";
  public static final String FLAVOR = "prosperita";
  public static final int VERSION_CODE = 510;
  public static final String VERSION_NAME = "1.72.0";
}
