package lv.welnemex.famipilot.child;

public final class BuildConfig {
    /**
     * Whether this is a debug build.
     */
    public static final boolean DEBUG = Boolean.parseBoolean("true");

    public static final String APPLICATION_ID = "lv.welnemex.famipilot.child";
    public static final String BUILD_TYPE = "debug";
    public static final int VERSION_CODE = 9;
    public static final String VERSION_NAME = "0.1.5-beta1";
}
