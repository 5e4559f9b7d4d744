package tech.pellavel.rapid;

public final class BuildConfig {

    public static final String APPLICATION_ID = "tech.pellavel.rapid";
    public static final String BUILD_TYPE = "debug";
    public static final int VERSION_CODE = 10;
    public static final String VERSION_NAME = "1.1.0";
    public static final String RAPID_URL = "https://rapid.example";
    public static final boolean DEBUG = Boolean.parseBoolean("true");
}
