package com.jalbevex.listeningdevice;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.listeningdevice.hearingaid";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final int VERSION_CODE = 1001002;
    public static final String VERSION_NAME = "1.1.2";
}
