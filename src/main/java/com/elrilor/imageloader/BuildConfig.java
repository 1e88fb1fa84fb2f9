package com.elrilor.imageloader;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public class BuildConfig {
    public final static boolean DEBUG = true;
}
