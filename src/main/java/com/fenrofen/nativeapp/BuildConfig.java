package com.fenrofen.nativeapp;

public final class BuildConfig {
  public static final String APPLICATION_ID = "com.example.webshell";
  public static final String BUILD_TYPE = "release";
  public static final boolean DEBUG = false;
  public static final String VERSION_NAME = "1.0.4";
  public static final int VERSION_CODE = 7;
  public static final String HOST_URL = "https://app.webshell.example";
  public static final String NATIVE_BRIDGE = "m9buffalo_host";
  public static final String NATIVE_EVENT = "m9buffalo:host";
  public static final boolean CONTAIN_SPLASH_LOGO = false;
  public static final boolean FIT_SPLASH_WORDMARK = true;
}
