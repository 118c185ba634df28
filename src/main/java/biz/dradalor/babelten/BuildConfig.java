package biz.dradalor.babelten;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
