package com.quarano.analysis;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.quarano.analysis";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 71;
  public static final String VERSION_NAME = "1.1.19";
  public static final String UMENG_APP_KEY = "YOUR_UMENG_APP_KEY";
  public static final String UMENG_CHANNEL = "official";
  public static final String UMENG_AUTH_SECRET = "YOUR_UMENG_AUTH_SECRET";
}
