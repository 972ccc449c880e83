package jp.co.syrirex.analyticssdk;

public final class BuildConfig {
    public final static boolean DEBUG = Boolean.parseBoolean("true");
}
