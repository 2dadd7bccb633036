package com.sytenia.pgap;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.sytenia.pgap";
    public static final String BUILD_TYPE = "release";
    public static final String VERSION_NAME = "7.4.3";
    public static final int VERSION_CODE = 7040301;
}
