package ru.elsatra.PMCore;

public final class BuildConfig {
  public static final boolean DEBUG = true;
  public static final String APPLICATION_ID = "ru.elsatra.PMCore";
  public static final String BUILD_TYPE = "debug";
  public static final String FLAVOR = "srvStage";
  public static final int VERSION_CODE = 18;
  public static final String VERSION_NAME = "0.37";
}
