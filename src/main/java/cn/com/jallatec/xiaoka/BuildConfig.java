package cn.com.jallatec.xiaoka;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "cn.com.jallatec.xiaoka";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "Product";
  public static final int VERSION_CODE = 15;
  public static final String VERSION_NAME = "1.0.15";
  public static final boolean LOG_DEBUG = false;
  public static final boolean BUGLY_DEBUG = false;
}
