package com.belletor.dialer;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
