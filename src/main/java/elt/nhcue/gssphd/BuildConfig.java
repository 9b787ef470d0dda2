package elt.nhcue.gssphd;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
