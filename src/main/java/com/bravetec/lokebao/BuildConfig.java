package com.bravetec.lokebao;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
