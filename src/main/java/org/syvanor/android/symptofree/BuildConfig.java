package org.syvanor.android.symptofree;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean(null);
  public static final String APPLICATION_ID = "org.syvanor.android.symptofree";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 2120;
  public static final String VERSION_NAME = "1.20";
}
