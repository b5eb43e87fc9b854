package com.torrorio.groupoffice;

/** Automatically generated file. DO NOT MODIFY */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.torrorio.groupoffice";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "1.3.2";
  public static final int VERSION_CODE = 132;
  public static final String OAK = "YOUR_OAK_KEY";
  public static final String UTSVersion = "38303734354231";
}
