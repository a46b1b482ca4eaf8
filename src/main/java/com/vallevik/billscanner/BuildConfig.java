package com.vallevik.billscanner;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "example.app.work";
  public static final String BUILD_TYPE = "pilot";
  public static final int VERSION_CODE = 41;
  public static final String VERSION_NAME = "0.3.11";
  public static final String UPDATE_URL = "https://updates.example/app/workapp/version.json";
  public static final boolean UPDATER = true;
  public static final String GIT_SHA = "dfe9ab1";
}
