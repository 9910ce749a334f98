package com.renvarex.fliper;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
