package fr.tortevio.espacephoto.op27859021;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "fr.tortevio.espacephoto.op27859021";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "3.40.0.157.1041";
  public static final int VERSION_CODE = 340000;
}
