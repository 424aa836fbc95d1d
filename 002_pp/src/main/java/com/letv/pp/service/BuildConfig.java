package com.letv.pp.service;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
