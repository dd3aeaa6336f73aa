package com.renvobex.bluetoothPrint.app;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.renvobex.bluetoothPrint.app";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 19;
    public static final String VERSION_NAME = "1.0.0.13_211117";
}
