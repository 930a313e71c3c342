package com.ixmelin.caisse;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.example.caisse";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "prod";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "1.0";
  public static final String API_BASE_URL = "https://ticketing.example/";
  public static final String API_HOST = "ticketing.example";
  public static final String API_PASSWORD = "YOUR_API_PASSWORD";
  public static final String API_USERNAME = "user@ticketing.example";
}
