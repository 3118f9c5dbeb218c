package com.talsaren.news;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.talsaren.news";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 22;
  public static final String VERSION_NAME = "1.0.9";
  public static final String ADMOB_BANNER_ID = "";
  public static final String ADMOB_NATIVE_ID = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX";
}
