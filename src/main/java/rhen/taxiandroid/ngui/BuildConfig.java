package rhen.taxiandroid.ngui;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "lime.taxi.driver.id156";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "id156";
  public static final int VERSION_CODE = 400104;
  public static final String VERSION_NAME = "4.0.104";
}
