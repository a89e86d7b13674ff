package com.galdavex.netcab;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.galdavex.radiotaxigeti";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "RadioTaxiGeti";
    public static final int VERSION_CODE = 111;
    public static final String VERSION_NAME = "2.1.111";
}
