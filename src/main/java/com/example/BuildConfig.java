package com.example;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.dlchat.deathlegion";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "12.0.2";
  public static final int VERSION_CODE = 14;
  public static final String DL_BACKEND_BASE_URL = "https://backend.example";
  public static final String DL_UPDATE_CENTER_URL = "https://downloads.example/releases.json";
  public static final String DEATH_LEGION_TOKEN_PROXY_URL = "DEATH_LEGION_TOKEN_PROXY_URL_DEFAULT_VALUE";
  public static final String DEATH_LEGION_CLIENT_SECRET = "DEATH_LEGION_CLIENT_SECRET_DEFAULT_VALUE";
  public static final String TEXT_LK_API_TOKEN = "TEXT_LK_API_TOKEN_DEFAULT_VALUE";
  public static final String TEXT_LK_SENDER_ID = "TEXT_LK_SENDER_ID_DEFAULT_VALUE";
  public static final String TEXT_LK_DEFAULT_GROUP_ID = "TEXT_LK_DEFAULT_GROUP_ID_DEFAULT_VALUE";
}
