package com.belvivia.videogenerationservice;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
