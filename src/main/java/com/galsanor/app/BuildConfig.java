package com.galsanor.app;

public final class BuildConfig {
  public static final boolean DEBUG = true;
  public static final boolean DIRECT_UPDATES = true;
  public static final int VERSION_CODE = 306;
  public static final String VERSION_NAME = "0.3.6";
}
