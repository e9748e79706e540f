package net.valbenor.app.fiberhomeiptv;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String APPLICATION_ID = "net.valbenor.app.fiberhomeiptv";
    public static final String BUILD_TYPE = "debug";
    public static final int VERSION_CODE = 88;
    public static final String VERSION_NAME = "0.1.88";
    public static final boolean TV_BOX_PROFILE = true;
    public static final String WEB_APP_URL = "http://127.0.0.1:8080/";
}
