package fi.lordatia.treemaker;

public final class BuildConfig {
    public final static boolean DEBUG = Boolean.parseBoolean("false");
}
