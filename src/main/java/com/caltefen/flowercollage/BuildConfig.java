package com.caltefen.flowercollage;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.caltefen.flowercollage";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "printable";
  public static final int VERSION_CODE = 12;
  public static final String VERSION_NAME = "2.0.1";
}
