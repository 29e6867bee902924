package com.quarelio.chat;

public final class BuildConfig {
  public static final String APPLICATION_ID = "com.quarelio.chat";
  public static final String BUILD_TYPE = "debug";
  public static final String API_BASE_URL = "https://chat-service.example";
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final int VERSION_CODE = 95;
  public static final String VERSION_NAME = "0.9.33";
}
