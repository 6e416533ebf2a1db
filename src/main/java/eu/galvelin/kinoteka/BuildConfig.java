package eu.galvelin.kinoteka;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "eu.galvelin.kinoteka";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "1.2.1";
  public static final int VERSION_CODE = 5;
  public static final String WEB_HOST = "cinema.example";
  public static final String WEB_URL = "https://cinema.example/kinoteka/";
  public static final String UPDATE_CHANNEL = "stable";
  public static final String MANIFEST_URL = "https://cinema.example/kinoteka/android/latest.json";
}
