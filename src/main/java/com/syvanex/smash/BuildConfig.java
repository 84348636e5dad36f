package com.syvanex.smash;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.syvanex.smash";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 33;
  public static final String VERSION_NAME = "1.3.1";
  public static final int MAX_RETRY_AFTER_FAILED_UPLOAD_PART = 20;
  public static final int MAX_RETRY_SERVER_ERROR = 15;
  public static final int MAX_TIMEOUT_RETRY_API_OFFLINE = 3600;
    public static final String NEAREST_REGION_API_ENDPOINT = "https://discovery.filetransfer.example/namespace/public/services";
}
