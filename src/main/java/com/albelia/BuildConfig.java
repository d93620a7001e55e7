package com.albelia;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.albelia.ledo";
  public static final String FLAVOR = "ledo";
  public static final int VERSION_CODE = 1046;
  public static final String VERSION_NAME = "1.046";
  // Fields from build type: release
  public static final String BUILD_TYPE = "release";
}
