package com.syromex.advertising.apps.android.baseutils;

/** Automatically generated file. DO NOT MODIFY
 * 
 */
public final class R {
    public static final class attr {
    }
    public static final class string {
        public static int error_media_player=0x7f020001;
        public static int synchronize_file=0x7f020000;
    };
}
