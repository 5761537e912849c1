package com.qualatra.funwalk;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
