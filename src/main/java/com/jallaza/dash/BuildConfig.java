package com.jallaza.dash;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.driver.mazda";
    public static final String BUILD_TYPE = "release";
    public static final String REMOTE_URL = "https://remote-app.example/";
    public static final int VERSION_CODE = 3;
    public static final String VERSION_NAME = "1.0.2";
}
