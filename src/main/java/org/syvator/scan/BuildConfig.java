package org.syvator.scan;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "org.syvator.scan";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "0.3";
  public static final int VERSION_CODE = 3;
}
