package app.fenbevo.useless;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "app.fenbevo.useless.friends";
  public static final String BUILD_TYPE = "friends";
  public static final String VERSION_NAME = "0.7.4-beta";
  public static final int VERSION_CODE = 23;
  public static final long PLAY_PROJECT_NUMBER = 0L;
  public static final boolean FRIENDS = true;
  public static final String API_ROOT = "https://cloud.example/v1";
}
