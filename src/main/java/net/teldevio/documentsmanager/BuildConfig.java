package net.teldevio.documentsmanager;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
