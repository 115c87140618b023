package online.pririria.mobile;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "online.pririria.mobile";
    public static final String BUILD_TYPE = "release";
    public static final String VERSION_NAME = "0.2.7";
    public static final int VERSION_CODE = 9;
    public static final boolean CLOUD_MOBILE = true;
}
