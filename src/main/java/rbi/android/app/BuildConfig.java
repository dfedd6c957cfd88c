package rbi.android.app;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.nosmk.burgerking";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "bkVanilla";
  public static final int VERSION_CODE = 51140294;
  public static final String VERSION_NAME = "5.1.14";
  public static final String FLAVOR_brand = "bk";
  public static final String FLAVOR_feature = "vanilla";
}
