package com.bravivik.presto.insta;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("false");

    public static final String APPLICATION_ID = "com.bravivik.presto.insta";

    public static final String BUILD_TYPE = "release";

    public static final String FLAVOR = "prod";

    public static final int VERSION_CODE = 39;

    public static final String VERSION_NAME = "0.86.0";

    public static final String CDN_HOST = "";

    public static final String TAG = "PrestoTag.Insta";

    public static final String WEB_HOST = "webhost.example";

    public static final String GCM_SENDER_ID = "";

    public static final Boolean ALLOW_MOCK_GEO = Boolean.valueOf(false);

}
