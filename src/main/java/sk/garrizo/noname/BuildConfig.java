package sk.garrizo.noname;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "sk.garrizo.noname";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "gplay";
  public static final int VERSION_CODE = 16;
  public static final String VERSION_NAME = "1.0.4";
  public static final boolean ALLOW_COUPON_STORE = false;
}
