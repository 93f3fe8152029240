package link.lro.terminal;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "link.lro.terminal";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 4;
  public static final String VERSION_NAME = "0.1.3";
  public static final String SENTRY_DSN = "YOUR_SENTRY_DSN";
  public static final String SENTRY_ENVIRONMENT = "prod";
}
